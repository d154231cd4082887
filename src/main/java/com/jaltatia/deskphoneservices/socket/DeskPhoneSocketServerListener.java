/*
 * Serves configuration and credentials documents over the filesystem socket that the reader task
 * connects to. run binds the socket, then blocks in a loop accepting one client at a time, so it
 * needs its own thread. Each accepted client must share this process's uid, and its NUL-terminated
 * request is matched exactly against the reader's two request strings. For a match the document is
 * fetched over HTTP and written back as a Content-Length line followed by the body. The loop ends
 * only when accept fails, after which the server socket is closed.
 */
package com.jaltatia.deskphoneservices.socket;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import com.jaltatia.deskphoneservices.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

public class DeskPhoneSocketServerListener implements Runnable {
    /**
     * Ends the header line and also joins the lines of a fetched document.
     */
    private static final String END_LINE = "\r\n";

    @Override
    public void run() {
        LocalServerSocket server = null;
        try {
            try {
                // Bound in the filesystem namespace, where the reader connects.
                LocalSocket socket = new LocalSocket();
                socket.bind(new LocalSocketAddress(DeskPhoneSocketReaderTask.SOCKET_ADDRESS,
                        LocalSocketAddress.Namespace.FILESYSTEM));
                // Wrapping the bound socket's descriptor keeps the filesystem address, whereas the
                // LocalServerSocket(String) constructor would bind in the abstract namespace
                // instead.
                server = new LocalServerSocket(socket.getFileDescriptor());
                Log.i("run: created server: " + DeskPhoneSocketReaderTask.SOCKET_ADDRESS);
                startBlockingReadLoop(server);
            } catch (IOException e) {
                Log.e("Error reading from socket: " + e.getMessage());
            }
        } finally {
            if (server != null) {
                try {
                    server.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void startBlockingReadLoop(LocalServerSocket server) throws IOException {
        while (true) {
            BufferedReader reader = null;
            OutputStreamWriter writer = null;
            LocalSocket client = null;
            try {
                client = server.accept();
                Log.d("Accepted the client: " + client.toString());
                // The configuration and credentials go only to the app that runs this server.
                if (client.getPeerCredentials().getUid() != Process.myUid()) {
                    Log.e("Refused the client of uid " + client.getPeerCredentials().getUid());
                    // Continuing still runs the finally block, so a refused client's socket is
                    // closed without any reply.
                    continue;
                }
                writer = new OutputStreamWriter(client.getOutputStream());
                reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF8"));
                String handshakeString = readRequest(reader);
                DeskPhoneSocketAction deskPhoneSocketAction = getSocketAction(handshakeString);
                Log.d("Action: " + deskPhoneSocketAction.name());
                // For an unrecognised or missing request nothing is written; the reader then sees
                // end of stream instead of a header and reports an empty message.
                if (deskPhoneSocketAction != DeskPhoneSocketAction.UNSPECIFIED) {
                    writeSocket(deskPhoneSocketAction, writer);
                }
            } catch (IOException e) {
                // Only a failed accept ends the loop; a failed client is dropped and the next served.
                if (client == null) {
                    throw e;
                }
                Log.e("Error serving the client: " + e.getMessage());
            } finally {
                if (client != null) {
                    client.close();
                }
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
            }
        }
    }

    // The reader ends its request with a NUL and keeps the socket open, so the request is read up
    // to the NUL, not to a line end.
    private static String readRequest(final BufferedReader reader) throws IOException {
        StringBuilder request = new StringBuilder();
        int c;
        // read returns 0 for the NUL terminator and -1 at end of stream, so either one ends the
        // loop.
        while ((c = reader.read()) > 0) {
            request.append((char) c);
        }
        // Null only when the stream ended before any character; a request cut off by end of stream
        // comes back partial and then matches neither action.
        return (c < 0 && request.length() == 0) ? null : request.toString();
    }

    private static DeskPhoneSocketAction getSocketAction(final String handshakeString) {
        // A client that disconnects before sending a request yields no handshake line
        if (handshakeString == null) {
            return DeskPhoneSocketAction.UNSPECIFIED;
        }
        // Matching is exact against the reader's constants, so any difference in whitespace,
        // casing or attributes yields UNSPECIFIED.
        switch (handshakeString) {
            case DeskPhoneSocketReaderTask.CONFIG_REQUEST_STRING:
                return DeskPhoneSocketAction.READ_CONFIGURATION;
            case DeskPhoneSocketReaderTask.CREDENTIALS_REQUEST_STRING:
                return DeskPhoneSocketAction.READ_CREDENTIALS;
        }
        return DeskPhoneSocketAction.UNSPECIFIED;
    }

    public static void writeSocket(final DeskPhoneSocketAction deskPhoneSocketAction,
                                   final OutputStreamWriter writer) throws IOException {
        // Any other action, UNSPECIFIED included, is only logged and leaves the client without a
        // reply.
        switch (deskPhoneSocketAction) {
            case READ_CONFIGURATION:
                final String configUrlString = "http://config.example/settings";
                writeConfigIntoSocket(configUrlString, writer);
                break;
            case READ_CREDENTIALS:
                final String credentialsUrlString = "http://config.example/credentials";
                writeConfigIntoSocket(credentialsUrlString, writer);
                break;
            default:
                Log.e("Unspecified query!");
        }
    }

    private static void writeConfigIntoSocket(final String configUrlString,
                                              final OutputStreamWriter writer) throws IOException {
        final String configDoc = getConfigFromUrlString(configUrlString);
        // The header counts chars, not bytes, matching the reader, which reads that many chars. A
        // document "ab\r\ncd" gives "Content-Length:6\r\n"; a failed fetch gives an empty document
        // and "Content-Length:0", which the reader treats as empty.
        writer.write(DeskPhoneSocketReaderTask.CONTENT_LENGTH + ":" +
            configDoc.length() + END_LINE);
        writer.write(configDoc);
        writer.flush();
    }

    /**
     * Returns the whole response body with its lines rejoined by CRLF and no trailing line end, so
     * "a\nb\n" becomes "a\r\nb"; a malformed URL or any read failure is logged and yields an empty
     * string, even if some lines were already read.
     */
    private static String getConfigFromUrlString(final String configUrlString) {
        StringBuilder sb = new StringBuilder();
        BufferedReader in = null;
        try {
            URL url = new URL(configUrlString);
            in = new BufferedReader(
                new InputStreamReader(url.openStream()));
            String inputLine = in.readLine();
            if (inputLine != null) {
                sb.append(inputLine);
            }
            while ((inputLine = in.readLine()) != null) {
                sb.append(END_LINE);
                sb.append(inputLine);
            }
            return sb.toString();
        } catch (MalformedURLException e) {
            Log.e("getConfigFromUrlString: invalid URL string: " + configUrlString +
                ". error: " + e.getMessage());
        } catch (IOException e) {
            Log.e("getConfigFromUrlString: error: " + configUrlString);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return "";
    }
}
