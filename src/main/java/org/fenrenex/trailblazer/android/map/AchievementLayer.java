/*
 * Draws achievement icons on a map canvas and turns taps on them into a region dialog. Each draw
 * call takes the achievements overlapping the visible tile rectangle and skips those small
 * relative to the view. It groups the rest by region and draws each group as a row of icons in a
 * framed box centred on an achievement's bounding box. Boxes of groups with a region are kept
 * until the next draw, and mapClick hit-tests taps against them. Changes to the achievement store
 * or layer settings invalidate the view so it is redrawn.
 */
package org.fenrenex.trailblazer.android.map;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.achievements.Achievement;
import org.fenrenex.trailblazer.achievements.AchievementStore;
import org.fenrenex.trailblazer.achievements.Medal;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.layer.LayerSettings;
import org.fenrenex.trailblazer.android.region.RegionDialog;
import org.fenrenex.trailblazer.android.util.ResourcesUtil;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.locale.TrailblazerLocalizer;
import org.fenrenex.trailblazer.region.EntityId;

public class AchievementLayer {
	private G4ALogger LOG = G4ALogger.getLogger(AchievementLayer.class, LogLevel.WARN);

	private Context context;
	private TrailblazerLocalizer trailblazerLocalizer;
	private AchievementStore achievementStore;
	private LayerSettings layerSettings;

	private Drawable poiMedalGoldDrawable;
	private Drawable poiMedalSilverDrawable;
	private Drawable poiMedalBronzeDrawable;
	private Drawable regionMedalGoldDrawable;
	private Drawable regionMedalSilverDrawable;
	private Drawable regionMedalBronzeDrawable;

	private Paint boxFillPaint;

	private Paint boxStrokePaint;

	private Paint namePaint;

	private Paint detailsPaint;

	private int margin;

	/**
	 * Scratch list for the group being drawn; cleared for each group and read by
	 * drawRegionAchievements.
	 */
	private List<Achievement> regionAchievements = new ArrayList<>(32);

	/**
	 * Screen boxes from the latest draw, paired with their region for mapClick. Cleared at the
	 * start of every draw, also when achievements are hidden.
	 */
	private List<Pair<EntityId, org.fenrenex.trailblazer.geometry.Rect>> regionRects;

	AchievementLayer(View view) {
		context = view.getContext();
		TrailblazerState state = TrailblazerState.getInstance();
		this.trailblazerLocalizer = state.getTrailblazerLocalizer();
		this.achievementStore = state.getAchievementStore();
		// Both subscriptions invalidate the view, so a change in achievements or in the
		// show-achievements setting triggers a new draw call.
		achievementStore.subscribe(aStore -> view.invalidate());

		layerSettings = state.getLayerSettings();
		layerSettings.subscribe(view::invalidate);

		poiMedalGoldDrawable = ContextCompat.getDrawable(context, R.drawable.ribbon_gold_tiny);
		poiMedalSilverDrawable = ContextCompat.getDrawable(context, R.drawable.ribbon_silver_tiny);
		poiMedalBronzeDrawable = ContextCompat.getDrawable(context, R.drawable.ribbon_bronze_tiny);
		regionMedalGoldDrawable = ContextCompat.getDrawable(context, R.drawable.medal_gold_tiny);
		regionMedalSilverDrawable = ContextCompat.getDrawable(context, R.drawable.medal_silver_tiny);
		regionMedalBronzeDrawable = ContextCompat.getDrawable(context, R.drawable.medal_bronze_tiny);

		boxFillPaint = new Paint();
		boxFillPaint.setColor(ContextCompat.getColor(context, R.color.medal_box_fill));
		boxFillPaint.setStyle(Paint.Style.FILL);

		boxStrokePaint = new Paint();
		boxStrokePaint.setColor(ContextCompat.getColor(context, R.color.medal_box_stroke));
		boxStrokePaint.setStyle(Paint.Style.STROKE);
		boxStrokePaint.setStrokeWidth(ResourcesUtil.dpToPx(context, 1.0f));

		Resources resources = context.getResources();

		namePaint = new Paint();
		namePaint.setTextSize(resources.getDimensionPixelSize(R.dimen.mapNameSize));
		namePaint.setAntiAlias(true);
		namePaint.setColor(ContextCompat.getColor(context, R.color.mapName));

		detailsPaint = new Paint();
		detailsPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.mapDetailsSize));
		detailsPaint.setAntiAlias(true);
		detailsPaint.setColor(ContextCompat.getColor(context, R.color.mapDetails));

		margin = ResourcesUtil.dpToPx(context, 2);
		regionRects = new ArrayList<>();
	}

	public void draw(Canvas canvas, int zoom, int tileX1, int tileY1, int tileX2, int tileY2, int boardX, int boardY, int boardWidth, int boardHeight, int xTiles, int yTiles) {
		// Cleared before the visibility check, so with achievements hidden no old box stays
		// clickable.
		regionRects.clear();

		if (!layerSettings.isShowAchievements()) {
			return;
		}

		org.fenrenex.trailblazer.geometry.Rect rect = new org.fenrenex.trailblazer.geometry.Rect(tileX1, tileY1, tileX2, tileY2);

		List<Achievement> achievements = achievementStore.getOverlappingAchievements(rect);
		Collections.sort(achievements);
		LOG.info("achievements found within %s: %s", rect, achievements);

		while (!achievements.isEmpty()) {
			regionAchievements.clear();

			// The last achievement in sort order becomes the head of the next group.
			Achievement achievement = achievements.remove(achievements.size() - 1);

			org.fenrenex.trailblazer.geometry.Rect bbox = achievement.getBoundingBox();
			long boxSize = bbox.getSize();
			// Boxes covering under 1/128 of the map area are skipped. For example, xTiles = yTiles
			// = 1024 gives mapSize 1048576, so boxes under 8192 are skipped. The long cast keeps
			// the product from overflowing int.
			long mapSize = xTiles * ((long) yTiles);
			if (boxSize < (mapSize / 128)) {
				LOG.info("skipping achievement %s, boxSize=%d, mapSize=%d", achievement, boxSize, mapSize);
				continue;
			}

			EntityId region = achievement.getRegionId();
			regionAchievements.add(achievement);
			// Moves every remaining achievement of the head's region into the group, so it is not
			// drawn again. If the head has no region, the first remaining achievement is added
			// without removal and its region is adopted for the rest of the scan.
			for (Iterator<Achievement> itr = achievements.iterator(); itr.hasNext(); ) {
				Achievement next = itr.next();
				EntityId nextRegion = next.getRegionId();
				if (region == null) {
					regionAchievements.add(next);
					region = nextRegion;
				} else if (region.equals(nextRegion)) {
					regionAchievements.add(next);
					itr.remove();
				}
			}

			int px = bbox.getX() + bbox.getWidth() / 2;
			int py = bbox.getY() + bbox.getHeight() / 2;

			// horizontal offset wraps around modulo 2^30
			int screenX = (int) (boardX + ((((px - tileX1 + Coordinates.WORLD_WIDTH) % Coordinates.WORLD_WIDTH) * ((long) boardWidth)) / tileX2));
			int screenY = (int) (boardY + (((py - tileY1) * (long) boardHeight) / tileY2));

			Collections.sort(regionAchievements);

			org.fenrenex.trailblazer.geometry.Rect regionRect = drawRegionAchievements(canvas, screenX, screenY, region);

			// Groups without a region are drawn but not recorded, so tapping them does nothing.
			if (region != null) {
				regionRects.add(new Pair<>(region, regionRect));
			}
		}
	}

	/**
	 * Returns null for an achievement that is not a Medal, and throws for a color other than
	 * bronze, silver or gold.
	 */
	private Drawable getDrawable(Achievement achievement) {
		Drawable drawable = null;
		if (achievement instanceof Medal) {
			Medal medal = (Medal) achievement;
			// kind 4 uses the ribbon drawables, all other kinds the medal drawables
			if (medal.getKind() == 4) {
				switch (medal.getColor()) {
				case BRONZE:
					drawable = poiMedalBronzeDrawable;
					break;
				case SILVER:
					drawable = poiMedalSilverDrawable;
					break;
				case GOLD:
					drawable = poiMedalGoldDrawable;
					break;
				default:
					throw new RuntimeException(String.valueOf(medal.getColor()));
				}
			} else {
				switch (medal.getColor()) {
				case BRONZE:
					drawable = regionMedalBronzeDrawable;
					break;
				case SILVER:
					drawable = regionMedalSilverDrawable;
					break;
				case GOLD:
					drawable = regionMedalGoldDrawable;
					break;
				default:
					throw new RuntimeException(String.valueOf(medal.getColor()));
				}
			}
		}
		return drawable;
	}

	/**
	 * Lays out one row centred on (x, y): the width is the sum of the icon widths and the height
	 * is the tallest icon. For example, icons 20x24 and 20x16 at x = 100 give w = 40, h = 24 and a
	 * left edge of 80. With a 2 px margin the box spans 78 to 123, and the 16 px icon sits 4 px
	 * lower. Returns the box as x, y, width and height.
	 */
	private org.fenrenex.trailblazer.geometry.Rect drawRegionAchievements(Canvas canvas, int x, int y, EntityId region) {
		// calculate things
		int w = 0;
		int h = 0;
		int n = regionAchievements.size();
		for (int i = 0; i < n; i++) {
			Drawable drawable = getDrawable(regionAchievements.get(i));
			w += drawable.getIntrinsicWidth();
			h = Math.max(h, drawable.getIntrinsicHeight());
		}

		// draw things
		x -= w / 2;
		y -= h / 2;

		int x1 = x - margin;
		int y1 = y - margin;
		int x2 = x + w + margin + 1;
		int y2 = y + h + margin + 1;

		canvas.drawRect(x1, y1, x2, y2, boxFillPaint);
		canvas.drawRect(x1, y1, x2, y2, boxStrokePaint);

		for (int i = 0; i < n; i++) {
			Drawable drawable = getDrawable(regionAchievements.get(i));
			int iw = drawable.getIntrinsicWidth();
			int ih = drawable.getIntrinsicHeight();
			int offset = (h - ih) / 2;
			int ix = x;
			int iy = y + offset;
			drawable.setBounds(ix, iy, ix + iw, iy + ih);
			drawable.draw(canvas);
			x += iw;
		}

		return new org.fenrenex.trailblazer.geometry.Rect(x1, y1, x2 - x1, y2 - y1);
	}

	private void drawText(Canvas canvas, String text, int x, int y, Paint paint) {
		int w = (int) paint.measureText(text);
		canvas.drawText(text, x - (w / 2), y + (int) paint.getFontSpacing(), paint);
	}

	/**
	 * Tests the tap point against the boxes of the latest draw in drawing order. The first box
	 * that contains it opens the region dialog and returns true; the context must be an Activity
	 * for the cast.
	 */
	boolean mapClick(LatLng location, Point point) {
		for (Pair<EntityId, org.fenrenex.trailblazer.geometry.Rect> pair : regionRects) {
			org.fenrenex.trailblazer.geometry.Rect rect = pair.second;
			LOG.info("checking %s against achievement rect %s", point, rect);
			if (rect.contains(point.x, point.y, Integer.MAX_VALUE, Integer.MAX_VALUE)) {
				EntityId id = pair.first;
				RegionDialog.showRegionDialog((Activity) context, id);
				return true;
			}
		}
		return false;
	}

}
