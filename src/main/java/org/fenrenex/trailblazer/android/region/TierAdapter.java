/*
 * Adapter for the tier spinner of the active region's visibility maps; each item is just its tier
 * index. Each row shows a tier description looked up by a resource name built from the position.
 * Beside it is the width of one sector of that tier: the ground distance across one resolution
 * step of the land map at its top-left corner, formatted in the user's unit system. setRegionMaps
 * swaps the maps and asks the spinner to redraw.
 */
package org.fenrenex.trailblazer.android.region;

import android.app.Activity;
import android.content.res.Resources;
import android.location.Location;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.TrailblazerState;
import org.fenrenex.trailblazer.android.settings.UnitSystem;
import org.fenrenex.trailblazer.android.util.ResourcesUtil;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.region.RegionVisibilityMaps;
import org.fenrenex.trailblazer.visibility.VisibilityMap;

public class TierAdapter extends BaseAdapter implements SpinnerAdapter {

    private RegionVisibilityMaps maps;

    private Activity activity;

    /**
     * One-element output array reused for Location.distanceBetween, which writes the distance in
     * meters into element 0.
     */
    private float distanceArray[] = new float[1];

    public TierAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setRegionMaps(RegionVisibilityMaps maps) {
        // Null is allowed and makes getCount return 0.
        this.maps = maps;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return maps == null ? 0 : maps.getTierCount();
    }

    @Override
    public Object getItem(int position) {
        // The item is the tier index itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // A recycled row is reused; a new one is inflated without a parent.
            view = activity.getLayoutInflater().inflate(R.layout.spinner_tier_dropdown, null);
        }
        // Hides the divider under the last tier entry only; a recycled row may come from another.
        view.findViewById(R.id.divider).setVisibility(position == maps.getTierCount() - 1 ? View.INVISIBLE : View.VISIBLE);
        fillSpinView(position, view, false);
        return view;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.spinner_tier_selected, null);
        }
        fillSpinView(position, view, true);
        return view;
    }

    /**
     * Both row layouts must contain spinnerSelectedTitle and spinnerSelectedDetails, because the
     * dropdown and selected views are both filled here.
     */
    private void fillSpinView(int position, View view, boolean selected) {
        TextView title = view.findViewById(R.id.spinnerSelectedTitle);
        TextView details = view.findViewById(R.id.spinnerSelectedDetails);
        Resources res = activity.getResources();
        // The resource name comes from the position, so tier 2 reads tier_description_2.
        title.setText(ResourcesUtil.getString(res, "tier_description_" + position));

        VisibilityMap vm = maps.getLandMap(position);
        int resolution = vm.getResolution();
        int p1x = vm.getX();
        int p1y = vm.getY();
        // One resolution step east of the map origin marks the far edge of a single sector.
        int p2x = vm.getX() + resolution;
        double lat1 = Coordinates.yToLat(p1y);
        double lon1 = Coordinates.xToLon(p1x);
        double lon2 = Coordinates.xToLon(p2x);
        // Both points share lat1, so the result is the east-west width of a sector at that
        // latitude.
        Location.distanceBetween(lat1, lon1, lat1, lon2, distanceArray);
        TrailblazerState state = TrailblazerState.getInstance();
        UnitSystem us = state.getSettings().getUnitSystem();
        // The selected view uses the brief label and dropdown rows use the full one.
        SpannableStringBuilder sb = new SpannableStringBuilder(res.getText(selected ? R.string.sector_size_brief : R.string.sector_size));
        sb.append(" ");
        sb.append(us.formatLength(activity, distanceArray[0]));
        details.setText(sb);
    }

}
