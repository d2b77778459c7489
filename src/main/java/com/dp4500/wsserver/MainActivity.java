/*
 * Starts, stops and watches a local server run by FingerprintService, on a port typed by the user
 * and kept in shared preferences. On launch it starts the service on the default port, unless the
 * service is already running, and then binds to it. Once bound, refreshUiFromService reads status,
 * client count, port, last capture time and preview straight from the service. While the activity
 * is resumed, a broadcast receiver applies pushed status and scan updates. The switch listener
 * drives start and stop, and the port field is disabled whenever the server is shown as on.
 */
package com.dp4500.wsserver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "dp4500_prefs";
    private static final String PREF_PORT = "port";
    /**
     * Same value the service exposes as its default, so every fallback here matches the service's
     * own default.
     */
    private static final int DEFAULT_PORT = FingerprintService.DEFAULT_PORT;

    private SwitchCompat serverToggle;
    private TextInputEditText portInput;
    private TextView tvStatus;
    private TextView tvClients;
    private TextView tvUrl;
    private TextView tvLastScan;
    private ImageView ivLastScan;

    /**
     * Set from the return value of bindService, so it can be true before onServiceConnected fills
     * boundService; readers therefore check both fields.
     */
    private boolean serviceBound = false;
    private FingerprintService boundService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is the in-process LocalBinder that FingerprintService
            // returns.
            FingerprintService.LocalBinder binder = (FingerprintService.LocalBinder) service;
            boundService = binder.getService();
            serviceBound = true;
            // Pulling state on connect corrects the screen even if broadcasts were sent before the
            // receiver was registered.
            refreshUiFromService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both fields makes refreshUiFromService and trySetPreviewBitmap return early
            // instead of touching a dead service.
            serviceBound = false;
            boundService = null;
        }
    };

    /**
     * Registered only between onResume and onPause, so updates sent while paused are missed here;
     * the refresh in onResume covers that gap.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (FingerprintService.ACTION_STATUS.equals(action)) {
                String status = intent.getStringExtra("status");
                int clients = intent.getIntExtra("clients", 0);
                // A missing status extra shows "--", and a missing client count shows 0.
                tvStatus.setText(status == null ? "--" : status);
                tvClients.setText("Clientes conectados: " + clients);
            } else if (FingerprintService.ACTION_SCAN.equals(action)) {
                // A missing time arrives as 0, which showLastCapture treats as no scan yet.
                long captureTimeMs = intent.getLongExtra(FingerprintService.EXTRA_CAPTURE_TIME_MS, 0L);
                showLastCapture(captureTimeMs, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        serverToggle = findViewById(R.id.serverToggle);
        portInput = findViewById(R.id.portInput);
        tvStatus = findViewById(R.id.tvStatus);
        tvClients = findViewById(R.id.tvClients);
        tvUrl = findViewById(R.id.tvUrl);
        tvLastScan = findViewById(R.id.tvLastScan);
        ivLastScan = findViewById(R.id.ivLastScan);

        // Defaults: port saved + server ON by default.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int savedPort = prefs.getInt(PREF_PORT, DEFAULT_PORT);
        portInput.setText(String.valueOf(savedPort));

        serverToggle.setOnCheckedChangeListener(this::onToggleChanged);

        portInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                savePort();
                return true;
            }
            return false;
        });

        requestBatteryOptimizationExemption();

        // Request notification permission on Android 13+.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
        }

        // Auto-start server when app opens (and auto-connect UI if service already running).
        if (isServiceRunning()) {
            serverToggle.setChecked(true);
            bindToService();
        } else {
            // Force ON by default on launch (independent of any saved preference).
            serverToggle.setOnCheckedChangeListener(null);

            // Ensure the app always starts with the default port.
            SharedPreferences.Editor e = prefs.edit();
            // Overwrites any stored port so the field, the preference and the started service all
            // use the default.
            e.putInt(PREF_PORT, DEFAULT_PORT);
            e.apply();
            portInput.setText(String.valueOf(DEFAULT_PORT));

            startFingerprintService(DEFAULT_PORT);
            bindToService();
            // The listener was detached above so that turning the switch on here does not run
            // onToggleChanged and start and bind a second time.
            serverToggle.setChecked(true);

            // Reattached only after the switch is on, so later taps by the user go through
            // onToggleChanged.
            serverToggle.setOnCheckedChangeListener(this::onToggleChanged);

            // Ensure the URL row shows immediately on startup.
            tvUrl.setText(formatServiceUrl(DEFAULT_PORT));
            portInput.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(FingerprintService.ACTION_STATUS);
        filter.addAction(FingerprintService.ACTION_SCAN);
        if (Build.VERSION.SDK_INT >= 33) {
            // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from this app on API 33 and
            // above.
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
        // Rereads state because broadcasts are not received while paused.
        if (serviceBound) {
            refreshUiFromService();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that is swallowed so pausing never fails.
            unregisterReceiver(statusReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
            // Only unbinds; the service was also started, so it keeps running after the activity
            // is destroyed until stopService is called.
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private void onToggleChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            savePort();
            // savePort has already run getPortFromInput, so an invalid entry was reset to
            // DEFAULT_PORT; this read then returns DEFAULT_PORT as well, matching what was saved.
            int port = getPortFromInput();
            // When already running, the typed port is not sent to the service; the URL shows the
            // field's port until refreshUiFromService replaces it with boundService.getPort().
            if (isServiceRunning()) {
                // Already running; just bind to reflect state.
                bindToService();
            } else {
                startFingerprintService(port);
                bindToService();
            }
            tvUrl.setText(formatServiceUrl(port));
            portInput.setEnabled(false);
        } else {
            // A service that is both started and bound stops only when it is stopped and has no
            // bindings left, so both stopService and unbindService are needed.
            stopFingerprintService();
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
                boundService = null;
            }
            tvStatus.setText("Servidor detenido");
            tvClients.setText("Clientes conectados: 0");
            tvUrl.setText("");
            portInput.setEnabled(true);
        }
    }

    private void startFingerprintService(int port) {
        Intent intent = new Intent(this, FingerprintService.class);
        intent.putExtra(FingerprintService.EXTRA_PORT, port);
        // ContextCompat uses startForegroundService from API 26 and plain startService below it.
        ContextCompat.startForegroundService(this, intent);
    }

    private void stopFingerprintService() {
        stopService(new Intent(this, FingerprintService.class));
    }

    private void bindToService() {
        Intent intent = new Intent(this, FingerprintService.class);
        // BIND_AUTO_CREATE creates the service if it is not running yet. A binding counts from
        // here, so switching off before onServiceConnected still unbinds it.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Since API 26 this list holds only the caller's own services, which is enough because
        // only this app's service class is matched.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FingerprintService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void refreshUiFromService() {
        // Does nothing until onServiceConnected has delivered the service.
        if (!serviceBound || boundService == null) return;
        tvStatus.setText(boundService.getLastStatus());
        tvClients.setText("Clientes conectados: " + boundService.getConnectedClients());
        tvUrl.setText(formatServiceUrl(boundService.getPort()));
        portInput.setEnabled(false);
        serverToggle.setChecked(true);
        showLastCapture(boundService.getLastCaptureTimeMs(), true);
    }

    private String formatServiceUrl(int port) {
        String ip = guessLanIpv4();
        // Falls back to loopback when no non-loopback IPv4 address is found, so the URL shown then
        // only works from the device itself.
        if (ip == null) ip = "127.0.0.1";
        return "http://" + ip + ":" + port + " · ws://" + ip + ":" + port + "/ws?userId=…";
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, which is not
     * tied to any particular network type; any exception, including a null interface list, yields
     * null.
     */
    private static String guessLanIpv4() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    if (addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void showLastCapture(long captureTimeMs, boolean showPreview) {
        // Zero or negative means no scan yet, so the label is reset and the image cleared.
        if (captureTimeMs <= 0L) {
            tvLastScan.setText("Sin escaneos aún");
            ivLastScan.setImageDrawable(null);
            return;
        }
        // Formatted in the device's default locale and time zone.
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(captureTimeMs));
        tvLastScan.setText("Última captura: " + ts);
        // Both callers in this class pass true, so the preview path always runs.
        if (!showPreview) return;

        if (trySetPreviewBitmap()) return;

        // Si la vista previa aún no está lista, reintentar tras 200 ms.
        new Handler(Looper.getMainLooper()).postDelayed(this::trySetPreviewBitmap, 200);
    }

    private void savePort() {
        int port = getPortFromInput();
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_PORT, port);
        editor.apply();
    }

    /**
     * Accepts 1024 to 65535. For example "80" is out of range and "abc" fails to parse; either
     * case shows a toast, writes DEFAULT_PORT into the field and returns it.
     */
    private int getPortFromInput() {
        try {
            String value = portInput.getText() == null ? "" : portInput.getText().toString().trim();
            int port = Integer.parseInt(value);
            if (port < 1024 || port > 65535) {
                throw new NumberFormatException("out of range");
            }
            return port;
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Puerto inválido, usando " + DEFAULT_PORT, Toast.LENGTH_SHORT).show();
            portInput.setText(String.valueOf(DEFAULT_PORT));
            return DEFAULT_PORT;
        }
    }

    private void requestBatteryOptimizationExemption() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        String pkg = getPackageName();
        // Apps that are already exempt see no prompt; otherwise the system dialog opens on every
        // onCreate.
        if (pm.isIgnoringBatteryOptimizations(pkg)) return;

        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + pkg));
        startActivity(intent);
    }

    private boolean trySetPreviewBitmap() {
        // Returns true only when a non-empty PNG decodes to a bitmap; an unbound state leaves the
        // current image, while every other failure clears it.
        if (!serviceBound || boundService == null) return false;
        byte[] png = boundService.getLastCapturePreviewPng();
        if (png == null || png.length == 0) {
            ivLastScan.setImageDrawable(null);
            return false;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (bitmap != null) {
            ivLastScan.setImageBitmap(bitmap);
            return true;
        }
        ivLastScan.setImageDrawable(null);
        return false;
    }
}
