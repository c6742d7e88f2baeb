/*
 * Supplies a ViewPager with pages from a caller-built list of fragments, where each position maps
 * to the fragment and the title at the same index.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of a ViewPager, one fragment each, with optional tab titles (null gives no titles).
 */
public class FragmentPageAdapter extends FragmentPagerAdapter {
    /**
     * Kept by reference, so getCount follows the caller's list. A non-null titles array needs at
     * least as many entries as there are fragments, because getPageTitle indexes it by position.
     */
    private List<BaseFragment> fragments;
    private String[] titles;

    public FragmentPageAdapter(FragmentManager fragmentManager, List<BaseFragment> fragments, String[] titles) {
        super(fragmentManager);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles == null ? null : titles[position];
    }
}
