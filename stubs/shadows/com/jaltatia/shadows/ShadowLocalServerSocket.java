/*
 * Stand-in for the platform's local (UNIX-domain) server socket, which Robolectric cannot create:
 * it listens on the UNIX-domain socket that a LocalSocket bound (ShadowLocalSocket) and accepts
 * its connections as LocalSockets.
 */
package com.jaltatia.shadows;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    private ServerSocketChannel mChannel;

    @Implementation
    protected void __constructor__(FileDescriptor descriptor) throws IOException {
        // Only a descriptor made by ShadowLocalSocket.bind opens here; any other throws
        // IOException.
        mChannel = ShadowLocalSocket.boundChannel(descriptor);
        if (mChannel == null) {
            throw new IOException("socket not bound");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).setChannel(mChannel.accept());
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        mChannel.close();
    }
}
