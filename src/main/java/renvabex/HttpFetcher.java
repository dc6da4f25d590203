/*
 * Runs HTTP GET requests one at a time on its own thread. enqueue adds a path and wakes the
 * worker; run takes paths first in, first out, and fetch prepends basePath, contacts the server
 * picked by Common.regionIndex directly or through a fixed proxy host, and appends the body or
 * null to the static responses vector. Results thus arrive in request order, one per non-null
 * path.
 */
package renvabex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class HttpFetcher implements Runnable {
    private Vector requestQueue;
    /**
     * One entry per fetched path: the body for status 200, null for any other status or error.
     */
    public static Vector responses = new Vector();
    private boolean running = true;
    private String basePath = "";

    /**
     * The worker starts at once, so paths can be queued right after construction.
     */
    public HttpFetcher() {
        this.requestQueue = new Vector();
        Thread thread;
        (thread = new Thread(this)).start();
    }

    /**
     * Applies only to requests fetched after the change.
     */
    public final void setBasePath(String path) {
        basePath = path;
    }

    public final synchronized void enqueue(String path) {
        requestQueue.addElement(path);
        notify();
    }

    public final void run() {
        while (running) {
            String requestPath = null;
            while (requestQueue.size() == 0) {
                try {
                    // checked again under the lock, so an enqueue between the check above and
                    // the wait is not missed
                    synchronized (this) {
                        if (requestQueue.size() == 0) wait();
                    }
                } catch (Exception e) {
                    Exception ex = e;
                    e.printStackTrace();
                }
                if (!running) return;
            }

            if (requestQueue.size() == 0) continue;

            requestPath = (String) requestQueue.elementAt(0);
            requestQueue.removeElementAt(0);
            fetch(requestPath);
            // Runs after every request, successful or not.
            GameMidlet.gameLoop.pauseBriefly();
        }
    }

    private void fetch(String relativePath) {
        if (relativePath == null) return;

        HttpConnection connection = null;
        InputStream inputStream = null;
        byte[] responseData = null;
        int statusCode = 0;
        ByteArrayOutputStream byteStream = null;

        try {
            String fullPath = new StringBuffer().append(this.basePath).append(relativePath).toString();
            if (Common.useProxy) {
                String proxyUrl = new StringBuffer().append("http://10.0.0.172").append(fullPath).toString();
                // Mode 1 is Connector.READ and true asks for timeout exceptions; the URL names the
                // proxy while X-Online-Host carries the real server host.
                connection = (HttpConnection) Connector.open(proxyUrl, 1, true);
                connection.setRequestProperty("X-Online-Host", Common.serverHosts[Common.regionIndex]);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty("Pragma", "no-cache");
                connection.setRequestProperty("Accept", "audio/midi");
            } else {
                String directUrl = new StringBuffer().append("http://").append(Common.serverHosts[Common.regionIndex]).append(fullPath).toString();
                connection = (HttpConnection) Connector.open(directUrl, 1, true);
                connection.setRequestProperty("Accept", "audio/midi");
                connection.setRequestProperty("Connection", "close");
                connection.setRequestMethod("GET");
            }
            // Any status but 200 leaves responseData null.
            statusCode = connection.getResponseCode();
            if (statusCode == 200) {
                inputStream = ((InputConnection) connection).openInputStream();
                byteStream = new ByteArrayOutputStream();
                int b;
                while ((b = inputStream.read()) != -1) byteStream.write((byte) b);
                responseData = byteStream.toByteArray();
                byteStream.close();
            }
        } catch (Exception e) {
            responseData = null;
            e.printStackTrace();
        }

        // Closing runs even after an error, and the result is added afterwards, so each non-null
        // path yields exactly one entry.
        try {
            if (inputStream != null) inputStream.close();
            if (connection != null) ((Connection) connection).close();
        } catch (Exception ex) {
        }

        responses.addElement(responseData);
    }
}
