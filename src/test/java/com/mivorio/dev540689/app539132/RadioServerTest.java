package com.mivorio.dev540689.app539132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The stand-in radio server as the stream-info code meets it: the Shoutcast status page counts
 * the listeners of the live stream while they are connected.
 */
public class RadioServerTest {

    @Before
    public void startServer() throws IOException {
        RadioServer.start(RadioServer.PORT);
    }

    @After
    public void stopServer() {
        RadioServer.stop();
    }

    @Test
    public void statusPageCountsAConnectedStreamListener() throws Exception {
        assertEquals("0,1,0,32,0,32,Stand-in Radio - Remote Track", status());

        HttpURLConnection stream = open("/stream");
        assertEquals("audio/mpeg", stream.getContentType());
        assertEquals("32", stream.getHeaderField("icy-br"));
        InputStream in = stream.getInputStream();
        byte[] head = new byte[2];
        assertEquals(2, in.read(head));
        assertTrue("starts on an MP3 frame", (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0);
        assertEquals("1,1,1,32,1,32,Stand-in Radio - Remote Track", status());

        stream.disconnect();
        String status = status();
        for (int i = 0; i < 50 && !status.startsWith("0,"); i++) {
            Thread.sleep(100);
            status = status();
        }
        assertEquals("the peak stays", "0,1,1,32,0,32,Stand-in Radio - Remote Track", status);
    }

    private static String status() throws IOException {
        HttpURLConnection connection = open("/7.html");
        assertEquals(200, connection.getResponseCode());
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        String page = scanner.next();
        scanner.close();
        assertTrue(page, page.startsWith("<html><body>") && page.endsWith("</body></html>"));
        return page.substring("<html><body>".length(), page.length() - "</body></html>".length());
    }

    private static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://localhost:" + RadioServer.PORT + path)
                .openConnection();
    }
}
