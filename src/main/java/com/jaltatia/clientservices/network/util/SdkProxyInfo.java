package com.jaltatia.clientservices.network.util;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The proxies a request may go through, tried in order: the current one until an error is
 * reported against it, then the next.
 */
public class SdkProxyInfo {

    private static final String DIRECT_PROXY_TYPE = "DIRECT";

    private final String mProxyType;
    private final List<InetSocketAddress> mProxyAddresses;
    /**
     * Index of the proxy in use. Once every proxy has been reported it equals the list size, which
     * means a direct connection.
     */
    private int mCurrent;

    /**
     * @param proxyType the proxies' type, for example "HTTP"; "DIRECT" means no proxy
     * @param proxyAddresses the proxies, in the order they are tried
     */
    public SdkProxyInfo(String proxyType, List<InetSocketAddress> proxyAddresses) {
        mProxyType = proxyType;
        // Copied, so later changes to the caller's list cannot shift the index.
        mProxyAddresses = new ArrayList<>(proxyAddresses);
    }

    public synchronized boolean isDirectProxyType() {
        // Direct either by type or because every proxy has been reported.
        return DIRECT_PROXY_TYPE.equalsIgnoreCase(mProxyType) || mCurrent >= mProxyAddresses.size();
    }

    /**
     * @return the proxy to use, or null for a direct connection
     */
    public synchronized InetSocketAddress getProxyAddress() {
        return isDirectProxyType() ? null : mProxyAddresses.get(mCurrent);
    }

    public String getProxyType() {
        return mProxyType;
    }

    /**
     * The current proxy could not be reached: moves on to the next one.
     *
     * @return true when there is another proxy to try
     */
    public synchronized boolean reportError() {
        // The index stops at the list size, so extra reports keep it in range. With two proxies,
        // the first report returns true and every later one returns false.
        if (mCurrent < mProxyAddresses.size()) {
            mCurrent++;
        }
        return mCurrent < mProxyAddresses.size();
    }
}
