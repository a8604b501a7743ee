/*
 * Writes a multipart/form-data body to a stream: each text field as its own part, then one part
 * named mp3 typed audio/mpeg with the file bytes, then the closing boundary. The caller chooses
 * the boundary and must use the same one in the request's Content-Type header.
 */
package com.drarafen.mais.nativeapp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class MultipartBody {
    private MultipartBody() { }

    public static void write(OutputStream out, String boundary, Map<String, String> fields,
                             File file, String fileName) throws IOException {
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            text(out, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + safe(entry.getKey()) + "\"\r\n\r\n");
            text(out, entry.getValue() + "\r\n");
        }
        text(out, "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"mp3\"; filename=\"" + safe(fileName) + "\"\r\n"
                + "Content-Type: audio/mpeg\r\n\r\n");
        // The file is copied in 64 KiB chunks. Only the file stream is closed here; out stays open
        // for the caller.
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
        }
        // The leading CRLF ends the file bytes, and the trailing "--" marks the last part.
        text(out, "\r\n--" + boundary + "--\r\n");
    }

    private static void text(OutputStream out, String value) throws IOException {
        out.write(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Header values cannot break their quotes or lines: CR and LF are removed, and quotes and
     * backslashes become underscores, so a"b.mp3 becomes a_b.mp3. Field values are written without
     * this step.
     */
    private static String safe(String value) {
        return value.replace("\r", "").replace("\n", "").replace("\"", "_").replace("\\", "_");
    }
}
