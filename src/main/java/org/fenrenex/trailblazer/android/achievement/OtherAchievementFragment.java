package org.fenrenex.trailblazer.android.achievement;

import android.widget.ListAdapter;

/**
 * Achievements of other types; there are none yet (AchievementFactory has medals only).
 */
public class OtherAchievementFragment extends AchievementListFragment {

    @Override
    ListAdapter createAdapter() {
        return null;
    }
}
