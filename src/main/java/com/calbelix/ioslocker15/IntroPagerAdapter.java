/*
 * Gives a pager three intro pages. Each position maps through TITLES to the key IntroFragment uses
 * to pick its layout, and the modulo keeps any index in range; for example, position 4 gives 4 % 3
 * = 1, which is "2".
 */
package com.calbelix.ioslocker15;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class IntroPagerAdapter extends FragmentPagerAdapter {
    protected static final String[] TITLES = new String[]{"1", "2", "3"};

    private int count = TITLES.length;

    public IntroPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return IntroFragment.newInstance(TITLES[position % TITLES.length]);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position % TITLES.length];
    }
}
