/*
 * Starts the app fresh, without the location permission, and checks its first screen. The consent
 * dialog shows over the main activity and tracking is off. The map and the location button exist,
 * the no-area button shows, and sharing is disabled.
 */
package org.fenrenex.trailblazer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.fenrenex.trailblazer.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshStartShowsTheConsentDialogOverTheMainScreen() {
        MainActivity activity = AppHost.startApp().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Location tracking", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        assertEquals("Continue", ((TextView) dialog.findViewById(R.id.dialogPositiveButton)).getText().toString());

        // Nothing has been consented to yet, so the tracker toggle still reads OFF.
        assertEquals("OFF", ((TextView) activity.findViewById(R.id.trackerToggle)).getText().toString());
        assertNotNull(activity.findViewById(R.id.mapView));
        assertNotNull(activity.findViewById(R.id.myLocationButton));
        assertTrue(activity.findViewById(R.id.noAreaButton).isShown());
        assertFalse(activity.findViewById(R.id.shareButton).isEnabled());
    }
}
