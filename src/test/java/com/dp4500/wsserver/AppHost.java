package com.dp4500.wsserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's host: does what Android and the user do. Run it with the README's start command; the
 * plain test run leaves it out. It runs until the process is stopped, or for -Dapp.seconds=N.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** The screen and the service it started. */
    static final class App {
        ActivityController<MainActivity> activity;
        ServiceController<FingerprintService> service;
    }

    /** Opens MainActivity and creates FingerprintService, which the activity starts and binds. */
    static App launch() {
        App launched = new App();
        launched.service = createService();
        // As on Android, the start the activity asks for reaches the service before its binding.
        launched.activity = Robolectric.buildActivity(MainActivity.class).create();
        deliverStart(launched.service);
        launched.activity.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return launched;
    }

    /** Creates FingerprintService, with its binder ready for the activity's bindService. */
    static ServiceController<FingerprintService> createService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<FingerprintService> service = Robolectric.buildService(FingerprintService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FingerprintService.class), service.get().onBind(null));
        return service;
    }

    /** Hands the service the start intent that the activity sent. */
    static void deliverStart(ServiceController<FingerprintService> service) {
        Application app = RuntimeEnvironment.getApplication();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Robolectric lists the intents of bindService, which come after the start, with it.
        shadowOf(app).clearStartedServices();
    }

    /** Plugs a USB device in, as the system lists it; the reader is vendor 0x05BA. */
    public static UsbDevice plugIn(int vendorId, int productId, String name, boolean permitted) {
        String serialNumber = "SN-" + name.hashCode();
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serialNumber;
            }
        };
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Vendor", "Product",
                "1.0", new UsbConfiguration[0], serialNumber, false, false, false, false, false)
                .build(serial);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        launch();
        UsbDevice reader = plugIn(0x05BA, 0x000A, "/dev/bus/usb/001/002", true);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        long seconds = Long.getLong("app.seconds", Long.MAX_VALUE / 2000);
        long start = System.nanoTime();
        long advancedMs = 0;
        while (advancedMs < seconds * 1000) {
            long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            shadowOf(Looper.getMainLooper()).idleFor(elapsedMs - advancedMs, TimeUnit.MILLISECONDS);
            advancedMs = elapsedMs;
            Thread.sleep(10);
        }
    }
}
