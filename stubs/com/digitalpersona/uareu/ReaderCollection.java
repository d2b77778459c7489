// Stand-in for the U.are.U reader SDK (com.digitalpersona.uareu), which no registry serves.
package com.digitalpersona.uareu;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** The readers that are plugged in: USB devices of the reader's vendor that the app may use. */
public class ReaderCollection {

    static final int VENDOR_ID = 0x05BA;

    private final Context context;
    private final List<Reader> readers = new ArrayList<>();

    ReaderCollection(Context context) {
        this.context = context;
    }

    /** Lists the readers anew. */
    public void GetReaders() throws UareUException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            throw new UareUException("USB not available");
        }
        readers.clear();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_ID && usbManager.hasPermission(device)) {
                readers.add(new Reader(usbManager, device));
            }
        }
    }

    public int size() {
        return readers.size();
    }

    public Reader get(int index) {
        return readers.get(index);
    }
}
