package com.jaltatia.clientservices.provider.certificate.internal;

import com.jaltatia.clientservices.client.Log;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Checks a server's leaf certificate against the host it was reached at (its subject alternative
 * DNS names) and against the user (its subject alternative UPN other name).
 */
public class AndroidHostnameValidator {

    private static final int SAN_OTHER_NAME = 0;
    private static final int SAN_DNS_NAME = 2;
    /** DER of the object identifier 1.3.6.1.4.1.311.20.2.3 (user principal name). */
    private static final byte[] UPN_OID = {0x06, 0x0A, 0x2B, 0x06, 0x01, 0x04, 0x01, (byte) 0x82, 0x37, 0x14, 0x02, 0x03};

    /**
     * @param leaf the server's certificate
     * @param hostname the host the server was reached at; not checked when null
     * @param userIdAtDomain the user's identity; not checked when null or empty
     * @throws CertificateException when a name given does not match the certificate
     */
    public void validateHostname(X509Certificate leaf, String hostname, String userIdAtDomain, int port, int requestId)
            throws CertificateException {
        final String logPrefix = "AndroidHostnameValidator.validateHostname(): " + RequestIdLogger.create(requestId);
        List<String> dnsNames = new ArrayList<>();
        List<String> upns = new ArrayList<>();
        Collection<List<?>> names = leaf.getSubjectAlternativeNames();
        if (names != null) {
            for (List<?> name : names) {
                int type = (Integer) name.get(0);
                if (type == SAN_DNS_NAME) {
                    dnsNames.add(((String) name.get(1)).toLowerCase(Locale.ROOT));
                } else if (type == SAN_OTHER_NAME && name.get(1) instanceof byte[]) {
                    String upn = readUpn((byte[]) name.get(1));
                    if (upn != null) {
                        upns.add(upn.toLowerCase(Locale.ROOT));
                    }
                }
            }
        }
        if (hostname != null && !matchesHost(dnsNames, hostname.toLowerCase(Locale.ROOT))) {
            Log.w(logPrefix + "host " + hostname + ":" + port + " is not among " + dnsNames);
            throw new CertificateException("Host name " + hostname + " does not match the server certificate");
        }
        if (userIdAtDomain != null && !userIdAtDomain.isEmpty()
                && !upns.contains(userIdAtDomain.toLowerCase(Locale.ROOT))) {
            Log.w(logPrefix + "user " + userIdAtDomain + " is not among " + upns);
            throw new CertificateException("User " + userIdAtDomain + " does not match the server certificate");
        }
    }

    private static boolean matchesHost(List<String> dnsNames, String host) {
        for (String name : dnsNames) {
            if (name.equals(host)) {
                return true;
            }
            // A wildcard stands for the leftmost label only.
            int dot = host.indexOf('.');
            if (name.startsWith("*.") && dot > 0 && name.substring(1).equals(host.substring(dot))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param der the DER form of an other name: the type's object identifier, then [0] holding
     *            the value
     * @return the UPN text, or null when the other name is not a UPN
     */
    private static String readUpn(byte[] der) throws CertificateParsingException {
        int at = indexOf(der, UPN_OID);
        if (at < 0) {
            return null;
        }
        int[] pos = {at + UPN_OID.length};
        // [0] EXPLICIT, then the UTF8String.
        if (!skipHeader(der, pos, (byte) 0xA0) || !skipHeader(der, pos, (byte) 0x0C)) {
            throw new CertificateParsingException("Malformed UPN other name");
        }
        int length = readLength(der, pos);
        if (length < 0 || pos[0] + length > der.length) {
            throw new CertificateParsingException("Malformed UPN other name");
        }
        return new String(der, pos[0], length, StandardCharsets.UTF_8);
    }

    private static boolean skipHeader(byte[] der, int[] pos, byte tag) {
        if (pos[0] >= der.length || der[pos[0]] != tag) {
            return false;
        }
        pos[0]++;
        if (tag == (byte) 0x0C) {
            return true;
        }
        return readLength(der, pos) >= 0;
    }

    private static int readLength(byte[] der, int[] pos) {
        if (pos[0] >= der.length) {
            return -1;
        }
        int first = der[pos[0]++] & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int length = 0;
        for (int i = 0; i < (first & 0x7F); i++) {
            if (pos[0] >= der.length) {
                return -1;
            }
            length = (length << 8) | (der[pos[0]++] & 0xFF);
        }
        return length;
    }

    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
