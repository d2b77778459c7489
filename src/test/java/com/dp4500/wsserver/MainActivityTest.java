package com.dp4500.wsserver;

import static com.dp4500.wsserver.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private AppHost.App app;

    @After
    public void tearDown() {
        app.service.destroy();
        TestSupport.awaitReaderOff();
    }

    private String text(int id) {
        return ((TextView) app.activity.get().findViewById(id)).getText().toString();
    }

    private int savedPort() {
        return application.getSharedPreferences("dp4500_prefs", Context.MODE_PRIVATE).getInt("port", -1);
    }

    @Test
    public void opensWithServerOnPort8082() {
        application.getSharedPreferences("dp4500_prefs", Context.MODE_PRIVATE).edit().putInt("port", 9999).commit();
        app = AppHost.launch();
        MainActivity activity = app.activity.get();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.serverToggle)).isChecked());
        assertEquals("8082", text(R.id.portInput));
        assertEquals(8082, savedPort());
        assertEquals(8082, app.service.get().getPort());
        assertTrue(text(R.id.tvUrl), text(R.id.tvUrl).matches("http://[0-9.]+:8082 · ws://[0-9.]+:8082/ws\\?userId=…"));
        assertEquals("Clientes conectados: 0", text(R.id.tvClients));
        assertEquals(app.service.get().getLastStatus(), text(R.id.tvStatus));
        assertEquals("Sin escaneos aún", text(R.id.tvLastScan));

        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        shadowOf(application).getNextStartedActivity();
        Intent battery = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.dp4500.wsserver", battery.getDataString());
    }

    @Test
    public void switchStopsAndStartsTheServerOnTheTypedPort() throws Exception {
        app = AppHost.launch();
        SwitchCompat toggle = app.activity.get().findViewById(R.id.serverToggle);
        TextView portInput = app.activity.get().findViewById(R.id.portInput);

        toggle.setChecked(false);
        assertEquals(FingerprintService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
        assertEquals("Servidor detenido", text(R.id.tvStatus));
        assertEquals("Clientes conectados: 0", text(R.id.tvClients));
        assertEquals("", text(R.id.tvUrl));
        assertTrue(portInput.isEnabled());
        app.service.destroy();
        TestSupport.awaitReaderOff();

        int port = TestSupport.freePort();
        portInput.setText(String.valueOf(port));
        app.service = AppHost.createService();
        toggle.setChecked(true);
        AppHost.deliverStart(app.service);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(port, app.service.get().getPort());
        assertEquals(port, savedPort());
        assertTrue(text(R.id.tvUrl).contains(":" + port + "/ws?userId="));
        assertFalse(portInput.isEnabled());
        assertEquals(200, TestSupport.http("POST", port, "/connect", "").statusCode());
    }

    @Test
    public void invalidPortFallsBackTo8082() {
        app = AppHost.launch();
        SwitchCompat toggle = app.activity.get().findViewById(R.id.serverToggle);
        TextView portInput = app.activity.get().findViewById(R.id.portInput);
        toggle.setChecked(false);

        portInput.setText("1023");
        toggle.setChecked(true);
        assertEquals("Puerto inválido, usando 8082", ShadowToast.getTextOfLatestToast());
        assertEquals("8082", text(R.id.portInput));
        assertEquals(8082, shadowOf(application).getNextStartedService().getIntExtra("port", -1));

        toggle.setChecked(false);
        portInput.setText("65535");
        portInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(65535, savedPort());
        portInput.setText("port");
        portInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(8082, savedPort());
        assertEquals("8082", text(R.id.portInput));
    }

    @Test
    public void screenFollowsStatusAndShowsTheCapture() throws Exception {
        AppHost.plugIn(0x05BA, 0x000A, "/dev/bus/usb/001/002", true);
        app = AppHost.launch();
        application.sendBroadcast(new Intent(FingerprintService.ACTION_STATUS).setPackage(application.getPackageName())
                .putExtra("status", "Estado X").putExtra("clients", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Estado X", text(R.id.tvStatus));
        assertEquals("Clientes conectados: 3", text(R.id.tvClients));

        await(5000, () -> "Listo para escanear".equals(app.service.get().getLastStatus()));
        TestSupport.dropScan(200, 240);
        await(30000, () -> text(R.id.tvLastScan).startsWith("Última captura: "));
        assertTrue(text(R.id.tvLastScan).matches("Última captura: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertNotNull(((ImageView) app.activity.get().findViewById(R.id.ivLastScan)).getDrawable());
    }
}
