/*
 * Shows achievements as three swipeable pages, for areas, points of interest and other kinds, each
 * page a fragment in a view pager, with a tab strip that follows the pager and also drives it.
 */
package org.fenrenex.trailblazer.android.achievement;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;

public class AchievementActivity extends AppCompatActivity {

    private static final G4ALogger LOG = G4ALogger.getLogger(AchievementActivity.class, LogLevel.INFO);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this call comes ahead
        // of setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievement);

        ViewPager viewPager = findViewById(R.id.achievement_pager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        Resources res = getResources();
        // Pages are added in tab order, and each one is paired with its localized tab title.
        adapter.addFragment(new AreaAchievementFragment(), res.getString(R.string.achievements_tab_area));
        adapter.addFragment(new PoiAchievementFragment(), res.getString(R.string.achievements_tab_poi));
        adapter.addFragment(new OtherAchievementFragment(), res.getString(R.string.achievements_tab_other));
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.achievement_tabs);
        // Builds one tab per pager page and keeps the selected tab and the swiped page in step;
        // the pager must already have its adapter when this runs.
        tabLayout.setupWithViewPager(viewPager);
    }

}
