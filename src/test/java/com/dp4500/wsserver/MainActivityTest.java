package com.dp4500.wsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppHost.App app;

    @After
    public void tearDown() {
        app.service.destroy();
    }

    @Test
    public void opensWithServerOnPort8082() {
        app = AppHost.launch();
        MainActivity activity = app.activity.get();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.serverToggle)).isChecked());
        assertEquals("8082", ((TextView) activity.findViewById(R.id.portInput)).getText().toString());
        String url = ((TextView) activity.findViewById(R.id.tvUrl)).getText().toString();
        assertTrue(url, url.matches("http://[0-9.]+:8082 · ws://[0-9.]+:8082/ws\\?userId=…"));
        assertEquals("Sin escaneos aún", ((TextView) activity.findViewById(R.id.tvLastScan)).getText().toString());
    }
}
