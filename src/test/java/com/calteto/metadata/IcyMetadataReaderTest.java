/*
 * Plain JUnit tests of IcyMetadataReader.read against a short-lived local HTTP server. They check
 * how StreamTitle is split into artist and title, and that a missing header, a missing title or an
 * unreachable host each give empty strings.
 */
package com.calteto.metadata;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class IcyMetadataReaderTest {

    /** Serves one ICY answer: metaint audio bytes, then the metadata block, or no header at all. */
    private static IcyMetadataReader.StreamMetadata read(String metaInt, String metadata) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Pads the text with zeros up to the next multiple of 16 above its length. A
            // 40-character text gives (40/16+1)*16 = 48 bytes and a length byte of 3; an exact
            // multiple of 16 gets a further 16 bytes.
            byte[] block = new byte[(metadata.length() / 16 + 1) * 16];
            System.arraycopy(metadata.getBytes(StandardCharsets.UTF_8), 0, block, 0, metadata.length());
            if (metaInt != null) {
                exchange.getResponseHeaders().add("icy-metaint", metaInt);
            }
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Five audio bytes come first, so a metaint of "5" puts the length byte right
                // after them.
                out.write(new byte[5]);
                out.write(block.length / 16);
                out.write(block);
            }
        });
        server.start();
        try {
            return new IcyMetadataReader().read(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void splitsArtistAndTitleAtTheFirstDashOnly() throws Exception {
        // Only the first " - " splits, so the rest of the text, dash included, stays in the title.
        IcyMetadataReader.StreamMetadata metadata = read("5", "StreamTitle='Sean Paul - Temperature - Live';StreamUrl='';");
        assertEquals("Sean Paul", metadata.artist);
        assertEquals("Temperature - Live", metadata.title);
    }

    @Test
    public void titleWithoutDashIsAllArtist() throws Exception {
        IcyMetadataReader.StreamMetadata metadata = read("5", "StreamTitle='Station jingle';");
        assertEquals("Station jingle", metadata.artist);
        assertEquals("", metadata.title);
    }

    @Test
    public void noMetaintNoTitleOrNoAnswerGiveEmptyFields() throws Exception {
        // Three cases: no icy-metaint header, a block without StreamTitle, and nothing listening
        // on loopback port 9. Each must give empty artist and title rather than throw.
        for (IcyMetadataReader.StreamMetadata metadata : new IcyMetadataReader.StreamMetadata[]{
                read(null, "StreamTitle='A - B';"), read("5", "StreamUrl='x';"),
                new IcyMetadataReader().read(new URL("http://127.0.0.1:9/"))}) {
            assertEquals("", metadata.artist);
            assertEquals("", metadata.title);
        }
    }
}
