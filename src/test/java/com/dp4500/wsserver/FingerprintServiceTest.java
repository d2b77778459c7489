package com.dp4500.wsserver;

import static com.dp4500.wsserver.TestSupport.await;
import static com.dp4500.wsserver.TestSupport.http;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.PowerManager;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class FingerprintServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private int port;
    private ServiceController<FingerprintService> service;

    private void start(int onPort) {
        port = onPort;
        Intent start = new Intent(app, FingerprintService.class).putExtra(FingerprintService.EXTRA_PORT, port);
        service = Robolectric.buildService(FingerprintService.class, start).create().startCommand(0, 1);
    }

    @After
    public void stop() {
        service.destroy();
        TestSupport.awaitReaderOff();
    }

    private String notificationText() {
        Notification n = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1001);
        assertEquals("FitoPrint", n.extras.getString(Notification.EXTRA_TITLE));
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String userId() throws Exception {
        return new JSONObject(http("POST", port, "/connect", "").body()).getString("userId");
    }

    private TestSupport.Ws socket(String userId) {
        TestSupport.Ws ws = (TestSupport.Ws) TestSupport.Ws.open(port, "/ws?userId=" + userId);
        await(5000, () -> ws.find("\"connected\"") != null);
        return ws;
    }

    @Test
    public void foregroundNotificationWakeLockRestartsAndShutdown() throws Exception {
        start(TestSupport.freePort());
        assertEquals("Iniciando servidor en :" + port, foregroundText());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        service.startCommand(0, 2);
        assertEquals(200, http("POST", port, "/connect", "").statusCode());

        service.destroy();
        TestSupport.awaitReaderOff();
        assertFalse(wakeLock.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        try (ServerSocket free = new ServerSocket(port)) {
            assertEquals(port, free.getLocalPort());
        }

        // Recreated after the system killed it, a sticky service gets a null intent.
        service = Robolectric.buildService(FingerprintService.class).create();
        service.get().onStartCommand(null, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Iniciando servidor en :" + FingerprintService.DEFAULT_PORT, foregroundText());
    }

    private String foregroundText() {
        return shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void startErrorShowsInNotification() throws Exception {
        try (ServerSocket busy = new ServerSocket(0)) {
            start(busy.getLocalPort());
            assertEquals("Error: No se pudo iniciar el servidor en :" + port, notificationText());
        }
    }

    @Test
    public void connectAndClaimOwnership() throws Exception {
        start(TestSupport.freePort());
        HttpResponse<String> early = http("POST", port, "/claim-ownership", "{\"userId\":\"x\"}");
        assertEquals(403, early.statusCode());
        String id = userId();
        assertEquals(id, userId());

        HttpResponse<String> wrong = http("POST", port, "/claim-ownership", "{\"userId\":\"" + id + "x\"}");
        assertEquals(403, wrong.statusCode());
        JSONObject error = new JSONObject(wrong.body());
        assertEquals("forbidden", error.getString("error"));
        assertEquals("Invalid userId", error.getString("message"));
        HttpResponse<String> ok = http("POST", port, "/claim-ownership", "{\"userId\":\"" + id + "\"}");
        assertEquals(200, ok.statusCode());
        assertTrue(new JSONObject(ok.body()).getBoolean("ok"));
    }

    @Test
    public void corsPreflightAndNotFound() throws Exception {
        start(TestSupport.freePort());
        HttpResponse<String> preflight = http("OPTIONS", port, "/anything", null);
        assertEquals(204, preflight.statusCode());
        HttpResponse<String> notFound = http("GET", port, "/connect", null);
        assertEquals(404, notFound.statusCode());
        JSONObject error = new JSONObject(notFound.body());
        assertEquals("not_found", error.getString("error"));
        assertEquals("/connect", error.getString("message"));
        for (HttpResponse<String> r : Arrays.asList(preflight, notFound, http("POST", port, "/connect", ""))) {
            assertEquals("*", r.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
            assertEquals("GET, POST, OPTIONS", r.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
            assertEquals("Content-Type, Authorization",
                    r.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
            assertEquals("3600", r.headers().firstValue("Access-Control-Max-Age").orElse(null));
        }
    }

    @Test
    public void webSocketHandshakeAndClientCount() throws Exception {
        start(TestSupport.freePort());
        assertEquals(403, TestSupport.Ws.open(port, "/ws?userId=x"));
        String id = userId();
        assertEquals(404, TestSupport.Ws.open(port, "/other?userId=" + id));
        assertEquals(400, TestSupport.Ws.open(port, "/ws"));
        assertEquals(403, TestSupport.Ws.open(port, "/ws?userId=" + id + "x"));

        TestSupport.Ws ws = socket(id);
        JSONObject hello = new JSONObject(ws.find("\"connected\""));
        assertEquals("status", hello.getString("type"));
        assertTrue(hello.getLong("timestamp") > 0);
        await(2000, () -> service.get().getConnectedClients() == 1);
        assertEquals("Servidor activo en :" + port + " | Clientes: 1", notificationText());
        Intent status = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> FingerprintService.ACTION_STATUS.equals(i.getAction()))
                .reduce((a, b) -> b).get();
        assertEquals(1, status.getIntExtra("clients", -1));

        ws.socket.sendClose(1000, "bye").join();
        await(5000, () -> service.get().getConnectedClients() == 0);
        assertEquals("Servidor activo en :" + port + " | Clientes: 0", notificationText());
    }

    @Test
    public void captureReachesSocketAsFingerprintMessage() throws Exception {
        AppHost.plugIn(0x05BA, 0x000A, "/dev/bus/usb/001/002", true);
        start(TestSupport.freePort());
        String id = userId();
        TestSupport.Ws ws = socket(id);
        await(5000, () -> "Listo para escanear".equals(service.get().getLastStatus()));

        byte[] pixels = TestSupport.dropScan(200, 240);
        await(30000, () -> ws.find("\"fingerprint\"") != null);
        JSONObject m = new JSONObject(ws.find("\"fingerprint\""));
        assertEquals("png", m.getString("format"));
        assertEquals(200, m.getInt("width"));
        assertEquals(240, m.getInt("height"));
        assertEquals(85, m.getInt("quality"));
        assertEquals(id, m.getString("userId"));
        Instant.parse(m.getString("timestamp"));
        byte[] data = Base64.getDecoder().decode(m.getString("data"));
        Bitmap png = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(200, png.getWidth());
        assertEquals(pixels[5 * 200 + 7] & 0xff, png.getPixel(7, 5) & 0xff);
        byte[] template = Base64.getDecoder().decode(m.getString("template"));
        assertArrayEquals("FMR\0 20\0".getBytes(), Arrays.copyOf(template, 8));
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg.contains(m.getString("data").substring(0, 40)));
            assertFalse(log.msg.contains(m.getString("template").substring(0, 40)));
        }
        assertTrue(notificationText().startsWith("Servidor :" + port + " | Último escaneo: "));
    }

    @Test
    public void readerStatesReachSocketsButReadyAndSuccess() throws Exception {
        start(TestSupport.freePort());
        TestSupport.Ws ws = socket(userId());
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice reader = AppHost.plugIn(0x05BA, 0x000A, "/dev/bus/usb/001/002", true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        await(5000, () -> "Listo para escanear".equals(service.get().getLastStatus()));

        shadowOf(usb).removeUsbDevice(reader);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        await(5000, () -> ws.find("No hay dispositivos USB") != null);
        JSONObject detached = new JSONObject(ws.find("device_disconnected"));
        assertEquals("Lector desconectado — reconecte por OTG", detached.getString("message"));
        JSONObject noDevices = new JSONObject(ws.find("No hay dispositivos USB"));
        assertEquals("error", noDevices.getString("statusKey"));
        assertEquals("No hay dispositivos USB. Conecte el lector por OTG.", noDevices.getString("message"));
        assertNull(ws.find("ready_to_scan"));

        // Plugged in again, the reader opens through the retries without another attach.
        shadowOf(usb).addOrUpdateUsbDevice(reader, true);
        await(5000, () -> "Listo para escanear".equals(service.get().getLastStatus()));
    }
}
