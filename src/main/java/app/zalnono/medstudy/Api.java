/*
 * Talks to the account server over HttpURLConnection. call exchanges JSON with /api/ endpoints,
 * while upload and download stream file bodies through connections built by fileConnection. Every
 * request sends the custom request header, never follows redirects, and adds the session cookie
 * whenever the shared session field is non-empty. Error statuses surface as Failure, which keeps
 * the HTTP status. Bodies read into memory are capped at 5 MiB for call and 1 MiB for upload
 * replies.
 */
package app.zalnono.medstudy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Api {
    /** The account server; the system property medstudy.base points it elsewhere (the stand-in). */
    static final String BASE = System.getProperty("medstudy.base", "https://study.example");

    /**
     * Read afresh by each request; volatile so a token set on one thread is seen by requests made
     * on another. An empty value means no cookie is sent.
     */
    volatile String session = "";

    /**
     * An IOException that keeps the HTTP status, so callers can tell a 401 from other failures.
     */
    static final class Failure extends IOException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    JSONObject call(String path, String method, JSONObject body) throws Exception {
        // Any path not starting with /api/ is rejected before a connection is opened.
        if (!path.startsWith("/api/")) throw new IOException("Invalid API path");

        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-MedStudy-Request", "1");
        connection.setRequestProperty("Accept", "application/json");

        if (!session.isEmpty()) {
            connection.setRequestProperty("Cookie", "medstudy_session=" + session);
        }

        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so the server's JSON error
            // body can become the Failure message.
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text;

            // The error stream may be null; try-with-resources skips closing a null resource.
            try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input != null) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The check runs before writing, so a chunk that would push the total past
                        // 5,242,880 bytes throws instead of being kept.
                        if (output.size() + read > 5 * 1024 * 1024) throw new IOException("Response is too large");
                        output.write(buffer, 0, read);
                    }
                }
                text = output.toString("UTF-8");
            }

            // The body must be a JSON object even on error. An empty or non-JSON body makes this
            // constructor throw before the status check, so no Failure is raised in that case.
            JSONObject result = new JSONObject(text);
            if (status >= 400) throw new Failure(status, result.optString("error", "Request failed"));

            return result;
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection fileConnection(String path, String method) throws Exception {
        // Accepts /api/files itself, or that path plus one segment of 1 to 80 letters, digits or
        // hyphens; an id such as ../x or a/b is refused.
        if (!path.matches("/api/files(?:/[a-zA-Z0-9-]{1,80})?")) throw new IOException("Invalid file path");
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setConnectTimeout(15_000);
        // The read timeout is 120 seconds here, against 20 in call, because whole file bodies pass
        // through these connections.
        connection.setReadTimeout(120_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-MedStudy-Request", "1");
        if (!session.isEmpty()) connection.setRequestProperty("Cookie", "medstudy_session=" + session);
        return connection;
    }

    JSONObject upload(File file, String name, String type) throws Exception {
        // The policy check runs before any connection is opened, so a rejected file sends nothing.
        AttachmentPolicy.verify(file, type);
        HttpURLConnection connection = fileConnection("/api/files", "POST");
        try {
            connection.setDoOutput(true);
            // The body streams with a fixed length of file.length() bytes instead of being
            // buffered whole, and the number of bytes written must match that length.
            connection.setFixedLengthStreamingMode(file.length());
            connection.setRequestProperty("Content-Type", type);
            connection.setRequestProperty("X-File-Scope", "revision");
            // The name is URL-encoded with + turned into %20; for example, my notes.pdf is sent as
            // my%20notes.pdf.
            connection.setRequestProperty(
                    "X-File-Name", URLEncoder.encode(name, "UTF-8").replace("+", "%20")
            );
            try (FileInputStream input = new FileInputStream(file);
                 OutputStream output = connection.getOutputStream()) {
                byte[] buffer = new byte[32 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            }
            int status = connection.getResponseCode();
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text;
            try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while (input != null && (count = input.read(buffer)) != -1) {
                    // Upload replies are capped at 1 MiB, below the 5 MiB limit in call.
                    if (output.size() + count > 1024 * 1024) throw new IOException("Invalid upload response");
                    output.write(buffer, 0, count);
                }
                text = output.toString("UTF-8");
            }
            JSONObject result = new JSONObject(text);
            if (status >= 400) throw new Failure(status, result.optString("error", "Upload failed"));
            return result;
        } finally {
            connection.disconnect();
        }
    }

    void download(JSONObject metadata, File target) throws Exception {
        HttpURLConnection connection =
                fileConnection("/api/files/" + metadata.getString("id"), "GET");
        try {
            int status = connection.getResponseCode();
            // Error bodies are not read. A 401 gets a sign-in message and every other error a
            // generic one.
            if (status >= 400) {
                throw new Failure(
                        status,
                        status == 401
                                ? "Sign in again to open your files."
                                : "File could not be opened."
                );
            }
            String content = metadata.optString("type");
            // Receives the declared type from the metadata and the response Content-Length, which
            // is -1 when the header is absent, before any body bytes are copied.
            AttachmentPolicy.size(content, connection.getContentLengthLong());
            try (InputStream input = connection.getInputStream()) {
                AttachmentPolicy.copy(input, target, content);
            }
        } finally {
            connection.disconnect();
        }
    }
}
