/*
 * Fetches a configuration or credentials XML document from the platform's filesystem socket off
 * the main thread and hands it to a listener. The background thread connects and writes one
 * NUL-terminated request chosen by the action. It then reads a Content-Length header line and that
 * many characters of body. onPostExecute passes any non-empty result to the listener on the main
 * thread, while failures and empty replies are only logged. The only state shared between tasks is
 * a static counter used to number thread names.
 */
package com.jaltatia.deskphoneservices.socket;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.AsyncTask;

import com.jaltatia.deskphoneservices.DeskPhoneSettingsFileParser;
import com.jaltatia.deskphoneservices.Log;
import com.jaltatia.deskphoneservices.PlatformSocketDataListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asynchronous task used to read XML data (configuration or credentials) from the platform socket.
 */
class DeskPhoneSocketReaderTask extends AsyncTask<Void, Void, String> {

    public static final String          CONFIG_REQUEST_STRING =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><GetConfigFileRequest " +
                "xmlns=\"http://xml.jaltatia.com/endpointAPI\"></GetConfigFileRequest>";
    public static final String          CREDENTIALS_REQUEST_STRING =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><GetCredentialsFileRequest " +
                "xmlns=\"http://xml.jaltatia.com/endpointAPI\"></GetCredentialsFileRequest>";
    public static final String          SOCKET_ADDRESS = "/data/cp/config_sock";
    public static final String          CONTENT_LENGTH = "Content-Length";

    private final LocalSocketAddress    localSocketAddress;
    private final DeskPhoneSocketAction socketAction;
    private final PlatformSocketDataListener listener;
    /**
     * Shared by all instances and starting at 1, so successive background runs name their threads
     * #1, #2 and so on.
     */
    private static final AtomicInteger  threadCount = new AtomicInteger(1);

    /**
     * @param socketAction The action to take when the raw socket data is read.
     * @param listener A class listening for the data read from the socket.
     */
    public DeskPhoneSocketReaderTask(DeskPhoneSocketAction socketAction,
                                     PlatformSocketDataListener listener) {
        this.localSocketAddress = new LocalSocketAddress(SOCKET_ADDRESS,
                LocalSocketAddress.Namespace.FILESYSTEM);
        this.socketAction = socketAction;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        Thread.currentThread().setName("DeskPhoneSocketReaderTask #" + threadCount.getAndIncrement());
        return handleSocket();
    }

    @Override
    protected void onPostExecute(String result) {
        // A null result means the socket failed or the header gave no positive length; an empty
        // one means the socket closed before any body arrived.
        if (result == null || result.isEmpty()) {
            Log.w(socketAction.name() + " result is empty!");
            return;
        }
        // Both read actions are forwarded unchanged together with the action, so the listener
        // tells configuration from credentials by that argument.
        switch (socketAction) {
            case READ_CONFIGURATION:
                listener.onPlatformSocketDataAvailable(socketAction, result);
                break;
            case READ_CREDENTIALS:
                listener.onPlatformSocketDataAvailable(socketAction, result);
                break;
            default:
                Log.w("Unexpected action requested: " + socketAction.name());
                break;
        }
    }

    private String handleSocket() {
        BufferedWriter writer = null;
        BufferedReader reader = null;
        LocalSocket localSocket = new LocalSocket();
        try {
            localSocket.connect(this.localSocketAddress);
            writer = new BufferedWriter(
                     new OutputStreamWriter(localSocket.getOutputStream(), "UTF8"));
            reader = new BufferedReader(new InputStreamReader(localSocket.getInputStream()));
            return processConnection(writer, reader);
        } catch (IOException e) {
            Log.w("Failed reading from socket: " + e.getMessage());
            return null;
        } finally {
            try {
                if (writer != null) { writer.close(); }
                if (reader != null) { reader.close(); }
                localSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private String processConnection(final BufferedWriter writer, final BufferedReader reader)
        throws IOException {
        // Any action other than READ_CONFIGURATION, UNSPECIFIED included, sends the credentials
        // request.
        String handshakeString = (socketAction == DeskPhoneSocketAction.READ_CONFIGURATION) ?
            CONFIG_REQUEST_STRING : CREDENTIALS_REQUEST_STRING;
        writer.append(handshakeString);
        // The NUL marks the end of the request for the server, which reads up to it; the socket
        // stays open so the reply can come back on it.
        writer.append("\0");
        writer.flush();
        Log.d("Handshake sent.");
        int messageLength = getMessageLengthFromBufferedReader(reader);
        if (messageLength <= 0) {
            Log.w("Received an empty message!");
            return null;
        }
        Log.d("Message length = " + messageLength);
        // The buffer holds at most 8192 chars and each read asks only for what is still missing,
        // so nothing past the body is consumed; for a length of 20000 the reads ask for 8192, 8192
        // and then 3616.
        char[] buffer = new char[Math.min(messageLength, 8192)];
        StringBuilder configuration = new StringBuilder();
        while (configuration.length() < messageLength) {
            int count = reader.read(buffer, 0,
                Math.min(buffer.length, messageLength - configuration.length()));
            // If the peer closes early the loop stops and the partial text read so far is
            // returned.
            if (count < 0) {
                break;
            }
            configuration.append(buffer, 0, count);
        }
        return configuration.toString();
    }

    /**
     * Returns the number after "Content-Length:" on the first line, written by the server with no
     * space, so "Content-Length:42" gives 42; any other line shape, including one with more than
     * one colon, or end of stream gives 0, which the caller treats as an empty reply.
     */
    private static int getMessageLengthFromBufferedReader(final BufferedReader reader)
        throws IOException {

        String line = reader.readLine();
        if (line == null) {
            return 0;
        }
        String[] tokens = line.split(":");
        int size = 0;
        if (tokens.length == 2) {
            if (CONTENT_LENGTH.equals(tokens[0])) {
                size = Integer.parseInt(tokens[1]);
            }
        }
        return size;
    }

    /**
     * Encodes the XML as UTF-8 bytes and feeds them to the settings parser; after a parse error it
     * still returns whatever map the parser holds.
     */
    private Map<String, String> parseConfiguration(final String xmlDataString) {
        DeskPhoneSettingsFileParser deskPhoneSettingsFileParser =
            new DeskPhoneSettingsFileParser();
        try {
            deskPhoneSettingsFileParser
                .parseStream(new ByteArrayInputStream(xmlDataString.getBytes("UTF-8")));
        } catch (IOException e) {
            Log.w("Error parsing configuration: " + e.getMessage());
        }
        return deskPhoneSettingsFileParser.getSettingsMap();
    }
}
