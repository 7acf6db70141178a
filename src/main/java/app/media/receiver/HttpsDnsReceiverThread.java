package app.media.receiver;

import android.os.Process;

import com.hbb20.Base64InPlace;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import logging.Logger;
import app.media.MediaDataPlayer;
import app.media.RtpReceiver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;

import javax.net.ssl.HttpsURLConnection;

/**
 * Reads one HTTPS response per attached connection, extracts the text payload, decodes it and
 * hands the result to the sink.
 */
public final class HttpsDnsReceiverThread extends Thread {

    private static int threadCount = 0;
    private RtpReceiver packetSink;
    private MediaDataPlayer rbtPlayer;
    private SIPProvider provider;
    private volatile boolean running;
    public volatile boolean
            paused;
    private HttpsURLConnection connection = null;

    public HttpsDnsReceiverThread(SIPProvider provider, MediaDataPlayer rbtPlayer, RtpReceiver packetSink) {
        super("ReceiverThreadSDNS_" + (++threadCount));

        this.provider = provider;
        this.rbtPlayer = rbtPlayer;
        this.packetSink = packetSink;

        running = true;
        paused = true;
    }

    /**
     * Splits the response at escaped-quote pairs and keeps the text of each "data" field, skipping
     * the 11 characters of the marker. The last split part is ignored.
     */
    private static String extractPayload(String src) {
        String[] arr = src.split("\\\"\"");
        String rtn = "";
        for (int i = 0; i < (arr.length - 1); ++i) {
            // If a part has no marker, indexOf returns -1 and the substring starts at index 10.
            rtn += arr[i].substring(arr[i].indexOf("\"data\": \"\\\"") + 11, arr[i].length() - 1);
        }
        return rtn;
    }

    /**
     * Stop the thread and clean resources
     */
    public void shutdown() {
        running = false;
        interrupt();
    }

    /**
     * Pauses the thread and disconnects, but leaves the field set; run() clears it in its finally
     * block.
     */
    public void disconnect() {
        paused = true;
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Receives Https connection object to read packets
     *
     * @param conn the connection to read from
     */
    public void attachConnection(HttpsURLConnection conn) {

        synchronized (this) {
            connection = conn;
            paused = false;
            notify();
        }
    }

    /**
     * @see Thread#run()
     */
    public void run() {
        // Audio priority keeps the playback frames steady.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        running = true;
        byte[] buffer = new byte[1600];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        ByteArray base64blob = new ByteArray(1600);
        while (running) {
            // check for ringback flag
            if (provider.playRingback) {
                rbtPlayer.playRingbackFrame();
                continue;
            }

            // check if active media port available
            if (paused || connection == null)
                synchronized (this) {
                    // checked again inside the monitor, so a notify() sent before wait() is not lost
                    while (running && (paused || connection == null)) {
                        try {
                            wait();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // check for ringback flag
                    if (provider.playRingback) {

                        continue;
                    }
                }
            HttpsURLConnection reading = connection;
            try {
                BufferedReader responseReader = null;
                try {
                    BufferedInputStream responseStream = new BufferedInputStream(reading.getInputStream());
                    responseReader = new BufferedReader(new InputStreamReader(responseStream));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String line;
                StringBuilder responseSb = new StringBuilder();
                // reading all the response gradually
                try {
                    // If opening the stream failed, responseReader is null; the NullPointerException is
                    // caught below and the response is treated as empty.
                    while ((line = responseReader.readLine()) != null) {
                        responseSb.append(line).append("\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.debug("Raw Data (Media DNS)  :  %s", responseSb.toString());

                String data = extractPayload(responseSb.toString());
                Logger.debug("Raw Data (Media Data) :  %s", data);
                // The text payload is copied into a reusable blob; Base64InPlace.decode then sets the blob's
                // length from a call that rewrites its array in place.
                base64blob.copy(data.getBytes());
                Logger.debug("Raw Data (Media Check):  %s", base64blob.toString());
                base64blob.length = Base64InPlace.decode(
                        base64blob.arr,
                        0,
                        base64blob.length
                );
                Logger.debug("Raw Len: " + data.length() + " Decoded Len: " + base64blob.length);

                datagram.setData(base64blob.arr);
                datagram.setLength(base64blob.length);

                packetSink.receivePacket(datagram);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reading != null) {
                        reading.disconnect();
                    }
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
                // Every response, whether it succeeded or failed, uses up the connection, so the
                // next loop pass waits for attachConnection(); one attached meanwhile is read next.
                synchronized (this) {
                    if (connection == reading) {
                        connection = null;
                    }
                }
            }
        }
        paused = true;
    }
}
