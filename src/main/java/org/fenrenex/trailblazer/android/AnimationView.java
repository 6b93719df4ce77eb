/*
 * Plays a medal award animation on top of the screen. When the shared achievement store reports a
 * medal, its picture grows from its spot on the region or point-of-interest progress bar to the
 * view centre while a radial-gradient backdrop fades in. onDraw computes each frame from the
 * wall-clock time since animationStart and keeps posting redraws until the duration has passed. A
 * touch after the forward run swaps the from/to bounds and alphas and restarts the clock, so the
 * same drawing code plays the reverse, after which the drawable is cleared.
 */
package org.fenrenex.trailblazer.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.achievements.Achievement;
import org.fenrenex.trailblazer.achievements.Medal;
import org.fenrenex.trailblazer.android.poi.PoiProgressBar;
import org.fenrenex.trailblazer.android.region.RegionPanel;
import org.fenrenex.trailblazer.android.region.RegionProgressBar;
import org.fenrenex.util.ThreadUtil;

public class AnimationView extends View {

	private static final G4ALogger LOG = G4ALogger.getLogger(AnimationView.class, LogLevel.WARN);

	private final static int ANIMATION_DURATION = 1000;
	
	/**
	 * Evaluates to 0, meaning zero alpha, so the gradient's outer colour is fully transparent.
	 */
	private final static int TRANSPARENT = 0xFFFFFF & 0;
	private final static int WHITE = 0xFFFFFFFF;
	private final static int BLUE = 0xFF0088FF;
	private final static int GOLD2 = 0xFFD4AF37;
	private final static int GOLD = 0xCCFEE46B;
	private final static int SILVER = 0xFFCCCCCC;
	private final static int BRONZE = 0xFFF7AA5C;

	/**
	 * Gradient colours from centre outwards; the positions argument passed with them is null, so
	 * the four colours are spaced evenly from centre to radius.
	 */
	private final static int[] RADIAL_COLORS_GOLD =
		new int[] { WHITE, BLUE, GOLD, TRANSPARENT };
	private final static int[] RADIAL_COLORS_SILVER =
		new int[] { WHITE, BLUE, SILVER, TRANSPARENT };
	private final static int[] RADIAL_COLORS_BRONZE =
		new int[] { WHITE, BLUE, BRONZE, TRANSPARENT };

	/**
	 * Picture being animated; null means no animation is active, which both onDraw and
	 * onTouchEvent test.
	 */
	private Drawable drawable;

	private Paint backgroundPaint;

	/**
	 * Wall-clock start of the current run in milliseconds, reset for the forward run and again for
	 * the reverse run.
	 */
	private long animationStart;
	private Medal animationMedal;
	
	private Rect bounds = new Rect();
	/**
	 * Endpoints of the current run in this view's coordinates, swapped together with the alpha
	 * pair when reversing.
	 */
	private Rect fromBounds;
	private Rect toBounds;
	private int fromAlpha;
	private int toAlpha;
	
	private RegionPanel regionPanel;

	public AnimationView(Context context) {
		super(context);
		init();
	}

	public AnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Reads the store from the shared TrailblazerState, so TrailblazerState.initInstance must have
	 * run before this view is constructed, otherwise getInstance returns null here.
	 */
	public void init() {
		TrailblazerState stateLoader = TrailblazerState.getInstance();
		stateLoader.getAchievementStore().subscribe(this :: animateAchievement);
		
		backgroundPaint = new Paint();
	}
	
	public void setRegionPanel(RegionPanel regionPanel) {
		this.regionPanel = regionPanel;
	}
	
	/**
	 * Achievements that are not medals only clear the drawable and redraw, so nothing is shown for
	 * them.
	 */
	private void animateAchievement(Achievement achievement) {
		if (!isShown()) {
			// if not shown, retry later
			postDelayed(() -> animateAchievement(achievement), 1000);
			return;
		}

		LOG.info("animating achievement: %s", achievement);
		ThreadUtil.printStackTrace("animateAchievement");
		
		drawable = null;
		if (achievement instanceof Medal) {
			animationMedal = (Medal)achievement;
			int drawableId;
			int[] colors;
			
			// kind 4 is a point of interest medal
			if (animationMedal.getKind() == 4) {
				// regionPanel must already be set; this switches which progress bar is visible
				// before the medal's position is read from it.
				regionPanel.showPoiProgress();
			} else {
				regionPanel.showRegionProgress();
			}
			
			// pick the drawable
			switch(animationMedal.getColor()) {
			// The medal colour is matched against the ARGB constants above; any other value throws
			// with the medal's text as the message.
			case GOLD:
				drawableId = getGoldResId(animationMedal);
				colors = RADIAL_COLORS_GOLD;
				break;
			case SILVER:
				drawableId = getSilverResId(animationMedal);
				colors = RADIAL_COLORS_SILVER;
				break;
			case BRONZE:
				drawableId = getBronzeResId(animationMedal);
				colors = RADIAL_COLORS_BRONZE;
				break;
			default:
				throw new RuntimeException(String.valueOf(animationMedal));
			}
			drawable = ContextCompat.getDrawable(getContext(), drawableId);

			// Centred in the view with radius half the width, using the size at the moment the
			// animation starts.
			backgroundPaint.setShader(new RadialGradient(
					getWidth() / 2, getHeight() / 2, getWidth() / 2,
					colors, null, 
					Shader.TileMode.CLAMP));
				
			// calculate location and alpha of background
			animationStart = System.currentTimeMillis();

			// Both bound helpers read drawable, so it must be loaded before these calls.
			fromBounds = calcProgressMedalBounds(animationMedal);
			toBounds = calcCenterBounds();
			fromAlpha = 0;
			toAlpha = 255;
		}
		
		invalidate();
	}

	private int getGoldResId(Medal medal) {
		return medal.getKind() == 4 ?
				R.drawable.ribbon_gold_full :
				R.drawable.medal_gold_full;
	}
	
	private int getSilverResId(Medal medal) {
		return medal.getKind() == 4 ?
				R.drawable.ribbon_silver_full :
				R.drawable.medal_silver_full;
	}
	
	private int getBronzeResId(Medal medal) {
		return medal.getKind() == 4 ?
				R.drawable.ribbon_bronze_full :
				R.drawable.medal_bronze_full;
	}
	
	/**
	 * Returns where the medal icon sits on the matching progress bar, shifted from screen
	 * coordinates into this view's. Example: icon at screen (500, 300)-(560, 360) with this view
	 * at screen (0, 200) gives (500, 100)-(560, 160).
	 */
	private Rect calcProgressMedalBounds(Medal pending) {
		Rect absMedalBounds = null;
		if (pending.getKind() == 4) {
			PoiProgressBar progressView = regionPanel.getPoiProgressBar();
			if (progressView != null) {
				absMedalBounds = progressView.getMedalBounds(pending.getColor());
			}
		} else {
			RegionProgressBar progressBars = regionPanel.getRegionProgressBar();
			if (progressBars != null) {
				absMedalBounds = progressBars.getMedalBounds(pending.getColor());
			}
		}
		
		LOG.info("absMedalBounds: %s", absMedalBounds);
		
		int[] locationOnScreen = new int[2];
		getLocationOnScreen(locationOnScreen);
		int x = locationOnScreen[0];
		int y = locationOnScreen[1];

		Rect relMedalBounds;
		if (absMedalBounds != null) {
			relMedalBounds = absMedalBounds;
		} else {
			// if we cannot locate the medal, show the animation in the middle
			int width = drawable.getIntrinsicWidth() / 100;
			int height = drawable.getIntrinsicHeight() / 100;
			int centerX = x + getWidth() / 2;
			int centerY = y + getHeight() / 2;
			relMedalBounds = new Rect(centerX - width / 2, centerY - height / 2,
					centerX + width / 2, centerY + height / 2);
		}
		
		return new Rect(relMedalBounds.left - x, relMedalBounds.top - y,
				relMedalBounds.right - x,
				relMedalBounds.bottom - y);
	}
	
	/**
	 * Centres the drawable at its intrinsic size; a 400x400 drawable in a 1080x1920 view gives
	 * left 340, top 760.
	 */
	private Rect calcCenterBounds() {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		int left = (getWidth() - width) / 2;
		int top = (getHeight() - height) / 2;
		
		return new Rect(left, top, left + width, top + height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		LOG.info("AnimationView.onDraw, drawable=%b", drawable != null);
		if (drawable != null) {
			long now = System.currentTimeMillis();
			// Capped at the duration so the last frame lands exactly on the target bounds and
			// alpha.
			int elapsed = (int) Math.min(now - animationStart, ANIMATION_DURATION);
			
			// draw background
			int alpha = animValue(fromAlpha, toAlpha, elapsed);
			backgroundPaint.setAlpha(alpha);
			canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
			
			// animate and draw drawable
			bounds.left = animValue(fromBounds.left, toBounds.left, elapsed);
			bounds.top = animValue(fromBounds.top, toBounds.top, elapsed);
			bounds.right = animValue(fromBounds.right, toBounds.right, elapsed);
			bounds.bottom = animValue(fromBounds.bottom, toBounds.bottom, elapsed);
			
			drawable.setBounds(bounds);
			drawable.draw(canvas);
			
			// After the forward run nothing more is posted, so the medal stays centred until a
			// touch.
			if (elapsed < ANIMATION_DURATION) {
				// continue animation
				postInvalidate();
			} else {
				// done animating; stop postInvalidate loop
				LOG.info("reverse animation done at %d", now);
				// Only the reverse run clears the drawable; the extra redraw then erases the final
				// frame.
				if (toAlpha == 0) {
					drawable = null;
					postInvalidate();			
				}
			}
		}
	}
	
	/**
	 * Linear interpolation in integers: from 0 to 255 at elapsed 500 gives 255*500/1000 = 127.
	 * Multiplying before dividing keeps small ranges from rounding to no movement.
	 */
	private int animValue(int from, int to, int elapsed) {
		return from + (to - from) * elapsed / ANIMATION_DURATION;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// animation has touch precedence; no other interaction while
		// it is running
		if (drawable != null) {
			long now = System.currentTimeMillis();
			int elapsed = (int)Math.min(now - animationStart, ANIMATION_DURATION);
			LOG.info("duration at %d is %d", now, elapsed);
			// Touches during either run are consumed; only one arriving after the forward run has
			// finished starts the reverse.
			if (elapsed >= ANIMATION_DURATION) {
				// reverse animation: move back from the center to the medal
				fromAlpha = 255;
				toAlpha = 0;
				fromBounds = calcCenterBounds();
				// Recomputed rather than reusing the old start, so the target follows the progress
				// bar's current position.
				toBounds = calcProgressMedalBounds(animationMedal);
				animationStart = now;
				invalidate();
				LOG.info("reversing animation at %d", animationStart);
			}
			return true;
		}
		
		return super.onTouchEvent(event);
	}
}
