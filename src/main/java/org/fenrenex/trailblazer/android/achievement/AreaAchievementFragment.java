/*
 * Achievements tab that lists the medals whose kind is not KIND_POI.
 */
package org.fenrenex.trailblazer.android.achievement;

import android.widget.ListAdapter;

import org.fenrenex.trailblazer.achievements.AchievementFactory;
import org.fenrenex.trailblazer.achievements.Medal;

/**
 * The medals earned in areas.
 */
public class AreaAchievementFragment extends AchievementListFragment {

    @Override
    ListAdapter createAdapter() {
        // Every TYPE_MEDAL achievement is cast to Medal; this test is the exact negation of
        // PoiAchievementFragment's, so each medal passes exactly one of the two filters.
        return new AchievementListAdapter(getContext(), AchievementFactory.TYPE_MEDAL, achievement -> ((Medal) achievement).getKind() != Medal.KIND_POI);
    }
}
