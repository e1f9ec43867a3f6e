package app.zalnono.medstudy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** Test helper: the device's document picker, serving the files given to it as content://picked/NAME. */
public class PickedFiles extends ContentProvider {
    /**
     * Static, so files added by earlier calls stay available; adding a name again replaces its
     * bytes, and nothing here removes entries.
     */
    private static final Map<String, byte[]> FILES = new HashMap<>();

    static Uri add(String name, byte[] bytes) {
        // The provider is set up only while the map is still empty, which means only on the first
        // add.
        if (FILES.isEmpty()) Robolectric.setupContentProvider(PickedFiles.class, "picked");
        FILES.put(name, bytes);
        Uri uri = Uri.parse("content://picked/" + name);
        // The supplier builds a fresh ByteArrayInputStream each time, so the same URI can be
        // opened more than once.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(bytes));
        return uri;
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Size is the length of the stored array. For a name that was never added, FILES.get
        // returns null and reading its length throws a NullPointerException.
        cursor.addRow(new Object[]{uri.getLastPathSegment(), FILES.get(uri.getLastPathSegment()).length});
        return cursor;
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // Only names ending in .png or .pdf get a type. For example, scan.pdf gives
        // application/pdf, while photo.jpg and SCAN.PNG both give null, since the match is
        // case-sensitive.
        return name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf" : null;
    }

    /**
     * Writes are not supported: insert returns null, and delete and update report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
