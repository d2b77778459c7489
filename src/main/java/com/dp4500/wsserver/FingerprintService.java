/*
 * Runs as a foreground service that keeps a local HTTP and WebSocket server and a fingerprint
 * reader alive under a partial wake lock. onStartCommand reads the port, shows the ongoing
 * notification, renews the wake lock, replaces the server and starts the reader once. The reader
 * is given two main-looper handlers: printHandler turns a successful capture into a fingerprint
 * JSON message, and updateHandler turns status changes into status messages. Both pass their JSON
 * to broadcastWsAsync, which logs a redacted copy and queues delivery on a single-thread executor
 * to the current user's sockets. In-app broadcasts and the notification keep the UI informed, and
 * a local binder lets activities read the latest status, client count and preview image.
 */
package com.dp4500.wsserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dp4500.wsserver.fingerprint.Fingerprint;
import com.dp4500.wsserver.fingerprint.Status;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FingerprintService extends Service {

    private static final String LOG_TAG = "FingerprintService";
    /**
     * Logcat tag for the WS JSON, without the fingerprint image and template (filter:
     * {@code adb logcat -s FitoPrintWS}).
     */
    private static final String WS_LOG = "FitoPrintWS";
    /**
     * Maximum characters per logcat line when logFullWebSocketJsonToLogcat splits a message.
     */
    private static final int LOGCAT_JSON_CHUNK = 3000;
    private static final String CHANNEL_ID = "dp4500_server_channel";
    /**
     * Shared by startForeground and updateNotification, so each update replaces the foreground
     * notification instead of adding a new one.
     */
    private static final int NOTIF_ID = 1001;

    // Intent extra keys
    public static final String EXTRA_PORT = "port";

    /** Puerto por defecto del servidor local (HTTP + WS en el mismo listener). */
    public static final int DEFAULT_PORT = 8082;

    // Broadcast actions sent within the app
    public static final String ACTION_SCAN = "com.dp4500.wsserver.SCAN";
    /**
     * Carries a "status" string extra and a "clients" int extra, both from broadcastLocalStatus
     * and from broadcastError.
     */
    public static final String ACTION_STATUS = "com.dp4500.wsserver.STATUS";
    /** {@link #ACTION_SCAN}: epoch ms of last successful capture. */
    public static final String EXTRA_CAPTURE_TIME_MS = "captureTimeMs";

    // State
    private ProtocolState protocolState;
    /**
     * Replaced on every start command. The handlers and broadcastWsAsync check it for null before
     * use.
     */
    private Dp4500WebSocketServer wsServer;
    private Fingerprint fingerprint;
    private PowerManager.WakeLock wakeLock;
    private final IBinder binder = new LocalBinder();

    private int port = DEFAULT_PORT;
    /**
     * Written by the server's client listener on the thread that opened or closed a socket, and
     * read by getters and local broadcasts.
     */
    private int connectedClients = 0;
    /**
     * Shown to the UI through getLastStatus and the ACTION_STATUS broadcast. Both handlers
     * overwrite it.
     */
    private String lastStatus = "Inicializando…";
    /** {@code System.currentTimeMillis()} of last successful fingerprint scan, or 0. */
    private long lastCaptureTimeMs = 0L;
    /** Bytes PNG de la última captura, para previsualizar en la UI. */
    private byte[] lastCapturePngBytes;
    /**
     * Guards lastCapturePngBytes between writes from the main-thread handler and reads by bound
     * clients on any thread.
     */
    private final Object previewLock = new Object();

    /** Cola de difusión WS (un hilo). */
    private ExecutorService wsBroadcastExecutor;

    /**
     * Lets an in-process client bind and call the public getters on this same instance.
     */
    public class LocalBinder extends Binder {
        public FingerprintService getService() { return FingerprintService.this; }
    }

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onCreate() {
        super.onCreate();
        protocolState = new ProtocolState();
        // A single worker keeps WebSocket messages in the order they were queued. The daemon flag
        // keeps the thread from holding the process open.
        wsBroadcastExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "WsBroadcast");
            t.setDaemon(true);
            return t;
        });
        // The channel must exist before onStartCommand calls startForeground with CHANNEL_ID.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A null intent leaves port unchanged, which on a fresh instance is DEFAULT_PORT.
            port = intent.getIntExtra(EXTRA_PORT, DEFAULT_PORT);
        }

        // Called before the slower setup so the service enters the foreground state first.
        startForeground(NOTIF_ID, buildNotification("Iniciando servidor en :" + port));

        // A repeated start replaces the wake lock and the server, on the port it names, and keeps
        // the reader that is running.
        releaseWakeLock();
        acquireWakeLock();
        stopWebSocketServer();
        startWebSocketServer();
        // The reader is created once per service instance. Later start commands reuse it, and only
        // onDestroy turns it off.
        if (fingerprint == null) {
            startFingerprint();
        }

        // START_STICKY: Android recreates the service if killed by the OS
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The server stops before the reader. Executor shutdown still runs tasks already queued,
        // but accepts no new ones.
        stopWebSocketServer();
        stopFingerprint();
        if (wsBroadcastExecutor != null) {
            wsBroadcastExecutor.shutdown();
            wsBroadcastExecutor = null;
        }
        releaseWakeLock();
        super.onDestroy();
        Log.d(LOG_TAG, "Service destroyed");
    }

    // ─── WebSocket server ───────────────────────────────────────────────────────

    private void startWebSocketServer() {
        // Reuses the service-wide protocolState, so the user id survives a server restart.
        wsServer = new Dp4500WebSocketServer(port, protocolState);
        // The callback refreshes the notification and the local status broadcast with the new
        // client count.
        wsServer.setClientChangeListener(count -> {
            connectedClients = count;
            updateNotification("Servidor activo en :" + port + " | Clientes: " + count);
            broadcastLocalStatus();
        });
        try {
            // NanoHTTPD's start argument is the socket read timeout in milliseconds.
            // Integer.MAX_VALUE keeps idle WebSocket connections from timing out.
            wsServer.start(Integer.MAX_VALUE);
            Log.d(LOG_TAG, "WebSocket server started on port " + port);
        } catch (IOException e) {
            // Failure is logged and shown in the notification; the service itself keeps running.
            Log.e(LOG_TAG, "Failed to start WebSocket server: " + e.getMessage());
            updateNotification("Error: No se pudo iniciar el servidor en :" + port);
        }
    }

    private void stopWebSocketServer() {
        if (wsServer != null) {
            wsServer.stop();
            wsServer = null;
        }
    }

    // ─── Fingerprint ──────────────────────────────────────────────────────────

    private final Handler printHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages from the reader carry their results in the Bundle. Any status other than
            // SUCCESS is treated as a scan error.
            if (msg.getData().getInt("status") == Status.SUCCESS) {
                byte[] imgJpeg = msg.getData().getByteArray("img");
                byte[] imgPng = msg.getData().getByteArray("png");
                byte[] fmdTmpl = msg.getData().getByteArray("fmd");
                // Defaults apply when the reader omits a key. Quality falls back to "85", and
                // width and height fall back to 0.
                String qualityContract = msg.getData().getString("qualityContract", "85");
                int width = msg.getData().getInt("width", 0);
                int height = msg.getData().getInt("height", 0);
                // An empty JPEG discards the whole capture: no timestamp, preview, WebSocket
                // message or UI broadcast.
                if (imgJpeg == null || imgJpeg.length == 0) {
                    Log.w(LOG_TAG, "Éxito reportado pero JPEG vacío; se ignora");
                    return;
                }
                long nowMs = System.currentTimeMillis();
                // The capture time is recorded even if no PNG arrives, though the preview and the
                // WebSocket message both need one.
                lastCaptureTimeMs = nowMs;
                if (imgPng != null && imgPng.length > 0) {
                    synchronized (previewLock) {
                        // Stores a private copy so the preview never aliases the Bundle's array.
                        lastCapturePngBytes = Arrays.copyOf(imgPng, imgPng.length);
                    }
                }

                if (wsServer != null && imgPng != null && imgPng.length > 0) {
                    try {
                        // The message's userId comes from getOrCreateUserId, or is "" when
                        // protocolState is null.
                        String userId = protocolState != null ? protocolState.getOrCreateUserId() : "";
                        String dataStr = Base64.encodeToString(imgPng, Base64.NO_WRAP);
                        // An absent or empty template is sent as "" rather than omitted.
                        String templateStr = (fmdTmpl != null && fmdTmpl.length > 0)
                                ? Base64.encodeToString(fmdTmpl, Base64.NO_WRAP)
                                : "";
                        int qualityDelivered = qualityContractToInt(qualityContract);

                        JSONObject json = new JSONObject();
                        json.put("type", "fingerprint");
                        json.put("data", dataStr);
                        json.put("template", templateStr);
                        json.put("format", "png");
                        json.put("width", width);
                        json.put("height", height);
                        json.put("quality", qualityDelivered);
                        // ISO-8601 in UTC. Example: 1500 ms gives "1970-01-01T00:00:01.500Z".
                        json.put("timestamp", isoUtcMillis(nowMs));
                        json.put("userId", userId);
                        // Android's JSONObject escapes "/" as "\/". Base64 output contains
                        // slashes, so this restores plain "/" in the data and template strings.
                        String jsonString = json.toString().replace("\\/", "/");
                        broadcastWsAsync(jsonString);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "JSON fingerprint broadcast", e);
                    }
                }

                // Indicador ligero hacia la UI (solo timestamp + señal de éxito).
                Intent scanIntent = new Intent(ACTION_SCAN);
                // The package restriction keeps the broadcast inside this app.
                scanIntent.setPackage(FingerprintService.this.getPackageName());
                scanIntent.putExtra(EXTRA_CAPTURE_TIME_MS, nowMs);
                FingerprintService.this.sendBroadcast(scanIntent);
                lastStatus = "Huella capturada";
                // The notification shows local wall-clock time, while the WebSocket timestamp is
                // UTC.
                String timeStr = new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                        .format(new Date(nowMs));
                updateNotification("Servidor :" + port + " | Último escaneo: " + timeStr);
            } else {
                // When the reader gives no errorMessage, "Unknown error" is used before
                // broadcastError.
                String error = msg.getData().getString("errorMessage", "Unknown error");
                Log.e(LOG_TAG, "Scan error: " + error);
                broadcastError(error);
            }
        }
    };

    private final Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The error text is appended to lastStatus only for ERROR and DEVICE_DISCONNECTED, and
            // only when it is non-empty.
            int status = msg.getData().getInt("status");
            String errorMsg = msg.getData().getString("errorMessage", "");
            String statusKey = Status.toKey(status);
            String statusMsg = Status.toMessage(status);

            if ((status == Status.ERROR || status == Status.DEVICE_DISCONNECTED) && errorMsg != null && !errorMsg.isEmpty()) {
                lastStatus = statusMsg + ": " + errorMsg;
            } else {
                lastStatus = statusMsg;
            }

            // READY_TO_SCAN and SUCCESS are not sent over WebSocket, but they still update
            // lastStatus and the local broadcast. For ERROR, the error text replaces the status
            // message when present. For DEVICE_DISCONNECTED, it is used only when non-empty.
            if (wsServer != null && status != Status.READY_TO_SCAN && status != Status.SUCCESS) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", "status");
                    if (status == Status.ERROR) {
                        json.put("message",
                                (errorMsg != null && !errorMsg.isEmpty()) ? errorMsg : statusMsg);
                    } else if (status == Status.DEVICE_DISCONNECTED && errorMsg != null && !errorMsg.isEmpty()) {
                        json.put("message", errorMsg);
                    } else {
                        json.put("message", statusMsg);
                    }
                    json.put("statusKey", statusKey);
                    json.put("timestamp", System.currentTimeMillis());
                    broadcastWsAsync(json.toString());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "status JSON", e);
                }
            }

            broadcastLocalStatus();
        }
    };

    /**
     * Example: " 90 " gives 90. Null, empty or non-numeric input such as "abc" gives 85.
     */
    private static int qualityContractToInt(String q) {
        try {
            if (q != null && !q.isEmpty()) {
                return Integer.parseInt(q.trim());
            }
        } catch (NumberFormatException ignored) {
        }
        return 85;
    }

    private static void logFullWebSocketJsonToLogcat(String json) {
        if (json == null) {
            Log.w(WS_LOG, "WS_JSON null");
            return;
        }
        // The image and the template are biometric data and stay out of the log.
        json = json.replaceAll("\"(data|template)\":\"[^\"]*\"", "\"$1\":\"…\"");
        int total = json.length();
        // Ceiling division. Example: 7000 chars gives 3 parts, covering 0–3000, 3000–6000 and
        // 6000–7000. An empty string gives 0 parts, so only the BEGIN and END lines appear.
        int parts = (total + LOGCAT_JSON_CHUNK - 1) / LOGCAT_JSON_CHUNK;
        Log.i(WS_LOG, "WS_JSON_BEGIN chars=" + total + " parts=" + parts);
        for (int i = 0; i < parts; i++) {
            int start = i * LOGCAT_JSON_CHUNK;
            int end = Math.min(start + LOGCAT_JSON_CHUNK, total);
            Log.i(WS_LOG, "WS_JSON[" + (i + 1) + "/" + parts + "]" + json.substring(start, end));
        }
        Log.i(WS_LOG, "WS_JSON_END");
    }

    private static String isoUtcMillis(long epochMs) {
        return Instant.ofEpochMilli(epochMs).toString();
    }

    private void broadcastWsAsync(String jsonString) {
        // Logging happens even when no server is running, so dropped messages still appear in
        // logcat.
        logFullWebSocketJsonToLogcat(jsonString);
        // Copies the field into a local so the queued task keeps the server that existed at
        // enqueue time even if a restart replaces wsServer.
        Dp4500WebSocketServer server = wsServer;
        if (server == null || wsBroadcastExecutor == null) {
            return;
        }
        wsBroadcastExecutor.execute(() -> {
            try {
                server.broadcastToMatchingUser(jsonString);
            } catch (Exception e) {
                Log.e(LOG_TAG, "WS broadcast", e);
            }
        });
    }

    private void startFingerprint() {
        fingerprint = new Fingerprint();
        // Passes both main-looper handlers, so results are handled on the main thread.
        fingerprint.scan(this, printHandler, updateHandler);
    }

    private void stopFingerprint() {
        if (fingerprint != null) {
            // turnOffReader runs before the reference is cleared, so a later startFingerprint
            // creates a fresh reader.
            fingerprint.turnOffReader();
            fingerprint = null;
        }
    }

    // ─── WakeLock ─────────────────────────────────────────────────────────────

    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. acquire without a timeout
        // holds it until releaseWakeLock.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dp4500:FingerprintService");
        wakeLock.acquire();
        Log.d(LOG_TAG, "WakeLock acquired");
    }

    private void releaseWakeLock() {
        // Only a held lock is released, which makes the call a no-op on first start and after a
        // prior release.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            Log.d(LOG_TAG, "WakeLock released");
        }
    }

    // ─── Notification ─────────────────────────────────────────────────────────

    private void createNotificationChannel() {
        // IMPORTANCE_LOW posts the ongoing notification without sound.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "FitoPrint servidor",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Servicio HTTP local (8082) y huella por WebSocket");
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private Notification buildNotification(String text) {
        Intent openApp = new Intent(this, MainActivity.class);
        // SINGLE_TOP brings back an existing MainActivity at the top instead of stacking a new
        // one. FLAG_IMMUTABLE keeps the PendingIntent from being altered by its receiver.
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, openApp, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("FitoPrint")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_menu_upload)
                .setContentIntent(pi)
                .setOngoing(true)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    /**
     * Reposting under NOTIF_ID updates the foreground notification in place.
     */
    private void updateNotification(String text) {
        Notification notif = buildNotification(text);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(NOTIF_ID, notif);
    }

    // ─── Broadcasts ───────────────────────────────────────────────────────────

    private void broadcastLocalStatus() {
        // Sends the current lastStatus and client count, restricted to this app's package.
        Intent intent = new Intent(ACTION_STATUS);
        intent.setPackage(getPackageName());
        intent.putExtra("status", lastStatus);
        intent.putExtra("clients", connectedClients);
        sendBroadcast(intent);
    }

    /**
     * Sends a status message without statusKey over WebSocket, then an in-app status prefixed with
     * "Error: ". The in-app broadcast is sent even when no server exists.
     */
    private void broadcastError(String error) {
        if (wsServer != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("type",      "status");
                json.put("message",   "Error: " + (error != null ? error : ""));
                json.put("timestamp", System.currentTimeMillis());
                broadcastWsAsync(json.toString());
            } catch (Exception e) {
                Log.e(LOG_TAG, "broadcastError", e);
            }
        }
        Intent intent = new Intent(ACTION_STATUS);
        intent.setPackage(getPackageName());
        intent.putExtra("status", "Error: " + error);
        intent.putExtra("clients", connectedClients);
        sendBroadcast(intent);
    }

    // ─── Public getters ───────────────────────────────────────────────────────

    public int getConnectedClients()          { return connectedClients; }
    public String getLastStatus()             { return lastStatus; }
    public long getLastCaptureTimeMs()        { return lastCaptureTimeMs; }

    /** Copia defensiva del último PNG capturado, o {@code null} si no hubo captura. */
    public byte[] getLastCapturePreviewPng() {
        // Returns a copy under the lock so callers never hold or change the stored array.
        synchronized (previewLock) {
            return lastCapturePngBytes == null
                    ? null
                    : Arrays.copyOf(lastCapturePngBytes, lastCapturePngBytes.length);
        }
    }
    public int getPort()                      { return port; }
}
