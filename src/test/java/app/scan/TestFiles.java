package app.scan;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/** Files for the scan and screen tests, written under the device's external storage. */
public final class TestFiles {
    /** The extension of each kind of file: 0 photo, 1 video, 2 audio. */
    public static final String[] EXT = {"png", "mp4", "mp3"};
    public static final long DAY = 24 * 3600 * 1000L;

    /**
     * Writes path.ext of exactly size bytes, modified daysAgo days ago: for a photo a 40x30 PNG
     * padded with zeros, otherwise the path's own bytes padded, so each file's content differs.
     */
    public static File put(int kind, String path, int size, double daysAgo) throws IOException {
        byte[] head = kind == 0 ? png(40, 30) : path.getBytes();
        return write(path + "." + EXT[kind], head, size, System.currentTimeMillis() - (long) (daysAgo * DAY));
    }

    /** Writes path, its extension included, of kb KiB, days old: a .png is a 40x30 PNG padded with zeros. */
    public static File file(String path, int kb, int days) throws IOException {
        return write(path, path.endsWith(".png") ? png(40, 30) : path.getBytes(), kb * 1024, System.currentTimeMillis() - days * DAY);
    }

    public static File write(String path, byte[] head, int size, long modified) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(head);
            out.write(new byte[size - head.length]);
        }
        file.setLastModified(modified);
        return file;
    }

    public static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The file names of the given base names with this kind's extension. */
    public static Set<String> names(int kind, String... names) {
        Set<String> set = new TreeSet<>();
        for (String name : names) set.add(name + "." + EXT[kind]);
        return set;
    }
}
