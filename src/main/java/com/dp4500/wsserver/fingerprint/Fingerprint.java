/*
 * Drives a USB fingerprint reader on Android through the U.are.U SDK. It finds the reader among
 * attached USB devices, gets permission for every attached device, opens the reader, and runs a
 * capture loop that turns each good capture into JPEG, PNG and an FMD template. Status codes go to
 * the update handler and captures go to the image handler, both as Bundles. Opening and closing
 * run on one single-thread executor, fed by scan(), a static USB receiver, delayed retries and a
 * reconnect watchdog. Static state ties USB events and the one SDK session to the instance that
 * last called scan().
 */
package com.dp4500.wsserver.fingerprint;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Orquestador del lector U.are.U 4500 vía DigitalPersona U.are.U Java SDK.
 *
 * <p>Ciclo de vida compatible con {@link Status}:
 * <ul>
 *   <li>INITIALISED (1): permisos + apertura del lector</li>
 *   <li>READY_TO_SCAN (2): lector listo / bucle de captura</li>
 *   <li>SUCCESS (0): huella capturada</li>
 * </ul>
 */
public class Fingerprint {

    private static final String LOG_TAG = "Fingerprint";
    /**
     * Action for USB permission results; the PendingIntents below carry it with this app's
     * package, and USB_RECEIVER listens for it alongside attach and detach.
     */
    private static final String ACTION_USB_PERMISSION = "com.dp4500.wsserver.USB_PERMISSION";

    /**
     * Vendor ID del lector U.are.U (0x05BA).
     */
    private static final int UAREU_VENDOR_ID = 1466;

    /**
     * Product IDs accepted in isUareU; a device must match both the vendor ID and one of these.
     */
    private static final int[] UAREU_PRODUCT_IDS = {
            0x000A, 0x000B, 0x000C, 0x000D, 0x000E, 0x7340,
    };

    /**
     * Single status holder read by sendUpdate; both the executor and the capture thread write to
     * it.
     */
    private final Status status = new Status();

    /**
     * Volatile because the capture thread reads these while the executor changes them during
     * shutdown.
     */
    private volatile Thread captureThread;
    private volatile boolean captureRunning;

    private Context context;
    private Handler imageHandler;
    private Handler updateHandler;

    private Reader reader;
    private Engine engine;

    /** Evita abrir el lector dos veces cuando el SDK ya está activo. */
    private static volatile boolean sSdkSessionActive;

    /** Registro de los receptores USB, compartido entre instancias. */
    private static boolean sReceiverRegistered;
    private static final Object RECEIVER_LOCK = new Object();

    /**
     * One daemon thread runs every open, close and USB-event task in turn, so those tasks never
     * overlap.
     */
    private static final ExecutorService USB_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Fingerprint-USB");
        t.setDaemon(true);
        return t;
    });

    /**
     * Última instancia usada en {@link #scan(Context, Handler, Handler)}.
     * Los receptores USB delegan en ella.
     */
    private static volatile Fingerprint sActive;

    /**
     * Registered once for all instances; each event acts on sActive, the instance from the latest
     * scan().
     */
    private static final BroadcastReceiver USB_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Device and grant flag are read from the intent here, before the work moves to the
            // executor.
            UsbDevice device = getUsbDeviceExtra(intent);
            boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

            USB_EXECUTOR.execute(() -> {
                Fingerprint active = sActive;
                if (active == null) {
                    Log.d(LOG_TAG, "USB intent sin instancia activa; se ignora");
                    return;
                }

                if (ACTION_USB_PERMISSION.equals(action)) {
                    Log.d(LOG_TAG, "USB permission result: granted=" + permissionGranted
                            + (device != null ? " device=" + device.getDeviceName()
                            + " VID/PID " + String.format("0x%04x/0x%04x",
                            device.getVendorId(), device.getProductId()) : " device=null"));
                    // A grant only schedules another open attempt, which asks for the next
                    // unpermitted device if there is one; a denial leaves ERROR until a later
                    // attempt asks again.
                    if (permissionGranted) {
                        active.scheduleRetryOpen(200);
                    } else if (device != null) {
                        active.setStatus(Status.ERROR,
                                "Permiso USB denegado para " + String.format("0x%04x/0x%04x",
                                        device.getVendorId(), device.getProductId())
                                        + ". El SDK DigitalPersona necesita permiso para cada USB visible; "
                                        + "toque Permitir en todos los avisos o desconecte otros dispositivos USB.");
                    } else {
                        active.setStatus(Status.ERROR, "Permiso USB denegado");
                    }
                    return;
                }

                // Attach and detach events from devices that are not U.are.U readers are ignored.
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    if (device != null && isUareU(device)) {
                        Log.d(LOG_TAG, "USB conectado: " + device.getDeviceName());
                        active.resetOpenSdkAttempts();
                        active.tryOpenMatchingDevice();
                        active.startReconnectWatchdog();
                    }
                    return;
                }

                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    if (device != null && isUareU(device)) {
                        Log.d(LOG_TAG, "USB desconectado");
                        // After a detach the reader is torn down, and three delayed open attempts
                        // plus the watchdog cover a quick replug.
                        active.setStatus(Status.DEVICE_DISCONNECTED,
                                "Lector desconectado — reconecte por OTG");
                        active.turnOffReaderInternal();
                        active.scheduleRetryOpen(350);
                        active.scheduleRetryOpen(900);
                        active.scheduleRetryOpen(2000);
                        active.startReconnectWatchdog();
                    }
                }
            });
        }
    };

    /**
     * Failed SDK opens since the last success or reset; scheduleOpenSdkRetry uses it for backoff
     * and for its limit.
     */
    private int openSdkAttemptCount;

    /** Máximo de reintentos al abrir el SDK. */
    private static final int OPEN_SDK_MAX_ATTEMPTS = 15;

    /** Intervalo del watchdog de reconexión (ms). */
    private static final long WATCHDOG_INTERVAL_MS = 3500L;

    /** ~3.5 min buscando lector; se renueva al reconectar OTG. */
    private static final int WATCHDOG_MAX_TICKS = 60;

    /**
     * Ticks left in the current watchdog run; stopReconnectWatchdog sets it to zero so that a tick
     * already queued on the executor does not repost itself.
     */
    private int watchdogTicksRemaining;
    private Runnable reconnectWatchdogRunnable;

    public Fingerprint() {
        status.setStatus(Status.INITIALISED);
    }

    /**
     * Inicia la detección del dispositivo. El envío de estados se realiza
     * por {@code updateHandler} y las capturas por {@code imageHandler}.
     */
    public void scan(Context ctx, Handler imageHandler, Handler updateHandler) {
        context = ctx.getApplicationContext();
        this.imageHandler = imageHandler;
        this.updateHandler = updateHandler;
        // From here on, USB broadcasts and watchdog ticks act on this instance, and an older
        // instance's watchdog stops at its next tick.
        sActive = this;

        openSdkAttemptCount = 0;
        // Sends the current status, INITIALISED for a fresh instance, before any USB work starts.
        sendUpdate();
        // Receiver registration runs on the update handler's thread, while the open attempt itself
        // goes to the executor.
        updateHandler.post(() -> {
            registerReceiversIfNeeded();
            USB_EXECUTOR.execute(this::tryOpenMatchingDevice);
            startReconnectWatchdog();
        });
    }

    public int getStatus() {
        return status.getStatus();
    }

    private void setStatus(int s) {
        status.setStatus(s);
        sendUpdate();
    }

    private void setStatus(int s, String errorMessage) {
        status.setStatus(s, errorMessage);
        sendUpdate();
    }

    private void sendUpdate() {
        // With no handler yet, updates are dropped; errorMessage is added only when a detail
        // message is set.
        if (updateHandler == null) {
            return;
        }
        Message msg = updateHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("status", status.getStatus());
        String err = status.getErrorMessage();
        if (err != null && !err.isEmpty()) {
            data.putString("errorMessage", err);
        }
        msg.setData(data);
        updateHandler.sendMessage(msg);
    }

    private static UsbDevice getUsbDeviceExtra(Intent intent) {
        // API 33 and later use the typed getParcelableExtra overload.
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        }
        //noinspection deprecation
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    private static boolean isUareU(UsbDevice device) {
        if (device.getVendorId() != UAREU_VENDOR_ID) {
            return false;
        }
        int pid = device.getProductId();
        for (int known : UAREU_PRODUCT_IDS) {
            if (pid == known) {
                return true;
            }
        }
        return false;
    }

    private void registerReceiversIfNeeded() {
        // The static flag under RECEIVER_LOCK keeps one registration across all instances; without
        // a context, from scan(), nothing is registered.
        if (context == null) {
            return;
        }
        synchronized (RECEIVER_LOCK) {
            if (sReceiverRegistered) {
                return;
            }
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // RECEIVER_NOT_EXPORTED exists from API 33; older releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(USB_RECEIVER, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(USB_RECEIVER, filter);
            }
            sReceiverRegistered = true;
            Log.d(LOG_TAG, "Receptores USB registrados");
        }
    }

    /**
     * El SDK de DigitalPersona enumera todos los dispositivos USB accesibles.
     * Si falta permiso en algunos (p. ej. flash drive), UsbDevice.getSerialNumber()
     * lanza SecurityException. Primero lector U.are.U, después el resto.
     */
    private boolean ensureEveryUsbDevicePermitted(UsbManager usbManager) {
        List<UsbDevice> devices = new ArrayList<>(usbManager.getDeviceList().values());
        // U.are.U devices rank first; Collections.sort is stable, so the other devices keep their
        // list order.
        Collections.sort(devices, (a, b) -> Integer.compare(
                isUareU(a) ? 0 : 1,
                isUareU(b) ? 0 : 1));

        // Only the first device lacking permission is asked for per call, and the result broadcast
        // schedules the next attempt. For example, a reader and a flash drive that both lack
        // permission take two prompts over two attempts, the reader first.
        for (UsbDevice usb : devices) {
            if (!usbManager.hasPermission(usb)) {
                // A request code taken from the device name gives each device its own
                // PendingIntent. It is mutable, so that the system can add EXTRA_DEVICE and
                // EXTRA_PERMISSION_GRANTED, and so explicit to this app's package.
                PendingIntent pi = PendingIntent.getBroadcast(
                        context,
                        usb.getDeviceName().hashCode(),
                        new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                        PendingIntent.FLAG_MUTABLE);
                Log.d(LOG_TAG, "Solicitando permiso USB para: " + usb.getDeviceName()
                        + " (VID/PID " + String.format("0x%04x/0x%04x",
                        usb.getVendorId(), usb.getProductId()) + ")");
                usbManager.requestPermission(usb, pi);
                return false;
            }
        }
        return true;
    }

    /** Comprueba que se pueda leer el número de serie de cada USB; si no, vuelve a pedir permiso. */
    private boolean probeSerialReadableOrRequest(UsbManager usbManager) {
        for (UsbDevice usb : usbManager.getDeviceList().values()) {
            // A device without permission returns false with no new request; the next
            // ensureEveryUsbDevicePermitted pass asks for it.
            if (!usbManager.hasPermission(usb)) {
                return false;
            }
            try {
                usb.getSerialNumber();
            } catch (SecurityException e) {
                Log.w(LOG_TAG, "getSerialNumber bloqueado; re-solicitando permiso para " + usb.getDeviceName(), e);
                // The _serial suffix gives this request a different request code from the one
                // ensureEveryUsbDevicePermitted uses for the same device.
                PendingIntent pi = PendingIntent.getBroadcast(
                        context,
                        (usb.getDeviceName() + "_serial").hashCode(),
                        new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                        PendingIntent.FLAG_MUTABLE);
                usbManager.requestPermission(usb, pi);
                return false;
            }
        }
        return true;
    }

    private boolean prepareUsbForSdk(UsbManager usbManager) {
        if (!ensureEveryUsbDevicePermitted(usbManager)) {
            return false;
        }
        try {
            // Short pause between the permission pass and the serial probe; an interrupt restores
            // the flag and the probe still runs.
            Thread.sleep(100);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return probeSerialReadableOrRequest(usbManager);
    }

    /** Reinicia el contador de intentos (conexión USB nueva o reconfirmada). */
    private void resetOpenSdkAttempts() {
        openSdkAttemptCount = 0;
    }

    /** Programa otro {@link #tryOpenMatchingDevice()} tras {@code delayMs}. */
    private void scheduleRetryOpen(long delayMs) {
        // With a handler the wait happens on its thread and the executor stays free; without one
        // the executor thread sleeps, holding up queued tasks for delayMs.
        if (updateHandler != null) {
            updateHandler.postDelayed(() ->
                    USB_EXECUTOR.execute(this::tryOpenMatchingDevice), delayMs);
        } else {
            USB_EXECUTOR.execute(() -> {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                tryOpenMatchingDevice();
            });
        }
    }

    /**
     * Si el SDK quedó colgado sin lector USB, libera el flag para permitir apertura.
     */
    private void recoverStaleSessionIfNeeded(UsbManager usbManager) {
        // Clears a session flag still set after the U.are.U device has gone, so the open that
        // follows can proceed.
        if (!sSdkSessionActive) {
            return;
        }
        if (hasUsbUareU(usbManager)) {
            return;
        }
        Log.w(LOG_TAG, "Sesión SDK marcada activa pero sin lector U.are.U; reiniciando");
        turnOffReaderInternal();
    }

    private static boolean hasUsbUareU(UsbManager usbManager) {
        if (usbManager == null) {
            return false;
        }
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (isUareU(d)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reintenta periódicamente abrir el lector mientras no haya sesión SDK.
     */
    private void startReconnectWatchdog() {
        // Needs scan() to have set the handler and context. Each start replaces any running
        // watchdog and grants 60 fresh ticks, 60 × 3500 ms = 210 s, about 3.5 minutes.
        if (updateHandler == null || context == null) {
            return;
        }
        stopReconnectWatchdog();
        watchdogTicksRemaining = WATCHDOG_MAX_TICKS;
        reconnectWatchdogRunnable = () -> {
            // A watchdog left from an older instance stops here without trying.
            if (sActive != this) {
                return;
            }
            if (sSdkSessionActive) {
                stopReconnectWatchdog();
                return;
            }
            // Post-decrement: starting at 60, the tick that reads 1 leaves 0 and still runs its
            // attempt, but its finally does not repost, so there are 60 attempts in all.
            if (watchdogTicksRemaining-- <= 0) {
                stopReconnectWatchdog();
                return;
            }
            USB_EXECUTOR.execute(() -> {
                try {
                    tryOpenMatchingDevice();
                } finally {
                    // The next tick is posted only after the attempt ends, so ticks are 3500 ms
                    // plus the attempt's own time apart, and none follows once a session opens or
                    // the run is stopped.
                    if (updateHandler != null && sActive == this
                            && !sSdkSessionActive && watchdogTicksRemaining > 0) {
                        updateHandler.postDelayed(reconnectWatchdogRunnable, WATCHDOG_INTERVAL_MS);
                    }
                }
            });
        };
        updateHandler.postDelayed(reconnectWatchdogRunnable, WATCHDOG_INTERVAL_MS);
    }

    private void stopReconnectWatchdog() {
        if (updateHandler != null && reconnectWatchdogRunnable != null) {
            updateHandler.removeCallbacks(reconnectWatchdogRunnable);
        }
        reconnectWatchdogRunnable = null;
        watchdogTicksRemaining = 0;
    }

    private void tryOpenMatchingDevice() {
        // Order: clear a stale session, skip if one is open, secure USB permissions, find a
        // U.are.U device, then open the SDK.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            setStatus(Status.ERROR, "UsbManager no disponible");
            return;
        }

        recoverStaleSessionIfNeeded(usbManager);
        if (sSdkSessionActive) {
            Log.d(LOG_TAG, "Sesión SDK ya activa; ignorando tryOpen");
            return;
        }

        // False means a permission prompt is pending or a device lacks access; the grant broadcast
        // or the watchdog calls this method again.
        if (!prepareUsbForSdk(usbManager)) {
            return;
        }

        HashMap<String, UsbDevice> list = usbManager.getDeviceList();
        if (list.isEmpty()) {
            setStatus(Status.ERROR, "No hay dispositivos USB. Conecte el lector por OTG.");
            return;
        }

        UsbDevice match = null;
        // The matched device is used only for logging; openSdkSession takes the SDK's own first
        // reader.
        for (UsbDevice d : list.values()) {
            if (isUareU(d)) {
                match = d;
                break;
            }
        }

        if (match == null) {
            // The hint lists the VID/PID of every attached device so the user can see what is
            // connected.
            StringBuilder hint = new StringBuilder("Lector U.are.U no detectado. VID/PID vistos: ");
            boolean first = true;
            for (UsbDevice d : list.values()) {
                if (!first) {
                    hint.append(", ");
                }
                hint.append(String.format("0x%04x/0x%04x", d.getVendorId(), d.getProductId()));
                first = false;
            }
            setStatus(Status.ERROR, hint.toString());
            return;
        }

        Log.d(LOG_TAG, "Lector USB: VID=0x" + Integer.toHexString(match.getVendorId())
                + " PID=0x" + Integer.toHexString(match.getProductId()));

        openSdkSession();
    }

    /**
     * Programa otro intento de abrir el SDK tras un fallo.
     */
    private void scheduleOpenSdkRetry(String lastError) {
        // Backoff grows by 350 ms per failure up to 5000 ms: failure 1 waits 350 ms, failure 10
        // waits 3500 ms, failure 15 waits 5000 ms instead of 5250. The 16th failure resets the
        // count and stops with a plain error.
        openSdkAttemptCount++;
        if (openSdkAttemptCount > OPEN_SDK_MAX_ATTEMPTS) {
            openSdkAttemptCount = 0;
            setStatus(Status.ERROR, lastError);
            return;
        }
        long delayMs = Math.min(350L * openSdkAttemptCount, 5000L);
        Log.d(LOG_TAG, "Reintento abrir lector (" + openSdkAttemptCount + "/" + OPEN_SDK_MAX_ATTEMPTS
                + ") en " + delayMs + " ms");
        setStatus(Status.ERROR, lastError + " (reintento " + openSdkAttemptCount + "…)");
        scheduleRetryOpen(delayMs);
    }

    /**
     * Abre el lector con {@code Reader.Open} y lanza el bucle de {@code Capture} en un hilo dedicado.
     */
    private synchronized void openSdkSession() {
        // Rechecks the session flag; only the first reader in the SDK collection is used, opened
        // with exclusive priority.
        if (sSdkSessionActive) {
            Log.d(LOG_TAG, "Sesión SDK ya activa; no se abre de nuevo");
            return;
        }
        try {
            ReaderCollection readers = UareUGlobal.GetReaderCollection(context);
            readers.GetReaders();
            if (readers.size() == 0) {
                scheduleOpenSdkRetry("SDK: ningún lector encontrado (¿permiso USB?)");
                return;
            }

            Reader r = readers.get(0);
            r.Open(Reader.Priority.EXCLUSIVE);
            // Kept as soon as it is open, so that a failure below closes it.
            reader = r;

            Engine e = UareUGlobal.GetEngine();
            Reader.Capabilities cap = r.GetCapabilities();
            // Capture uses the first resolution the reader reports.
            int dpi = cap.resolutions[0];

            // The engine and flags are set only after GetCapabilities succeeds. Any exception
            // closes the reader and schedules a retry instead.
            engine = e;
            // The session is marked before the capture thread starts, so the watchdog and further
            // open attempts skip.
            sSdkSessionActive = true;
            captureRunning = true;
            openSdkAttemptCount = 0;
            stopReconnectWatchdog();

            Log.d(LOG_TAG, "SDK: lector abierto; DPI=" + dpi);
            setStatus(Status.READY_TO_SCAN);

            captureThread = new Thread(() -> captureLoop(dpi), "UareuCapture");
            captureThread.setDaemon(true);
            captureThread.start();

        } catch (UareUException ex) {
            Log.e(LOG_TAG, "openSdkSession", ex);
            cleanupReaderQuietly();
            sSdkSessionActive = false;
            scheduleOpenSdkRetry("SDK: " + ex.getMessage());
        } catch (Exception ex) {
            Log.e(LOG_TAG, "openSdkSession", ex);
            cleanupReaderQuietly();
            sSdkSessionActive = false;
            scheduleOpenSdkRetry("Error SDK: " + ex.getMessage());
        }
    }

    private void captureLoop(int dpi) {
        // Runs on its own thread until captureRunning is cleared or the reader or engine is
        // released.
        while (captureRunning && reader != null && engine != null) {
            Reader.CaptureResult cr;
            try {
                cr = reader.Capture(
                        FingerprintSdkConfig.CAPTURE_FID_FORMAT,
                        FingerprintSdkConfig.CAPTURE_IMAGE_PROCESSING,
                        dpi,
                        -1);
            } catch (Exception e) {
                // An exception while captureRunning is false means shutdown and ends the loop; any
                // other capture exception retries at once.
                if (!captureRunning) {
                    break;
                }
                Log.w(LOG_TAG, "Capture", e);
                continue;
            }

            // Only GOOD captures go on, so the captureQuality and qualityContract values sent
            // below are always GOOD and 85.
            if (cr == null || cr.image == null || cr.quality != Reader.CaptureQuality.GOOD) {
                continue;
            }

            try {
                // Only the first view of the image is converted; a null bitmap skips this capture.
                Fid.Fiv fiv = cr.image.getViews()[0];
                byte[] raw = fiv.getImageData();
                int w = fiv.getWidth();
                int h = fiv.getHeight();

                Bitmap bmp = UareuBitmapUtil.bitmapFromGrayscale(raw, w, h);
                if (bmp == null) {
                    Log.w(LOG_TAG, "Bitmap nulo (datos incompletos)");
                    continue;
                }

                byte[] jpg = compressJpeg(bmp, 92);
                byte[] png = compressPng(bmp);
                byte[] fmd = null;

                // The FMD template is optional; without one the fmd key is left out of the Bundle.
                Fmd template = engine.CreateFmd(cr.image, FingerprintSdkConfig.TEMPLATE_FMD_FORMAT);
                if (template != null) {
                    fmd = template.getData();
                }

                // Each capture sends SUCCESS, then the image Bundle, then READY_TO_SCAN, so update
                // listeners see one success per print.
                status.setStatus(Status.SUCCESS);
                sendUpdate();

                if (imageHandler != null) {
                    // Image Bundle keys: img (JPEG at quality 92), png, optional fmd, fmdFormat,
                    // captureQuality, qualityContract, width and height.
                    Message imgMsg = imageHandler.obtainMessage();
                    Bundle imgData = new Bundle();
                    imgData.putInt("status", status.getStatus());
                    imgData.putByteArray("img", jpg);
                    imgData.putByteArray("png", png);
                    if (fmd != null) {
                        imgData.putByteArray("fmd", fmd);
                    }
                    imgData.putString("fmdFormat", FingerprintSdkConfig.TEMPLATE_FMD_FORMAT.name());
                    imgData.putString("captureQuality", cr.quality != null ? cr.quality.name() : "");
                    imgData.putString("qualityContract", qualitySdkToContractString(cr.quality));
                    imgData.putInt("width", w);
                    imgData.putInt("height", h);
                    imgMsg.setData(imgData);
                    imageHandler.sendMessage(imgMsg);
                }

                status.setStatus(Status.READY_TO_SCAN);
                sendUpdate();

            } catch (Exception e) {
                // Processing errors during shutdown are dropped; otherwise ERROR is sent and the
                // loop waits for the next capture.
                if (captureRunning) {
                    Log.e(LOG_TAG, "Procesamiento de captura", e);
                    setStatus(Status.ERROR, "Error al procesar huella: " + e.getMessage());
                }
            }
        }
        Log.d(LOG_TAG, "Bucle de captura terminado");
    }

    private static byte[] compressJpeg(Bitmap bmp, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream.toByteArray();
    }

    private static byte[] compressPng(Bitmap bmp) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    private static String qualitySdkToContractString(Reader.CaptureQuality q) {
        // A null quality gives 50 and any unlisted name gives 60.
        if (q == null) {
            return "50";
        }
        switch (q.name()) {
            case "GOOD":
                return "85";
            case "FAIR":
                return "65";
            case "POOR":
                return "40";
            default:
                return "60";
        }
    }

    private void cleanupReaderQuietly() {
        // CancelCapture comes before Close, and each exception is swallowed so that both fields
        // are nulled either way.
        if (reader != null) {
            try {
                reader.CancelCapture();
            } catch (Exception ignored) {
            }
            try {
                reader.Close();
            } catch (Exception ignored) {
            }
        }
        reader = null;
        engine = null;
        // Nota: `sSdkSessionActive` no se borra aquí — lo gestiona cada ruta de fallo (openSdkSession / turnOffReaderInternal).
    }

    /**
     * Cierra el lector, libera recursos y anula el registro de los receptores USB.
     */
    public void turnOffReader() {
        // Queued on the executor so shutdown never overlaps an open attempt; sActive is cleared
        // only if no newer instance has replaced this one.
        USB_EXECUTOR.execute(() -> {
            try {
                turnOffReaderInternal();
                if (sActive == this) {
                    sActive = null;
                }
                // Unregisters the shared receiver, so no instance gets USB events until scan()
                // registers it again.
                unregisterReceivers();
            } catch (Throwable t) {
                Log.e(LOG_TAG, "turnOffReader", t);
            }
        });
    }

    private void turnOffReaderInternal() {
        stopReconnectWatchdog();
        // captureRunning is cleared before CancelCapture so that the capture thread's exception
        // path breaks out instead of retrying.
        captureRunning = false;
        if (reader != null) {
            try {
                reader.CancelCapture();
            } catch (Exception e) {
                Log.d(LOG_TAG, "CancelCapture", e);
            }
        }
        if (captureThread != null) {
            try {
                // Waits up to 10 s for the loop to end before closing the reader it uses; after a
                // timeout the reader is closed anyway.
                captureThread.join(10000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            if (captureThread.isAlive()) {
                Log.w(LOG_TAG, "Hilo de captura no terminó en 10s");
            }
            captureThread = null;
        }
        cleanupReaderQuietly();
        // Clearing the flag lets the next attempt open the reader again.
        sSdkSessionActive = false;
        openSdkAttemptCount = 0;
    }

    private void unregisterReceivers() {
        synchronized (RECEIVER_LOCK) {
            // Without a registration or a context nothing happens; an IllegalArgumentException
            // from an already-removed receiver is logged and the flag is still cleared.
            if (!sReceiverRegistered || context == null) {
                return;
            }
            try {
                context.unregisterReceiver(USB_RECEIVER);
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "Receiver ya no registrado");
            }
            sReceiverRegistered = false;
        }
    }

    /** Anula el registro de los receptores USB. */
    public void unregisterDevice() {
        // The reader and capture thread keep running; only USB events stop.
        unregisterReceivers();
    }
}
