// Shared log of the three receipt-printer stand-ins (ZKC Bluetooth PrintService, Telpo UsbThermalPrinter,
// IPos printer service): what the app prints, one line per call, text as text, images and raw bytes as
// their size. Kept in memory (text(), clear()) and appended to a file that a run can read as the printed
// receipts: the path in system property "payit.printlog", else target/printed-receipts.txt; no file is
// written when its folder does not exist.
package printerstandin;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public final class PrintLog {
    private static final StringBuilder LOG = new StringBuilder();

    private PrintLog() {
    }

    public static synchronized void append(String line) {
        LOG.append(line).append('\n');
        File file = new File(System.getProperty("payit.printlog", "target/printed-receipts.txt"));
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder == null || !folder.isDirectory()) {
            return;
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            out.write(line + "\n");
        } catch (IOException e) {
            // not writable: the log in memory still holds the line
        }
    }

    /** Everything printed since the start or the last clear(). */
    public static synchronized String text() {
        return LOG.toString();
    }

    /** Empties the log in memory; the file keeps what was printed. */
    public static synchronized void clear() {
        LOG.setLength(0);
    }

    /** Logs an image by its size, e.g. "[image 384x120]" ("[image none]" for null). */
    public static void image(Bitmap bitmap) {
        append(bitmap == null ? "[image none]" : "[image " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
    }

    /** Logs raw printer bytes by their count, e.g. "[bytes 3]" ("[bytes none]" for null). */
    public static void bytes(byte[] data) {
        append(data == null ? "[bytes none]" : "[bytes " + data.length + "]");
    }
}
