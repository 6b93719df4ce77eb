/*
 * One Robolectric test of the sharing dialog. It tracks a fix inside a region, opens the dialog,
 * and compares the preview image's share of visited pixels with the tracker's sector counts. It
 * then shares through a target app, first absent and then registered with the package manager.
 * Last, it checks the share URI of a region placed under a path.
 */
package org.fenrenex.trailblazer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.region.RegionTracker;
import org.fenrenex.trailblazer.android.share.SharingDialog;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.server.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void theShareDialogPreviewsTheVisitedSectorsAndSharesThroughTheChosenApp() throws Exception {
        MainActivity main = AppHost.startWithLocation().get();
        // With checkActivities on, starting an activity that no component resolves throws. The
        // dialog must catch that and show an error.
        shadowOf(main.getApplication()).checkActivities(true);
        MainActivity.setActiveRegion(main, LocalServer.getRegion(EntityId.parse("r:400")));
        AppHost.fix(13.4, 52.5, 5f);
        RegionTracker tracker = TrailblazerState.getInstance().getRegionTracker();
        // The wait holds until the fix counts as a discovered sector, so the preview has something
        // visited to show.
        AppHost.waitFor(() -> tracker.getCurrentTierDiscoveredSectors() > 0);

        main.findViewById(R.id.shareButton).performClick();
        SharingDialog dialog = (SharingDialog) ShadowDialog.getLatestDialog();
        ImageView preview = dialog.findViewById(R.id.shareImage);
        AppHost.waitFor(() -> preview.getDrawable() != null);

        // the server's image shows the share of visited sectors that the tier counts
        Bitmap image = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // Only pixels of exactly these two colours are counted. Any other colour in the image is
        // left out of both counts.
        int visited = 0;
        int unvisited = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                visited += image.getPixel(x, y) == 0xFF4CAF50 ? 1 : 0;
                unvisited += image.getPixel(x, y) == 0xFF303030 ? 1 : 0;
            }
        }
        double expected = (double) tracker.getCurrentTierDiscoveredSectors() / tracker.getCurrentTierViableSectors();
        // The tolerance is a third of the expected share. For example, an expected 0.3 accepts
        // anything from 0.2 to 0.4.
        assertEquals(expected, (double) visited / (visited + unvisited), expected / 3);

        // WhatsApp isn't installed: the user is told and may try again
        dialog.findViewById(R.id.shareWhatsAppButton).performClick();
        // The idle lets the click post its error dialog. The sharing dialog stays open so the user
        // can try again.
        AppHost.idle(java.time.Duration.ofMillis(500));
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("WhatsApp is not installed.", ((TextView) error.findViewById(R.id.dialogMessage)).getText().toString());
        assertTrue(dialog.isShowing());

        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(whatsApp);
        // The filter matches ACTION_SEND in the default category with any data type, so the share
        // intent resolves to the registered component.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(whatsApp, filter);
        dialog.findViewById(R.id.shareWhatsAppButton).performClick();
        AppHost.idle(java.time.Duration.ofMillis(500));
        Intent sent = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("My explored map of Old Town", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://links.example/"));
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI under this authority.
        assertEquals("org.fenrenex.trailblazer.prod.map", stream.getAuthority());
        // After a successful send, the sharing dialog closes.
        assertFalse(dialog.isShowing());

        // a region under a path is shared at that path
        tracker.getActiveRegion().setPath("Europe");
        // createShareUri reads the active region, so the new path appears as a segment before the
        // region's name.
        assertTrue(SharingDialog.createShareUri(main).contains("/share/world/Europe/Old Town/"));
    }
}
