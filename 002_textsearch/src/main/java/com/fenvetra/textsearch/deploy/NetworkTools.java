/*
 * Uploads a file's bytes as the body of one HTTP POST. The Authorization, Content-Type and
 * Content-Encoding headers are set only for non-null arguments. It throws IOException unless the
 * server answers 200, 201 or 202.
 */
package com.fenvetra.textsearch.deploy;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public class NetworkTools {

    public static void post(String file, String url, String mimeType, String contentEncoding, String user, String password) throws IOException {
        URL u = new URL(url);
        Path path = Paths.get(file);
        HttpURLConnection c = (HttpURLConnection)u.openConnection();
        c.setRequestMethod("POST");

        if (user != null)
            c.setRequestProperty("Authorization", getAuthString(user, password));
        if (mimeType != null)
            c.setRequestProperty("Content-Type", mimeType);
        if (contentEncoding != null)
            c.setRequestProperty("Content-Encoding", contentEncoding);

        c.setDoOutput(true);
        // Declares the file size up front so the body is streamed rather than buffered; the file
        // must keep that size during the copy.
        c.setFixedLengthStreamingMode(Files.size(path));

        try (OutputStream out = c.getOutputStream()) {
            Files.copy(path, out);
        }

        int rc = c.getResponseCode();
        c.disconnect();

        // Any other status raises an IOException naming the URL, the status and any response
        // message.
        if (rc != 200 && rc != 201 && rc != 202) {
            StringBuilder sb = new StringBuilder("POST to ").append(url).append(" gave HTTP status ").append(rc);

            if (c.getResponseMessage() != null) {
                sb.append(", with message \"").append(c.getResponseMessage()).append('"');
            }

            throw new IOException(sb.toString());
        }
    }

    private static String getAuthString(String user, String password) {
        // Encodes "user:password" in the platform default charset.
        return "Basic " + new String(Base64.getEncoder().encode((user + ":" + password).getBytes()));
    }
}
