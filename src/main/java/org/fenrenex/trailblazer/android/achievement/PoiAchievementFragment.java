package org.fenrenex.trailblazer.android.achievement;

import android.widget.ListAdapter;

import org.fenrenex.trailblazer.achievements.AchievementFactory;

/**
 * The ribbons earned with places.
 */
public class PoiAchievementFragment extends AchievementListFragment {

    @Override
    ListAdapter createAdapter() {
        return new AchievementListAdapter(getContext(), AchievementFactory.TYPE_MEDAL);
    }
}
