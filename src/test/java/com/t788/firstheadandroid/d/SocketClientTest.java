/*
 * Checks the two halves of the client's wire format against each other. A command encodes as
 * Base64 of its JSON followed by an ampersand. The reader splits an incoming byte stream at each
 * ampersand, drops a run longer than 3200 characters, and reports a disconnect when the peer
 * closes. The stream test binds a real ServerSocket on a loopback address, lets the client
 * connect, writes one burst and collects the listener's events in a blocking queue.
 */
package com.t788.firstheadandroid.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {
    /**
     * Strips the last character, the ampersand, before Base64-decoding and reads the bytes as
     * UTF-8.
     */
    private static String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded.substring(0, encoded.length() - 1)), StandardCharsets.UTF_8);
    }

    /**
     * Builds n NUL characters and replaces each with c, so repeat('C', 3) gives "CCC".
     */
    private static String repeat(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void commandIsBase64JsonEndedByAmpersand() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("speed", 3);
        String encoded = new Command(7, data).getEncoded();
        assertTrue(encoded.endsWith("&"));
        // The JSON puts "command" before "Data". With an empty map the "Data" key is left out
        // entirely, as the next line shows.
        assertEquals("{\"command\":7,\"Data\":{\"speed\":3}}", decode(encoded));
        assertEquals("{\"command\":30}", decode(new Command(30, new HashMap<>()).getEncoded()));
    }

    @Test
    public void streamIsSplitAtAmpersandCutAfter3200CharsAndItsEndDisconnects() throws Exception {
        // The listener may run on the client's own thread, so events go through a thread-safe
        // queue and each poll waits up to 5 s.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        SocketClient client = new SocketClient();
        client.setListener(new SocketListener() {
            @Override public void onConnectionChanged(boolean connected) { }
            @Override public void onDisconnected() { events.add("disconnected"); }
            @Override public void onMessage(String data) { events.add(data); }
        });
        // Port 0 lets the system pick a free port, and the backlog of 1 queues the client's
        // connection until accept runs.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.11"))) {
            client.connect("127.0.0.11", server.getLocalPort());
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                // The chunks are two short messages, a 3200-character message that is exactly at
                // the limit and kept, then 3201 characters with no ampersand, which are dropped so
                // that only "B&" survives.
                out.write(("QUJD&REVG&" + repeat('C', 3200) + "&" + repeat('A', 3201) + "B&").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                assertEquals("QUJD&", events.poll(5, TimeUnit.SECONDS));
                assertEquals("REVG&", events.poll(5, TimeUnit.SECONDS));
                assertEquals(repeat('C', 3200) + "&", events.poll(5, TimeUnit.SECONDS));
                assertEquals("B&", events.poll(5, TimeUnit.SECONDS));
            } // the peer closes: end of stream

            assertEquals("disconnected", events.poll(5, TimeUnit.SECONDS));
        } finally {
            // Shutdown sits in finally so that the client's socket is closed even when an
            // assertion fails.
            client.shutdown();
        }
    }
}
