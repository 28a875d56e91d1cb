/*
 * Shadows MediaRecorder through Robolectric and serves a content provider of temp files whose ids,
 * names and directory are static, so every provider instance shares them. Both PictureStore.add
 * and insert make an empty file under the next id. openFile, query, update and delete then find
 * that entry by the id at the end of the URI.
 */
package phoneconsole;

/*
 * Stands in for the phone's own parts that Robolectric leaves out: the microphone (its MediaRecorder
 * writes no sound) and the phone's picture store (MediaStore), which its camera and gallery fill.
 * Used by PhoneConsole; TalkTest records through the same microphone.
 */

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class PhoneHardware {
    private PhoneHardware() {
    }

    /** The microphone: remembers the file the app gave its recorder; on stop, an empty file gets a short silent take. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        static volatile String lastPath;

        @Override
        @Implementation
        protected void setOutputFile(String path) {
            super.setOutputFile(path);
            lastPath = path;
        }

        @Override
        @Implementation
        protected void stop() {
            super.stop();
            String path = getOutputPath();
            if (path != null && new File(path).length() == 0) {
                try {
                    record(path, null);
                } catch (IOException e) {
                    throw new IllegalStateException("microphone could not write " + path, e);
                }
            }
        }

        /** Writes a recording at path: the named file's bytes, or about a second of silence (AAC in MP4). */
        static long record(String path, File from) throws IOException {
            File target = new File(path);
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            Files.write(target.toPath(), from != null ? Files.readAllBytes(from.toPath()) : silentM4a(16));
            return target.length();
        }
    }

    /** MPEG-4 audio, mono AAC-LC at 16 kHz: frames of silence (each 1024 samples). */
    static byte[] silentM4a(int frames) throws IOException {
        byte[] frame = {0x00, (byte) 0xC8, 0x00, 0x07}; // SCE without spectral data, then END
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            data.write(frame);
        }
        int ms = frames * 1024 * 1000 / 16000;
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] ftyp = box("ftyp", str("M4A "), ints(0), str("M4A isommp42"));
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000), shorts(0x100, 0), ints(0, 0), ints(matrix),
                ints(0, 0, 0, 0, 0, 0, 2));
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, ms, 0, 0), shorts(0, 0, 0x100, 0), ints(matrix), ints(0, 0));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, 16000, frames * 1024), shorts(0x55C4, 0));
        byte[] hdlr = box("hdlr", ints(0, 0), str("soun"), ints(0, 0, 0), str("SoundHandler\0"));
        byte[] esds = box("esds", ints(0), new byte[] {3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, (byte) 0xFA, 0,
                0, 0, (byte) 0xFA, 0, 5, 2, 0x14, 0x08, 6, 1, 2});
        byte[] mp4a = box("mp4a", ints(0), shorts(0, 1), ints(0, 0), shorts(1, 16, 0, 0), ints(16000 << 16), esds);
        int mdatOffset = ftyp.length + 8;
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), mp4a), box("stts", ints(0, 1, frames, 1024)),
                box("stsc", ints(0, 1, 1, frames, 1)), box("stsz", ints(0, frame.length, frames)),
                box("stco", ints(0, 1, mdatOffset)));
        byte[] dinf = box("dinf", box("dref", ints(0, 1), box("url ", ints(1))));
        byte[] minf = box("minf", box("smhd", ints(0, 0)), dinf, stbl);
        byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
        return cat(ftyp, box("mdat", data.toByteArray()), moov);
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        byte[] body = cat(parts);
        return cat(ints(body.length + 8), str(type), body);
    }

    private static byte[] cat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p);
        }
        return out.toByteArray();
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values) {
            out.writeInt(v);
        }
        return bytes.toByteArray();
    }

    private static byte[] shorts(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values) {
            out.writeShort(v);
        }
        return bytes.toByteArray();
    }

    private static byte[] str(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The phone's picture store ("media" authority): the camera writes into entries the app inserts, the gallery lists copies. */
    public static class PictureStore extends ContentProvider {
        private static File dir;
        private static long next = 1;
        private static final Map<Long, String> names = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        static synchronized File file(long id) {
            if (dir == null) {
                try {
                    dir = Files.createTempDirectory("phone-pictures").toFile();
                    dir.deleteOnExit();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            return new File(dir, Long.toString(id));
        }

        private static synchronized long newEntry(String name) throws IOException {
            long id = next++;
            names.put(id, name);
            File f = file(id);
            f.createNewFile();
            f.deleteOnExit();
            return id;
        }

        /** A picture taken or put on the phone: a new entry holding a copy of the file. */
        static Uri add(File picture) throws IOException {
            long id = newEntry(picture.getName());
            Files.copy(picture.toPath(), file(id).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            try {
                // Only TITLE is read, and the stored name always ends in .jpg. MediaStore also
                // takes DISPLAY_NAME, MIME_TYPE and other columns from the values.
                String title = values != null ? values.getAsString(MediaStore.MediaColumns.TITLE) : null;
                return ContentUris.withAppendedId(uri, newEntry(title != null ? title + ".jpg" : "picture.jpg"));
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File f = file(ContentUris.parseId(uri));
            if (!f.exists() && !mode.contains("w")) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Selection, args and sortOrder are ignored, and at most one row comes back, for the
            // id ending the URI. MediaStore filters and sorts its rows.
            long id = ContentUris.parseId(uri);
            String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE};
            MatrixCursor cursor = new MatrixCursor(columns);
            if (!file(id).exists()) {
                return cursor;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.MediaColumns._ID: row[i] = id; break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = names.get(id); break;
                    case MediaStore.MediaColumns.SIZE: row[i] = file(id).length(); break;
                    case MediaStore.MediaColumns.MIME_TYPE: row[i] = getType(uri); break;
                    // Orientation is fixed at 0 here, where MediaStore reports the stored
                    // rotation.
                    case MediaStore.MediaColumns.ORIENTATION: row[i] = 0; break;
                    case MediaStore.MediaColumns.DATA: row[i] = file(id).getAbsolutePath(); break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            String type = URLConnection.guessContentTypeFromName(String.valueOf(names.get(ContentUris.parseId(uri))));
            return type != null ? type : "image/jpeg";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // No values are written. The count is 1 only when the entry's file exists, whereas
            // MediaStore applies the given values to the row.
            return file(ContentUris.parseId(uri)).exists() ? 1 : 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return file(ContentUris.parseId(uri)).delete() ? 1 : 0;
        }
    }
}
