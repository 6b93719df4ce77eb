package org.fenrenex.trailblazer.android.achievement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.achievements.Achievement;
import org.fenrenex.trailblazer.achievements.Medal;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.android.TrailblazerState;

/**
 * Lists the stored achievements of one type. Only type 0, medals, can be drawn; any other type
 * throws as soon as a row is rendered.
 */
public class AchievementListAdapter extends BaseAdapter {

    private Context context;

    private int achievementType;

    private List<Achievement> achievements;

    public AchievementListAdapter(Context context, int achievementType) {
        super();
        this.context = context;
        this.achievementType = achievementType;
        // The set is copied into a list once, so positions stay fixed for the adapter's lifetime
        // and later changes in the store are not shown.
        Set<Achievement> achievements = TrailblazerState.getInstance().getAchievementStore().getAchievements(achievementType);
        this.achievements = new ArrayList<>(achievements);
    }

    @Override
    public int getCount() {
        return achievements.size();
    }

    @Override
    public Object getItem(int position) {
        return achievements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Using the position as id works only because the list never changes after construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when no recycled view is offered.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_achievement, null);
        }

        Achievement achievement = achievements.get(position);
        // In a type-0 adapter every achievement is cast to Medal, so any other subclass in that
        // set throws ClassCastException.
        switch (achievementType) {
            case 0: { // medals
                showMedal(convertView, (Medal) achievement);
                break;
            }
            default: {
                throw new RuntimeException("uknown achievement type: " + achievementType);
            }
        }

        return convertView;
    }

    private void showMedal(View view, Medal medal) {
        EntityId regionId = medal.getRegionId();
    }
}
