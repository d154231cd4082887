/*
 * Stand-in for the platform's local (UNIX-domain) sockets, which Robolectric cannot create: a
 * LocalSocket connects or binds to a UNIX-domain socket in a temporary folder, under its address
 * name with '/' replaced by '_'. A bound socket's file descriptor opens a LocalServerSocket
 * (ShadowLocalServerSocket). Both ends are in this process, which is each socket's peer.
 */
package com.jaltatia.shadows;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Maps each address name to a socket file in one temporary folder; bind keeps the server channel
 * under a new FileDescriptor, which holds no OS descriptor and serves only as the key a
 * LocalServerSocket looks up.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    private static Path sFolder;
    private static final Map<FileDescriptor, ServerSocketChannel> sBound =
            Collections.synchronizedMap(new WeakHashMap<>());

    private SocketChannel mChannel;
    private FileDescriptor mBoundDescriptor;

    static synchronized UnixDomainSocketAddress socketAddress(String name) throws IOException {
        if (sFolder == null) {
            sFolder = Files.createTempDirectory("localsockets");
            sFolder.toFile().deleteOnExit();
        }
        File file = sFolder.resolve(name.replace('/', '_')).toFile();
        file.deleteOnExit();
        return UnixDomainSocketAddress.of(file.toPath());
    }

    static ServerSocketChannel boundChannel(FileDescriptor descriptor) {
        return sBound.get(descriptor);
    }

    void setChannel(SocketChannel channel) {
        mChannel = channel;
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Unlike Android's LocalSocket, which throws when already connected, this stub opens a new
        // channel in place of the old one.
        mChannel = SocketChannel.open(socketAddress(endpoint.getName()));
    }

    @Implementation
    protected void bind(LocalSocketAddress bindpoint) throws IOException {
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(socketAddress(bindpoint.getName()));
        mBoundDescriptor = new FileDescriptor();
        sBound.put(mBoundDescriptor, server);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return mBoundDescriptor;
    }

    /**
     * Both ends of these sockets are in this process, so the peer is this process.
     */
    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        if (mChannel == null) {
            throw new IOException("socket not connected");
        }
        return new Credentials(Process.myPid(), Process.myUid(), Process.myUid());
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (mChannel == null) {
            throw new IOException("socket not connected");
        }
        return Channels.newInputStream(mChannel);
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (mChannel == null) {
            throw new IOException("socket not connected");
        }
        return Channels.newOutputStream(mChannel);
    }

    @Implementation
    protected void close() throws IOException {
        if (mChannel != null) {
            mChannel.close();
        }
    }
}
