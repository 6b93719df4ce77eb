package org.fenrenex.trailblazer.android.achievement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * A tab page of AchievementActivity: the list of the achievements of one kind.
 */
abstract class AchievementListFragment extends Fragment {

    /** The list's adapter, or null when there is nothing of this kind. */
    abstract ListAdapter createAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getContext());
        list.setAdapter(createAdapter());
        return list;
    }
}
