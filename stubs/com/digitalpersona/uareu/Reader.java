// Stand-in for the U.are.U reader SDK (com.digitalpersona.uareu), which no registry serves.
// A finger on the glass is an image file: Capture waits for the next 8-bit binary PGM (P5) in the
// scans folder, named by the system property uareu.scans (default: "scans" in the working folder).
package com.digitalpersona.uareu;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/** One plugged-in reader. */
public class Reader {

    public enum Priority {
        EXCLUSIVE
    }

    public enum ImageProcessing {
        IMG_PROC_DEFAULT
    }

    public enum CaptureQuality {
        GOOD
    }

    public static class Capabilities {
        /**
         * Always 500 dpi in this stub, whereas the real SDK reports the resolutions the attached
         * reader supports.
         */
        public final int[] resolutions = {500};
    }

    public static class CaptureResult {
        public Fid image;
        public CaptureQuality quality;
    }

    static final String SCANS_PROPERTY = "uareu.scans";
    private static final long POLL_MS = 50;

    private final UsbManager usbManager;
    private final UsbDevice device;
    private volatile boolean open;
    private volatile boolean cancelRequested;

    Reader(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    public void Open(Priority priority) throws UareUException {
        if (!usbManager.getDeviceList().containsKey(device.getDeviceName())
                || !usbManager.hasPermission(device)) {
            throw new UareUException("Reader " + device.getDeviceName() + " not available");
        }
        cancelRequested = false;
        open = true;
    }

    public Capabilities GetCapabilities() throws UareUException {
        checkOpen();
        return new Capabilities();
    }

    /** Waits, without a time limit, for the oldest PGM in the scans folder and takes it. */
    public CaptureResult Capture(Fid.Format format, ImageProcessing processing, int dpi, int timeout)
            throws UareUException {
        // The timeout argument is ignored here, so only a scan, CancelCapture or Close ends this
        // loop, whereas the real SDK gives up after timeout milliseconds; format and processing
        // are ignored too.
        while (true) {
            checkOpen();
            if (cancelRequested) {
                cancelRequested = false;
                throw new UareUException("Capture canceled");
            }
            File[] scans = new File(System.getProperty(SCANS_PROPERTY, "scans")).listFiles((dir, name) -> name.toLowerCase().endsWith(".pgm"));
            if (scans != null && scans.length > 0) {
                File scan = Arrays.stream(scans)
                        .min(Comparator.comparingLong(File::lastModified).thenComparing(File::getName))
                        .get();
                byte[] bytes;
                try {
                    bytes = Files.readAllBytes(scan.toPath());
                    Files.delete(scan.toPath());
                } catch (IOException e) {
                    throw new UareUException("Cannot read " + scan, e);
                }
                CaptureResult result = new CaptureResult();
                result.image = readPgm(bytes, dpi);
                // Quality is always GOOD in this stub, whereas the real SDK reports a quality for
                // each capture.
                result.quality = CaptureQuality.GOOD;
                return result;
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new UareUException("Capture interrupted");
            }
        }
    }

    /** Ends a waiting Capture, or the next one, with UareUException. */
    public void CancelCapture() {
        cancelRequested = true;
    }

    public void Close() {
        open = false;
    }

    private void checkOpen() throws UareUException {
        if (!open) {
            throw new UareUException("Reader is not open");
        }
    }

    private static Fid readPgm(byte[] bytes, int dpi) throws UareUException {
        int[] pos = {0};
        if (!"P5".equals(pgmToken(bytes, pos))) {
            throw new UareUException("Not a binary PGM (P5)");
        }
        try {
            int width = Integer.parseInt(pgmToken(bytes, pos));
            int height = Integer.parseInt(pgmToken(bytes, pos));
            int maxValue = Integer.parseInt(pgmToken(bytes, pos));
            int start = pos[0] + 1;
            if (width <= 0 || height <= 0 || maxValue < 1 || maxValue > 255
                    || bytes.length - start < width * height) {
                throw new UareUException("Not an 8-bit PGM of its stated size");
            }
            return new Fid(Arrays.copyOfRange(bytes, start, start + width * height), width, height, dpi);
        } catch (NumberFormatException e) {
            throw new UareUException("Bad PGM header", e);
        }
    }

    /** The next header token, past white space and # comments. */
    private static String pgmToken(byte[] bytes, int[] pos) {
        int i = pos[0];
        while (i < bytes.length && (bytes[i] == '#' || Character.isWhitespace(bytes[i]))) {
            if (bytes[i] == '#') {
                while (i < bytes.length && bytes[i] != '\n') {
                    i++;
                }
            } else {
                i++;
            }
        }
        int start = i;
        while (i < bytes.length && !Character.isWhitespace(bytes[i])) {
            i++;
        }
        pos[0] = i;
        return new String(bytes, start, i - start, StandardCharsets.US_ASCII);
    }
}
