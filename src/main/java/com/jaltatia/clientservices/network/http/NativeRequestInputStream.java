/*
 * Streams a request body out of native code. It keeps a byte position so it can answer available()
 * and report upload progress to the handler each time another 100 KiB has been read.
 */
package com.jaltatia.clientservices.network.http;

import java.io.IOException;
import java.io.InputStream;

public class NativeRequestInputStream extends InputStream {
    private long requestWrapperPtr;
    private long currentPos;
    private IHttpTaskHandler httpTaskHandler;
    private static final int PROGRESS_THRESHOLD = 100 * 1024;

    public NativeRequestInputStream(long requestWrapperPtr, IHttpTaskHandler httpTaskHandler) {
        super();
        this.requestWrapperPtr = requestWrapperPtr;
        this.httpTaskHandler = httpTaskHandler;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        int ret = read(b, 0, 1);
        // A return of 0 or -1 from the array read both count as end of stream. The byte is masked
        // to 0..255 so that a 0xFF byte is not confused with -1.
        if (ret != 1) {
            return -1;
        }
        return ((int)b[0]) & 0xFF;
    }

    /**
     * The checks follow the InputStream contract. A zero length returns 0 without calling the
     * native read.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if(off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if(len == 0) {
            return 0;
        }
        int bytesRead = readNative(b, off, len);
        if (bytesRead > 0) {
            // Same threshold rule as the download side: progress fires when the position crosses a
            // multiple of 102400, so 102400 bytes read in 8192-byte chunks give one callback.
            long last = currentPos / PROGRESS_THRESHOLD;
            currentPos += bytesRead;

            if (last != currentPos / PROGRESS_THRESHOLD) {
                httpTaskHandler.onProgress(getSize(), currentPos);
            }
        }
        return bytesRead;
    }

    public int available() throws IOException {
        // The bytes still unread, cast to int. HttpTask.setPayload uses this as the entity length.
        return (int)(getSize() - currentPos);
    }
    
    public native long getSize();
    public native int readNative(byte[] b, int off, int len);
}
