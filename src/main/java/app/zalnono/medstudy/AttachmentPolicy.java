package app.zalnono.medstudy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Revision files: PNG, JPEG and WebP photos up to 5 MB, PDFs up to 50 MB each (MB meaning
 * 1,048,576 bytes, as the file list shows sizes).
 */
final class AttachmentPolicy {
    private AttachmentPolicy() {}

    /** Throws for a type other than PNG, JPEG, WebP or PDF. */
    private static long limit(String type) throws IOException {
        switch (type) {
            case "image/png": case "image/jpeg": case "image/webp": return 5L * 1024 * 1024;
            case "application/pdf": return 50L * 1024 * 1024;
            default: throw new IOException("Only PNG, JPEG and WebP photos or PDFs can be added.");
        }
    }

    /** A declared size of -1 means unknown and passes; the copy checks the real size. */
    static void size(String type, long declaredBytes) throws IOException {
        if (declaredBytes > limit(type)) {
            throw new IOException(type.equals("application/pdf") ? "PDFs can be up to 50 MB." : "Photos can be up to 5 MB.");
        }
    }

    /** Copies into file and stops with an error once the bytes pass the type's limit. */
    static void copy(InputStream input, File file, String type) throws IOException {
        long limit = limit(type), total = 0;
        try (OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                size(type, total);
                output.write(buffer, 0, count);
            }
        }
    }

    /** Checks the size and that the file's first bytes are those of the stated type. */
    static void verify(File file, String type) throws IOException {
        size(type, file.length());
        byte[] head = new byte[12];
        int read;
        try (InputStream input = new FileInputStream(file)) { read = input.readNBytes(head, 0, head.length); }
        String ascii = new String(head, 0, read, StandardCharsets.ISO_8859_1);
        boolean matches;
        switch (type) {
            case "image/png": matches = ascii.startsWith("\u0089PNG\r\n\u001a\n"); break;
            case "image/jpeg": matches = ascii.startsWith("\u00ff\u00d8\u00ff"); break;
            case "image/webp": matches = ascii.startsWith("RIFF") && ascii.startsWith("WEBP", 8); break;
            default: matches = ascii.startsWith("%PDF-");
        }
        if (!matches) throw new IOException("This file is not a valid " + (type.equals("application/pdf") ? "PDF." : "photo."));
    }
}
