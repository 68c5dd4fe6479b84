/*
 * Supplies fragments for a tabbed ViewPager and chooses the page set by the navigation resource id
 * given to setMenu. navigation150 yields Status, Satellites and Setup. navigation500 adds Trips
 * and Mark before Setup. Any other id gives Status, Satellites, Trips and Setup.
 */
package com.obdetia.skypro.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.obdetia.skypro.R;
import com.obdetia.skypro.ui.fragment.MarkFragment;
import com.obdetia.skypro.ui.fragment.SatellitesFragment;
import com.obdetia.skypro.ui.fragment.SetupFragment;
import com.obdetia.skypro.ui.fragment.StatusFragment;
import com.obdetia.skypro.ui.fragment.TripsFragment;

public class TabViewPagerAdapter extends FragmentStatePagerAdapter {

    private int mResourceId;
    /**
     * Defaults to 4, matching the default branch's page set until setMenu is called.
     */
    private int mItemCount = 4;

    public TabViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * menuCount becomes getCount, so it is expected to equal the chosen branch's page count: 3, 5
     * or 4. Positions past that branch's cases make getItem return null.
     */
    public void setMenu(int resourceId, int menuCount){
        mResourceId = resourceId;
        mItemCount = menuCount;
    }

    @Override
    public Fragment getItem(int position) {
        if (mResourceId == R.id.navigation150){
            switch (position) {
                case 0:
                    return StatusFragment.newInstance();

                case 1:
                    return SatellitesFragment.newInstance();

                case 2:
                    return SetupFragment.newInstance();
            }
        } else if (mResourceId == R.id.navigation500){
            switch (position) {
                case 0:
                    return StatusFragment.newInstance();

                case 1:
                    return SatellitesFragment.newInstance();

                case 2:
                    return TripsFragment.newInstance();

                case 3:
                    return MarkFragment.newInstance();

                case 4:
                    return SetupFragment.newInstance();
            }
        } else {
            switch (position) {
                case 0:
                    return StatusFragment.newInstance();

                case 1:
                    return SatellitesFragment.newInstance();

                case 2:
                    return TripsFragment.newInstance();

                case 3:
                    return SetupFragment.newInstance();
            }
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Page " + position;
    }

    @Override
    public int getCount() {
        return mItemCount;
    }

    /**
     * POSITION_NONE makes the ViewPager drop and recreate every page when notifyDataSetChanged is
     * called, which lets a new setMenu choice take effect.
     */
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
