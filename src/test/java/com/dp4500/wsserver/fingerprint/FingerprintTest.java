package com.dp4500.wsserver.fingerprint;

import static com.dp4500.wsserver.TestSupport.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dp4500.wsserver.AppHost;
import com.dp4500.wsserver.TestSupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private static final String READER = "/dev/bus/usb/001/002";
    private static final String OTHER = "/dev/bus/usb/001/003";

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private final Fingerprint fingerprint = new Fingerprint();
    /** Each state sent to the update handler, as "code|detail". */
    private final List<String> states = new CopyOnWriteArrayList<>();

    private void scan() {
        Handler updates = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                states.add(msg.getData().getInt("status") + "|" + msg.getData().getString("errorMessage", ""));
            }
        };
        fingerprint.scan(app, new Handler(Looper.getMainLooper()), updates);
    }

    private boolean has(String state) {
        return states.stream().anyMatch(s -> s.startsWith(state));
    }

    /** The permission request the app made for a device, if any. */
    private PendingIntent permissionRequest(UsbDevice device) {
        return PendingIntent.getBroadcast(app, device.getDeviceName().hashCode(), TestSupport.usbPermissionIntent(),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    /** Answers a permission request as the system does when the user taps Allow or Deny. */
    private void answer(UsbDevice device, boolean granted) throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(device, granted);
        permissionRequest(device).send(app, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @After
    public void turnOff() {
        fingerprint.turnOffReader();
        TestSupport.awaitReaderOff();
    }

    @Test
    public void grantedPermissionOpensTheReaderAtOnce() throws Exception {
        UsbDevice reader = AppHost.plugIn(0x05BA, 0x000A, READER, false);
        scan();
        await(2000, () -> permissionRequest(reader) != null);
        answer(reader, true);
        await(1000, () -> has(Status.READY_TO_SCAN + "|"));
        assertFalse(states.toString(), states.stream().anyMatch(s -> s.contains("Permiso USB denegado")));
    }

    @Test
    public void permissionIsAskedReaderFirstOneAtATimeAndDenialNamesTheDevice() throws Exception {
        UsbDevice other = AppHost.plugIn(0x1234, 0x5678, OTHER, false);
        UsbDevice reader = AppHost.plugIn(0x05BA, 0x000A, READER, false);
        scan();
        await(2000, () -> permissionRequest(reader) != null);
        TestSupport.pump(500, () -> false);
        assertNull(permissionRequest(other));

        answer(reader, true);
        await(2000, () -> permissionRequest(other) != null);
        answer(other, false);
        await(2000, () -> has(Status.ERROR + "|Permiso USB denegado para 0x1234/0x5678."));
        assertFalse(has(Status.READY_TO_SCAN + "|"));
    }

    @Test
    public void foreignDeviceIsReportedWithItsIds() {
        AppHost.plugIn(0x1234, 0x5678, OTHER, true);
        scan();
        await(2000, () -> has(Status.ERROR + "|Lector U.are.U no detectado. VID/PID vistos: 0x1234/0x5678"));
    }

    @Test
    public void watchdogOpensAReaderPluggedInWithoutBroadcast() {
        scan();
        await(2000, () -> has(Status.ERROR + "|No hay dispositivos USB. Conecte el lector por OTG."));
        AppHost.plugIn(0x05BA, 0x000A, READER, true);
        TestSupport.pump(3000, () -> false);
        assertFalse(has(Status.READY_TO_SCAN + "|"));
        await(2000, () -> has(Status.READY_TO_SCAN + "|"));
    }
}
