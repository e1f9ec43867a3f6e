/*
 * Validates annotation shapes into one fixed JSON form and derives a storage key per user and
 * subject. shape checks and normalizes a single entry, clean applies it to each item of a stored
 * array and keeps the ones that pass, and key hashes the identity pair into a hex string.
 */
package app.zalnono.medstudy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnnotationData {
    static JSONObject shape(
            int page, String tool, String color, double x1, double y1, double x2, double y2
    ) throws Exception {
        // Rejects pages outside 0 to 100000, any tool other than highlight or circle, and any
        // color that is not # plus six hex digits; a null tool or color throws
        // NullPointerException instead.
        if (page < 0 || page > 100000 || !tool.equals("highlight") && !tool.equals("circle") || !color.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("Invalid annotation");
        }

        for (double value : new double[]{x1, y1, x2, y2}) {
            if (!Double.isFinite(value) || value < 0 || value > 1) throw new IllegalArgumentException("Invalid position");
        }

        // Corners are reordered so that x1 <= x2 and y1 <= y2; for example, x1=0.8 and x2=0.2 are
        // stored as x1=0.2 and x2=0.8.
        return new JSONObject()
                .put("page", page)
                .put("tool", tool)
                .put("color", color)
                .put("x1", Math.min(x1, x2))
                .put("y1", Math.min(y1, y2))
                .put("x2", Math.max(x1, x2))
                .put("y2", Math.max(y1, y2));
    }

    static JSONArray clean(JSONArray raw) {
        JSONArray result = new JSONArray();

        if (raw == null) return result;

        // Only the first 500 entries are read. An entry with a missing or mistyped field, or one
        // that fails shape, is dropped silently, so the entries after it move up.
        for (int index = 0; index < Math.min(500, raw.length()); index++) {
            try {
                JSONObject item = raw.getJSONObject(index);
                result.put(shape(
                        item.getInt("page"), item.getString("tool"), item.getString("color"),
                        item.getDouble("x1"), item.getDouble("y1"), item.getDouble("x2"), item.getDouble("y2")
                ));
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    static String key(String email, String subjectId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] data = digest.digest((email + ":" + subjectId).getBytes(StandardCharsets.UTF_8));

            StringBuilder result = new StringBuilder("annotation-");
            // The & 255 makes each byte unsigned, so -1 prints as ff; the 32 digest bytes give 64
            // hex digits, which makes a 75-character key.
            for (byte value : data) result.append(String.format(Locale.US, "%02x", value & 255));

            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
