/*
 * Builds the new-measurement screen: a Quick tab and an Overnight tab bound to a ViewPager, plus
 * an options menu. The pager shows QuickCorrelationFragment at position 0 and
 * OvernightCorrelationFragment at position 1, created by the inner adapter. Tabs and pager stay in
 * sync both ways: a swipe moves the tab through TabLayoutOnPageChangeListener, and a tab tap sets
 * the pager item. The menu's settings item is forwarded to the host activity, which must implement
 * SettingsListener.
 */
package eu.alvavan.common.android.ui.correlation.measurement;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import eu.alvavan.common.android.ui.UiResources.LayoutIds;
import eu.alvavan.common.android.ui.UiResources.MenuIds;
import eu.alvavan.common.android.ui.UiResources.StringIds;
import eu.alvavan.common.android.ui.UiResources.UiIds;
import eu.alvavan.common.android.ui.fragments.BaseFragment;

public class NewMeasurementFragment extends BaseFragment {

    private SettingsListener settingsListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        showMessage(StringIds.Start_Measurement);

        View root = inflater.inflate(LayoutIds.fragment_new_measurement, container, false);

        final TabLayout tabLayout = (TabLayout) root.findViewById(UiIds.tabLayout);
        // Tab order must match the positions handled in TabPagerAdapter.getItem: 0 for Quick, 1
        // for Overnight.
        tabLayout.addTab(tabLayout.newTab().setText(StringIds.Quick));
        tabLayout.addTab(tabLayout.newTab().setText(StringIds.Overnight));
        final ViewPager viewPager = (ViewPager) root.findViewById(UiIds.viewpager);
        // The child fragment manager owns the page fragments because they are nested inside this
        // fragment. The page count is the tab count, two here.
        final TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Keeps the selected tab in step when the user swipes pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab position doubles as pager index because both were set up in the same order.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return root;
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement SettingsListener fails here with a
            // ClassCastException.
            this.settingsListener = (SettingsListener) activity;
        } catch (ClassCastException castException) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.fragment_new_measurement_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();

        // Only the settings item is handled here; every item is still passed to super.
        if (menuId == UiIds.ibCorrelationSettings) {
            settingsListener.onSettingsRequested();
        }

        return super.onOptionsItemSelected(item);
    }

    public interface SettingsListener {
        void onSettingsRequested();
    }

    /**
     * FragmentPagerAdapter calls getItem only for a position whose fragment is not yet in the
     * child manager, so each page is built once and then reused.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        int tabCount;

        TabPagerAdapter(FragmentManager fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions above 1 return null. With a count of two, only 0 and 1 are requested.
            switch (position) {
                case 0:
                    return new QuickCorrelationFragment();
                case 1:
                    return new OvernightCorrelationFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }


}
