package com.dp4500.wsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dp4500.wsserver.fingerprint.Status;
import com.dp4500.wsserver.fingerprint.UareuBitmapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void claimOwnershipRules() {
        ProtocolState state = new ProtocolState();
        String id = state.getOrCreateUserId();
        assertEquals(id, state.getOrCreateUserId());
        assertFalse(state.claimOwnership(null));
        assertFalse(state.claimOwnership(""));
        assertFalse(state.isClaimedBy(id));
        assertTrue(state.claimOwnership(id));
        assertTrue(state.claimOwnership(id));
        assertTrue(state.isClaimedBy(id));
        assertFalse(state.isClaimedBy(null));
    }

    @Test
    public void statusMessagesAndKeys() {
        assertEquals("Lector desconectado", Status.toMessage(Status.DEVICE_DISCONNECTED));
        assertEquals("device_disconnected", Status.toKey(Status.DEVICE_DISCONNECTED));
        assertEquals("Estado desconocido: 9", Status.toMessage(9));
        assertEquals("unknown", Status.toKey(9));
        Status status = new Status();
        assertEquals(Status.INITIALISED, status.getStatus());
        status.setStatus(Status.ERROR, "falla");
        status.setStatus(Status.READY_TO_SCAN);
        assertEquals("", status.getErrorMessage());
    }

    @Test
    public void bitmapNeedsAPixelForEachPoint() {
        assertNull(UareuBitmapUtil.bitmapFromGrayscale(new byte[5], 2, 3));
        assertNull(UareuBitmapUtil.bitmapFromGrayscale(null, 2, 3));
        assertEquals(0xffffffff, UareuBitmapUtil.bitmapFromGrayscale(new byte[] {-1, 0}, 2, 1).getPixel(0, 0));
    }
}
