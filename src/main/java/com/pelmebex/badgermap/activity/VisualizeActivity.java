package com.pelmebex.badgermap.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.fragment.ColorizeFragment;
import com.pelmebex.badgermap.fragment.FiltersFragment;

/**
 * Two tabs for the map's look: Colorize picks the data field the pins are coloured by, Filters
 * narrows the accounts shown. Both write what they choose straight to storage; MapFragment
 * rebuilds its tiles from it when it resumes.
 */
public class VisualizeActivity extends AppCompatActivity {
    Toolbar toolbar;
    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visualize);
        initUi();

        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___close);
        toolbar.setNavigationOnClickListener(v -> finish());

        viewPager.setAdapter(new VisualizePagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
    }

    private void initUi() {
        toolbar = findViewById(R.id.toolbarVisualize);
        tabLayout = findViewById(R.id.tabLayoutVisualize);
        viewPager = findViewById(R.id.viewPagerVisualize);
    }

    /**
     * Page 0 is Colorize, page 1 is Filters.
     */
    private class VisualizePagerAdapter extends FragmentPagerAdapter {

        VisualizePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new ColorizeFragment();
            }
            return new FiltersFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Colorize" : "Filters";
        }
    }
}
