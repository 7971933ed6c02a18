package com.calteto.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the title that a Shoutcast/Icecast stream sends in its ICY metadata: asked with
 * "Icy-MetaData: 1", the stream puts a metadata block after every icy-metaint bytes of audio.
 */
public class IcyMetadataReader {

    /**
     * Non-greedy and DOTALL, so it stops at the first closing quote and semicolon, even across
     * line breaks.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * The stream's current artist and title; both are "" when the stream sends none.
     */
    public static class StreamMetadata {
        public String artist = "";
        public String title = "";
    }

    public StreamMetadata read(URL url) throws MalformedURLException {
        StreamMetadata metadata = new StreamMetadata();
        try {
            URLConnection connection = url.openConnection();
            // Without this header the server sends neither metadata nor icy-metaint.
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            InputStream in = connection.getInputStream();
            try {
                String metaInt = connection.getHeaderField("icy-metaint");
                // No icy-metaint means the stream carries no metadata, so both fields stay empty.
                if (metaInt == null) {
                    return metadata;
                }
                // Skips exactly metaint bytes of audio to reach the first metadata block.
                readFully(in, Integer.parseInt(metaInt.trim()));
                // The length byte counts 16-byte units: 2 means 32 bytes follow. 0 means this
                // block has no title, and -1 means the stream ended.
                int length = in.read();
                if (length <= 0) {
                    return metadata;
                }
                Matcher matcher = STREAM_TITLE.matcher(new String(readFully(in, length * 16), "UTF-8"));
                if (matcher.find()) {
                    String streamTitle = matcher.group(1);
                    int separator = streamTitle.indexOf(" - ");
                    if (separator >= 0) {
                        metadata.artist = streamTitle.substring(0, separator);
                        // A title without " - " is kept whole as the artist, leaving the title
                        // empty.
                        metadata.title = streamTitle.substring(separator + 3);
                    } else {
                        metadata.artist = streamTitle;
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // No answer or a broken one: the stream has no title to show.
        }
        return metadata;
    }

    private static byte[] readFully(InputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        int offset = 0;
        while (offset < count) {
            int read = in.read(bytes, offset, count - offset);
            if (read == -1) {
                throw new IOException("The stream ended early");
            }
            offset += read;
        }
        return bytes;
    }
}
