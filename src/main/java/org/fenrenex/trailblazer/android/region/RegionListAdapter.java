/*
 * Backs a list of regions with rows that show each region's minimap, localized name and details,
 * estimated area, per-tier medals and a POI count badge. getView reuses or inflates an item_area
 * row and hands it to the static fillRegionView, which other code can also call to render a single
 * row. The RegionMapCache passed in supplies both the minimap bitmap and the RegionInfo used for
 * area and medal state, so rows of the same region share cached work. A click on a row reports
 * that row's region to the Listener.
 */
package org.fenrenex.trailblazer.android.region;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.achievements.AchievementFactory;
import org.fenrenex.trailblazer.achievements.AchievementStore;
import org.fenrenex.trailblazer.achievements.MedalColor;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.locale.TrailblazerLocalizer;
import org.fenrenex.trailblazer.poi.Poi;
import org.fenrenex.trailblazer.poi.PoiState;
import org.fenrenex.trailblazer.poi.PoiStateStore;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.region.RegionInfo;

public class RegionListAdapter extends BaseAdapter {

	private static final G4ALogger LOG = G4ALogger.getLogger(RegionListAdapter.class, LogLevel.INFO);

	private Context context;

	private TrailblazerState state;

	private LayoutInflater inflater;

	private List<Region> regions;

	/**
	 * Target pixel size for the minimap, read from the minimap_size dimension; RegionMapCache
	 * picks the map tier and scale to fit within it.
	 */
	private int mapSize;

	private RegionMapCache regionMapCache;

	private Listener listener;

	/**
	 * Receives the region of whichever row the user taps.
	 */
	public interface Listener {
		public void regionSelected(Region region);
	}

	public RegionListAdapter(Context context, RegionMapCache regionMapCache, Listener listener) {
		this.context = context;
		this.state = TrailblazerState.getInstance();
		this.inflater = LayoutInflater.from(context);
		this.regionMapCache = regionMapCache;
		this.regions = new ArrayList<Region>();
		this.listener = listener;
		this.mapSize = context.getResources().getDimensionPixelSize(R.dimen.minimap_size);
	}

	/**
	 * Copies the given regions into the adapter's own list instead of keeping the caller's
	 * reference, then asks attached views to redraw.
	 */
	public void setRegions(List<Region> regions) {
		this.regions.clear();
		this.regions.addAll(regions);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return regions.size();
	}

	@Override
	public Object getItem(int position) {
		return regions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across calls to setRegions.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Recycled rows are refilled in place; only a missing row is inflated.
		if (view == null) {
			view = inflater.inflate(R.layout.item_area, null);
		}

		Region region = regions.get(position);

		// Alternating backgrounds come from position parity: rows 0, 2, 4 use the even color, rows
		// 1, 3, 5 the odd one.
		fillRegionView(context, state, regionMapCache, region, mapSize, position % 2 == 0, view);

		// The listener is set on every bind because a recycled row would otherwise still report
		// the region it showed before.
		view.setOnClickListener(v -> listener.regionSelected(region));

		return view;
	}

	public static void fillRegionView(Context context, TrailblazerState state, RegionMapCache regionMapCache, Region region, int mapSize,
			boolean even, View view) {

		int backgroundResource = even ? R.color.region_background_even : R.color.region_background_odd;

		int backgroundColor = ContextCompat.getColor(context, backgroundResource);

		view.setBackgroundColor(backgroundColor);
		TextView name = view.findViewById(R.id.name);

		TrailblazerLocalizer tl = state.getTrailblazerLocalizer();
		name.setText(tl.getName(region));

		TextView details = view.findViewById(R.id.details);
		details.setText(tl.getDetails(region));

		// start is taken once, so each log line below reports cumulative time since this point,
		// not the time of that step alone.
		long start = System.currentTimeMillis();

		showMapImage(context, state, regionMapCache, view, region, mapSize, backgroundColor);
		LOG.info("showMapImage took %d ms", System.currentTimeMillis() - start);

		RegionInfo info = regionMapCache.getInfo(region);

		// Area is based on the viable sector count of the last tier, index tierCount - 1, in the
		// cached RegionInfo.
		showAreaSize(context, state, view, region, info.getViableSectors(info.getTierCount() - 1));
		LOG.info("showAreaSize took %d ms", System.currentTimeMillis() - start);

		updateMedals(context, state, region, info, view);
		LOG.info("updateMedals took %d ms", System.currentTimeMillis() - start);

		updatePoiCount(context, state, regionMapCache, region, view);
		LOG.info("updatePoiCount took %d ms", System.currentTimeMillis() - start);
	}

	/**
	 * Counts NEUTRAL POIs as "maybe" and ACCEPTED ones as accepted, ignoring every other state,
	 * and shows "accepted/total"; with 3 accepted and 2 neutral the text is "3/5". It then chooses
	 * the ribbon icon from earned POI medals or current progress.
	 */
	private static void updatePoiCount(Context context, TrailblazerState state, RegionMapCache regionMapCache, Region region, View view) {
		PoiStateStore poiStateStore = state.getPoiStateStore();

		int accepted = 0;
		int maybe = 0;

		List<Poi> pois = region.getPoiList();
		for (Poi poi : pois) {
			PoiState poiState = poiStateStore.getPoiState(poi.getPoiId());
			if (poiState == PoiState.NEUTRAL) {
				maybe++;
			} else if (poiState == PoiState.ACCEPTED) {
				accepted++;
			}
		}

		TextView poiCount = view.findViewById(R.id.poiCount);
		int total = maybe + accepted;
		poiCount.setText(accepted + "/" + total);

		AchievementStore achievementStore = state.getAchievementStore();
		AchievementFactory achievementFactory = achievementStore.getAchievementFactory();

		// Walks MedalColor.VALUES in order and keeps the last earned color; the POI medal is
		// requested with tier argument 4, past the tiers 0 to 3 that updateMedals shows.
		MedalColor bestMedalColor = null;
		for (MedalColor medalColor : MedalColor.VALUES) {
			if (achievementStore.hasAchievement(achievementFactory.getMedal(region, 4, medalColor))) {
				bestMedalColor = medalColor;
			}
		}

		int imageId;

		// Without an earned medal, the alert outline appears only if RegionTracker reports that
		// the current counts already qualify for a color.
		if (bestMedalColor == null) {
			MedalColor currentColor = RegionTracker.getMedalColor(total, accepted);
			if (currentColor == null)
				imageId = R.drawable.ribbon_outline_small;
			else
				imageId = R.drawable.ribbon_outline_alert_small;
		} else {
			switch (bestMedalColor) {
			case BRONZE:
				imageId = R.drawable.ribbon_bronze_small;
				break;
			case SILVER:
				imageId = R.drawable.ribbon_silver_small;
				break;
			case GOLD:
				imageId = R.drawable.ribbon_gold_small;
				break;
			default:
				throw new RuntimeException(String.valueOf(bestMedalColor));
			}
		}

		ImageView imageView = view.findViewById(R.id.poiAchievement);
		imageView.setImageResource(imageId);
	}

	/**
	 * Fills four fixed medal slots, hiding slots at or beyond the region's tier count. Each shown
	 * slot displays the best earned medal for that tier; if the color the current progress
	 * qualifies for differs, an alert image is drawn on top with the earned medal as background.
	 */
	private static void updateMedals(Context context, TrailblazerState state, Region region, RegionInfo regionInfo, View view) {
		ImageView[] medals = new ImageView[] { (ImageView) view.findViewById(R.id.medalTier0), (ImageView) view.findViewById(R.id.medalTier1),
				(ImageView) view.findViewById(R.id.medalTier2), (ImageView) view.findViewById(R.id.medalTier3) };

		AchievementStore achievementStore = state.getAchievementStore();
		AchievementFactory achievementFactory = achievementStore.getAchievementFactory();

		int tiers = region.getTierCount();

		LOG.info("REGION %s = %s, tierCount: %d", region.getName(), region.getRegionId(), tiers);

		for (int tier = 0; tier < 4; ++tier) {
			if (tier >= tiers) {
				medals[tier].setVisibility(View.GONE);
			} else {
				medals[tier].setVisibility(View.VISIBLE);
				MedalColor bestMedalColor = null;
				for (MedalColor medalColor : MedalColor.VALUES) {
					if (achievementStore.hasAchievement(achievementFactory.getMedal(region, tier, medalColor))) {
						bestMedalColor = medalColor;
					}
				}

				MedalColor currentColor = RegionTracker.getTierMedalColor(regionInfo, tier);

				int imageId;

				if (bestMedalColor == null) {
					imageId = R.drawable.medal_outline_small;
				} else {
					switch (bestMedalColor) {
					case BRONZE:
						imageId = R.drawable.medal_bronze_small;
						break;
					case SILVER:
						imageId = R.drawable.medal_silver_small;
						break;
					case GOLD:
						imageId = R.drawable.medal_gold_small;
						break;
					default:
						throw new RuntimeException(String.valueOf(bestMedalColor));
					}
				}

				// Both colors null counts as equal, so a tier with no medal and no qualifying
				// progress shows the plain outline.
				if (currentColor != bestMedalColor) {
					medals[tier].setImageResource(R.drawable.medal_alert_small);
					medals[tier].setBackgroundResource(imageId);
				} else {
					medals[tier].setBackground(null);
					medals[tier].setImageResource(imageId);
				}
			}
		}
	}

	private static void showMapImage(Context context, TrailblazerState state, RegionMapCache regionMapCache, View view, Region region, int mapSize,
			int backgroundColor) {
		// The bitmap set by the cache may still be painting on a background thread; the cache
		// invalidates the view when done.
		ImageView map = view.findViewById(R.id.map);
		map.setScaleType(ImageView.ScaleType.FIT_CENTER);
		regionMapCache.fillImageView(region, mapSize, map);
	}

	/**
	 * Estimates area as one sector's size measured at the center of the region's bounding box,
	 * multiplied by sectorCount. A sector spans region.getResolution() world units each way.
	 */
	private static void showAreaSize(Context context, TrailblazerState state, View view, Region region, int sectorCount) {

		TextView areaSize = view.findViewById(R.id.areaSize);

		// The modulo keeps the center's x inside the world width when the box runs past the
		// world's x edge.
		int x = (region.getBoxLeft() + (region.getBoxWidth() / 2)) % Coordinates.WORLD_WIDTH;
		int y = region.getBoxTop() + (region.getBoxHeight() / 2);

		double lon0 = Coordinates.xToLon(x);
		double lon1 = Coordinates.xToLon(x + region.getResolution());

		double lat0 = Coordinates.yToLat(y);
		double lat1 = Coordinates.yToLat(y + region.getResolution());

		float[] result = new float[1];
		// Same longitude and two latitudes give the north-south extent in metres; the next call
		// keeps latitude fixed to get the east-west extent.
		Location.distanceBetween(lat0, lon0, lat1, lon0, result);
		double sectorHeight = result[0];

		Location.distanceBetween(lat0, lon0, lat0, lon1, result);
		double sectorWidth = result[0];

		// Truncates to whole square metres before the unit system formats it.
		long area = (long) (sectorHeight * sectorWidth * sectorCount);

		areaSize.setText(state.getSettings().getUnitSystem().formatArea(context, area));
	}
}
