/*
 * Backs a list view with a fixed, optionally filtered snapshot of the stored achievements of one
 * type, and draws each one as an icon with a region label. The snapshot is taken once, in the
 * constructor, from the shared state's achievement store. getView resolves each region's display
 * name at draw time, through the region cache and the localizer. Only type 0, medals, can be
 * drawn.
 */
package org.fenrenex.trailblazer.android.achievement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.achievements.Achievement;
import org.fenrenex.trailblazer.achievements.Medal;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.util.predicate.Predicate;
import org.fenrenex.trailblazer.android.TrailblazerState;

public class AchievementListAdapter extends BaseAdapter {

    private Context context;

    /**
     * Chooses the drawing branch in getView; any value other than 0 makes getView throw.
     */
    private int achievementType;

    private List<Achievement> achievements;

    public AchievementListAdapter(Context context, int achievementType) {
        // A filter that accepts every achievement of the type.
        this(context, achievementType, achievement -> true);
    }

    /**
     * Lists the achievements of the type that the filter accepts.
     */
    public AchievementListAdapter(Context context, int achievementType, Predicate<Achievement> filter) {
        super();
        this.context = context;
        this.achievementType = achievementType;
        // The store is read only here, so later changes to it do not appear until a new adapter is
        // built.
        Set<Achievement> achievements = TrailblazerState.getInstance().getAchievementStore().getAchievements(achievementType);
        this.achievements = new ArrayList<>();
        for (Achievement achievement : achievements) {
            // Only accepted entries are copied, in the store set's iteration order; for example,
            // three medals with a filter that accepts one give a count of 1.
            if (filter.evaluate(achievement)) {
                this.achievements.add(achievement);
            }
        }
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
        // Ids are just positions in this snapshot.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is; showMedal overwrites both the icon and the label,
            // so no old content stays visible.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_achievement, null);
        }

        Achievement achievement = achievements.get(position);
        switch (achievementType) {
            case 0: { // medals
                // Type 0 entries are cast to Medal; an entry of another class fails the cast here.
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
        ((ImageView) view.findViewById(R.id.achievementMedal)).setImageResource(getSmallResId(medal));
        // the region's name when it is cached, else its id
        String name = regionId.toString();
        try {
            Region region = TrailblazerState.getInstance().getRegionCache().load(regionId);
            if (region != null) {
                name = TrailblazerState.getInstance().getTrailblazerLocalizer().getName(region);
            }
        } catch (G4ADatabaseException e) {
            // the id stays
        }
        ((TextView) view.findViewById(R.id.achievementRegion)).setText(name);
    }

    /**
     * POI medals use ribbon images and all others use medal images; gold and silver map directly,
     * and every other color falls back to the bronze image.
     */
    private static int getSmallResId(Medal medal) {
        boolean poi = medal.getKind() == Medal.KIND_POI;
        switch (medal.getColor()) {
        case GOLD:
            return poi ? R.drawable.ribbon_gold_small : R.drawable.medal_gold_small;
        case SILVER:
            return poi ? R.drawable.ribbon_silver_small : R.drawable.medal_silver_small;
        default:
            return poi ? R.drawable.ribbon_bronze_small : R.drawable.medal_bronze_small;
        }
    }
}
