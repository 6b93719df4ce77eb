/*
 * Builds share links and image URIs for the active region and shows a dialog that previews the
 * region's map and hands it to other apps. The public createShare* methods all go through one
 * private builder that encodes the region's tier, statistics and two projected quadtrees into a
 * query string; they differ only in base URL and size. onCreate sizes the preview, starts
 * DownloadImageTask and wires four buttons, three to shareGeneric and one to shareOther. Each
 * share method builds its URIs first, then goes through linkAction, which shortens the link before
 * the intent is started. The waiting flag, set by linkAction and cleared when it completes, blocks
 * a second share while one is in progress.
 */
package org.fenrenex.trailblazer.android.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import java.io.IOException;
import java.util.Locale;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.debug.ReportActivity;
import org.fenrenex.trailblazer.android.region.RegionTracker;
import org.fenrenex.trailblazer.android.util.ResourcesUtil;
import org.fenrenex.trailblazer.android.util.TrailblazerDialog;
import org.fenrenex.trailblazer.osm.OsmSupport;
import org.fenrenex.trailblazer.quadtree.VisibilityQuadTree;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.share.ShareData;
import org.fenrenex.trailblazer.visibility.VisibilityMap;
import org.fenrenex.trailblazer.worldmap.WorldMap;

public class SharingDialog extends Dialog {

	private static final G4ALogger LOG = G4ALogger.getLogger(SharingDialog.class, LogLevel.INFO);

	/**
	 * Size sent as the s query parameter when a caller gives none.
	 */
	private static final int DEFAULT_SIZE = 400;
    
    private static final String LINK_DOMAIN = "links.example";
    
    /**
     * Base of the link text sent to other apps.
     */
    private static final String SHARE_BASE_URL = System.getProperty("trailblazer.maps", "https://maps.example") + "/share/world";

	/**
	 * Built the same way as MapImageProvider's IMAGE_BASE_URL.
	 */
	private static final String IMAGE_BASE_URL = System.getProperty("trailblazer.maps", "https://maps.example") + "/share/map";

	/**
	 * content: form of the same path and query, given to other apps as the image stream and read
	 * by DownloadImageTask.
	 */
	private static final String CONTENT_BASE_URL = "content://org.fenrenex.trailblazer.prod.map";

	private static final String MIME_PNG = "image/png";
	
	private static final String MIME_TEXT = "text/plain";

	private static final String HASHTAG = "#ExploreTheWorld";

	public static String createShareUri(Context context, int size) {
		return createShareUri(context, SHARE_BASE_URL, size);
	}

	public static String createShareUri(Context context) {
		return createShareUri(context, SHARE_BASE_URL, DEFAULT_SIZE);
	}

	public static String createShareImageUri(Context context) {
		return createShareUri(context, IMAGE_BASE_URL, DEFAULT_SIZE);
	}

	public static String createShareImageUri(Context context, int size) {
		return createShareUri(context, IMAGE_BASE_URL, size);
	}

	public static Uri createShareImageContentUri(Context context, int size) {
		return Uri.parse(createShareUri(context, CONTENT_BASE_URL, size));
	}

	public static Uri createShareImageContentUri(Context context) {
		return createShareImageContentUri(context, DEFAULT_SIZE);
	}

	/**
	 * Returns null when there is no active region or when reading fails with IOException.
	 */
	private static String createShareUri(Context context, String baseUrl, int size) {
		try {
			TrailblazerState state = TrailblazerState.getInstance();

			RegionTracker regionTracker = state.getRegionTracker();
			if (regionTracker.isActiveRegion()) {

				Region region = regionTracker.getActiveRegion();
				
				ShareData shareData = new ShareData(region);
				shareData.setTier(regionTracker.getCurrentTier());

				VisibilityMap landVisibility = regionTracker.getCurrentLandVisibilityMap();
				WorldMap worldMap = state.getWorldMap();
				// Each tree is projected through the current land visibility: the visibility tree
				// from the world map, the accessibility tree from the accessibility map.
				VisibilityQuadTree visibilityTree = shareData.createQuadTree();
				visibilityTree.project(worldMap, landVisibility);
				
				VisibilityQuadTree accessibilityTree = shareData.createQuadTree();
				accessibilityTree.project(state.getAccessibilityMap().getAccessibilityTree(), landVisibility);
				
				shareData.setAreaMedalColor(regionTracker.getCurrentTierMedalColor());
				shareData.setPoiMedalColor(regionTracker.getPoiMedalColor());

        		shareData.setPoiStats(
						regionTracker.getPoiCount(),
						regionTracker.getAcceptedPoiCount(),
						regionTracker.getDiscoveredPoiCount(),
						regionTracker.getRejectedPoiCount()
				);

				shareData.setSectorStats(
        			regionTracker.getCurrentTierViableSectors(),
					regionTracker.getCurrentTierDiscoveredSectors(),
					regionTracker.getCurrentTierInaccessibleSectors()
				);

				shareData.setVisibilityTree(visibilityTree);
				shareData.setAccessibilityTree(accessibilityTree);
				
				// encode runs after every setter so all statistics and both trees are in the
				// string.
				String encodedData = shareData.encode();

				// A null path counts as empty; a non-empty path gets a trailing slash.
				String path = region.getPath();
				if (path == null)
					path = "";

				if (!path.equals(""))
					path = path+"/";

				// Entity type and id are joined with no separator, and Locale.US keeps the digits
				// ASCII. Example: base B, path "europe/de", name Berlin, type 3, id 62422, size
				// 400 gives B/europe/de/Berlin/362422?d=<encoded>&s=400.
				String shareUri = String.format(Locale.US, "%s/%s%s/%d%d?d=%s&s=%d",
						baseUrl, path, region.getName(),
						region.getEntityType(), region.getEntityId(),
						encodedData, size);
				
				return shareUri;
			} else
				LOG.warn("no active region");
		} catch (IOException e) {
			LOG.warn("IO error reading world", e);
		}
		return null;
	}

    /**
     * Shown while linkAction waits for the short link.
     */
    private ProgressBar progressBar;

	/**
	 * True from the start of linkAction until its completion handler runs; the share methods
	 * return at once while it is set, so repeated taps start only one share.
	 */
	private boolean waiting;

	/**
	 * Constructor.
	 */

	public SharingDialog(Context context) {
		super(context);
	}

	/**
	 * Creates the dialog resource.
	 * 
	 * @param savedInstanceState
	 *            not used
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_share);
		
		Context context = getContext();

		LOG.info("showing sharing dialog");

		ImageView imageView = findViewById(R.id.shareImage);

		Region region = TrailblazerState.getInstance().getRegionTracker().getActiveRegion();
		
		// The preview fits a 200 dp square. A box wider than 1.25 times its height keeps the full
		// width; any other box keeps the full height. With shareSize 400, an 800x400 box gives
		// 400x200 and a 400x400 box gives 400x400.
		int shareSize = ResourcesUtil.dpToPx(context, 200);
		int width = shareSize;
		int height = shareSize;

		int w = region.getBoxWidth();
		int h = region.getBoxHeight();

		if (w > h + h/4) {
			// Landscape
			height = (int)((long)h * width)/w;
		} else {
			// Portrait
			width = (int)((long)w * height)/h;
		}

		imageView.getLayoutParams().width = width;
		// The view height gets an extra quarter of the computed height, e.g. 200 becomes 250.
		imageView.getLayoutParams().height = height+height/4;

		// The task only logs this string; the image comes from the content URI it builds for
		// shareSize.
		new DownloadImageTask(imageView, shareSize)
			.execute(createShareImageUri(context));

		final String name = OsmSupport.getName(region, Locale.getDefault());

		findViewById(R.id.shareInstagramButton).setOnClickListener( view -> {
			shareGeneric("com.instagram.android", R.string.share_instagram, name);
		});

		findViewById(R.id.shareWeChatButton).setOnClickListener(view -> {
			shareGeneric("com.tencent.mm", R.string.share_wechat, name);
		});

		findViewById(R.id.shareWhatsAppButton).setOnClickListener(view -> {
			shareGeneric("com.whatsapp", R.string.share_whatsapp, name);
		});

		findViewById(R.id.shareOtherButton).setOnClickListener(view -> {
			shareOther(name);
		});

        progressBar = findViewById(R.id.progressBar);

	}
	
	/**
	 * Returns true when the share started and the dialog should close.
	 */
	private interface LinkAction {
		boolean action(Uri link);
	}

	/**
	 * Requires an owner activity, since the result is posted through getOwnerActivity.
	 */
	private void linkAction(LinkAction action, Uri longLink) {
		waiting = true;

		progressBar.setVisibility(View.VISIBLE);

		// Shorten the link; fall back to the long link if shortening fails
		FirebaseDynamicLinks.getInstance().createDynamicLink()
		.setLink(longLink)
		.setDynamicLinkDomain(LINK_DOMAIN)
		.buildShortDynamicLink(2)
		.addOnCompleteListener(t -> {
			// The action and the view updates run on the owner activity's UI thread.
			getOwnerActivity().runOnUiThread(() -> {
				
				if (t.isSuccessful()) {
					Uri link = t.getResult().getShortLink();
					if (action.action(link))
						dismiss();
				} else {
					// If shortening failed, the unshortened link is shared instead.
					if (action.action(longLink))
						dismiss();
				}
					
	            // Runs whether or not the action succeeded, so a failed share leaves the dialog
	            // open and ready for another try.
	            progressBar.setVisibility(View.GONE);
				waiting = false;
			});
		});
	}

	private void sharePintrest() {
		
		if (waiting)
			return;
		
		Activity activity = getOwnerActivity();
		Uri content = Uri.parse(createShareUri(activity));
		
		linkAction(link -> {
			Intent intent = new Intent();
			intent.setPackage("com.pinterest");
			intent.putExtra("com.pinterest.EXTRA_DESCRIPTION", link.toString());
			intent.putExtra(Intent.EXTRA_STREAM, createShareImageContentUri(activity));
			intent.setType(MIME_PNG);
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException anf) {
				showError(R.string.share_pintrest);
				return false;
			}
			return true;
		}, content);
	}


	private void shareOther(String name) {
		
		if (waiting)
			return;
		
		Activity activity = getOwnerActivity();
		// Both URIs are built before linkAction starts, from the region that is active when the
		// user taps.
		Uri image = createShareImageContentUri(activity);
		Uri content = Uri.parse(createShareUri(activity));
		linkAction(link -> {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.share_subject, name));
			intent.putExtra(Intent.EXTRA_TEXT, link.toString());
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_STREAM, image);
			// A chooser lets the user pick any app; the action always reports success, so the
			// dialog closes.
			Intent chooserIntent = Intent.createChooser(intent, activity.getString(R.string.share_other_title));
			activity.startActivity(chooserIntent);
			return true;
		}, content);
	}

	/**
	 * Sends to one package only. If that package is not installed, startActivity throws
	 * ActivityNotFoundException, an error names the app from errorMessage, and returning false
	 * keeps the dialog open.
	 */
	private void shareGeneric(String packageName, int errorMessage, String name) {
		
		if (waiting)
			return;
		
		Activity activity = getOwnerActivity();
		Uri image = createShareImageContentUri(activity);
		Uri content = Uri.parse(createShareUri(activity));
		linkAction(link -> {
			LOG.info("SHARE THROUGH %s, link = %s", packageName, link);
			Intent intent = new Intent();
			intent.setPackage(packageName);
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.share_subject, name));
			intent.putExtra(Intent.EXTRA_TEXT, link.toString());
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_STREAM, image);
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException anf) {
				showError(errorMessage);
				return false;
			}
			return true;
		}, content);
	}
	
	/**
	 * appnameId is a string resource with the app's name, inserted into the share_no_app message.
	 */
	private void showError(int appnameId) {
		Activity activity = getOwnerActivity();
		Resources res = activity.getResources();
		TrailblazerDialog.showError(activity, res.getString(R.string.share_no_app, res.getString(appnameId)), false);
	}
	
	/**
	 * A long press on back opens the report activity for the dialog's root view instead of the
	 * default handling.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ReportActivity.startReportActivity(getOwnerActivity(), findViewById(R.id.root));
			return true;
		} else
			return super.onKeyLongPress(keyCode,event);
	}
}
