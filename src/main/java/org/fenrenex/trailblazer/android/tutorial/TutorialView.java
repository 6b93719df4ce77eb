/*
 * Draws one hint from STEPS in a rounded box and hides itself once every step is done. showState
 * reads the saved step, moves past each step whose condition isDone finds met, saves every
 * advance, and leaves the result in state for onDraw. start must run before showState, because
 * step 0 checks tracking through the activity that start stores.
 */
package org.fenrenex.trailblazer.android.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.MainActivity;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.service.LocationService;

/**
 * The tutorial over the main screen: one hint at a time, each shown until the user has done what
 * it asks (start the tracker, pick an area, pick a tier, accept a place). Its progress is kept in
 * the "startup" preferences, which the backup agent backs up.
 */
public class TutorialView extends View {

    private static final String PREFS = "startup";

    private static final String PREF_STATE = "tutorial";

    /** The tier shown when the tier step began. */
    private static final String PREF_TIER = "tutorial.tier";

    private static final int[] STEPS = { R.string.tutorial_start_tracker, R.string.tutorial_select_area,
            R.string.tutorial_tiers, R.string.tutorial_pois };

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private MainActivity activity;

    /**
     * Index into STEPS of the hint on screen; STEPS.length means finished, so onDraw draws nothing
     * until showState first runs.
     */
    private int state = STEPS.length;

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(0xFFFFFFFF);
        // 16 scaled pixels, so the text follows the user's font size setting.
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        boxPaint.setColor(0xD0303F9F);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Sets the tutorial's progress; 0 starts it over. */
    public static void setState(Context context, int state) {
        prefs(context).edit().putInt(PREF_STATE, state).apply();
    }

    public void start(MainActivity activity) {
        this.activity = activity;
    }

    /** Moves on past the steps the user has done and shows the current one. */
    public void showState() {
        SharedPreferences prefs = prefs(getContext());
        // With nothing saved, the tutorial begins at step 0.
        int step = prefs.getInt(PREF_STATE, 0);
        while (step < STEPS.length && isDone(step, prefs)) {
            step++;
            setState(getContext(), step);
        }
        // The tier is recorded once, on reaching the tier step; isDone(2) stays false until then,
        // so this hint is passed only after the tier later differs from the recorded one.
        if (step == 2 && !prefs.contains(PREF_TIER)) {
            prefs.edit().putInt(PREF_TIER, TrailblazerState.getInstance().getRegionTracker().getCurrentTier()).apply();
        }
        state = step;
        setVisibility(state < STEPS.length ? VISIBLE : GONE);
        invalidate();
    }

    private boolean isDone(int step, SharedPreferences prefs) {
        TrailblazerState trailblazerState = TrailblazerState.getInstance();
        switch (step) {
        case 0:
            return LocationService.isTrackingOn(activity);
        case 1:
            return trailblazerState.isActiveRegion();
        case 2:
            // Needs an active area and a tier other than the one saved when this step began.
            return prefs.contains(PREF_TIER) && trailblazerState.isActiveRegion()
                    && trailblazerState.getRegionTracker().getCurrentTier() != prefs.getInt(PREF_TIER, 0);
        // Step 3, the last one, is done once the current area has at least one accepted place.
        default:
            return trailblazerState.isActiveRegion() && trailblazerState.getRegionTracker().getAcceptedPoiCount() > 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state >= STEPS.length) {
            return;
        }
        // The text takes the middle 80% of the width, with its top at 60% of the height. For
        // example, 1000 px gives a 100 px margin and 800 px lines. The box extends one text size
        // beyond the text on every side.
        int margin = getWidth() / 10;
        int width = getWidth() - 2 * margin;
        StaticLayout text = new StaticLayout(getResources().getString(STEPS[state]), textPaint, width, Layout.Alignment.ALIGN_CENTER,
                1f, 0f, false);
        float top = getHeight() * 0.6f;
        float padding = textPaint.getTextSize();
        canvas.drawRoundRect(margin - padding, top - padding, margin + width + padding, top + text.getHeight() + padding, padding,
                padding, boxPaint);
        // StaticLayout draws from the canvas origin, so the canvas is shifted to the text's corner
        // and restored afterwards.
        canvas.save();
        canvas.translate(margin, top);
        text.draw(canvas);
        canvas.restore();
    }
}
