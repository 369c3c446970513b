package com.calbelix.ioslocker15;

import android.support.v4.app.Fragment;
import android.support.v4.app.p;
import android.support.v4.app.s;

class IntroPagerAdapter extends s {
    protected static final String[] TITLES = new String[]{"1", "2", "3"};

    private int count = TITLES.length;

    public IntroPagerAdapter(p fm) {
        super(fm);
    }

    @Override
    public Fragment a(int position) {
        // Positions wrap by modulo, so any index maps to "1", "2" or "3"; e.g. position 4 gives
        // "2".
        return IntroFragment.newInstance(TITLES[position % TITLES.length]);
    }

    @Override
    public int b() {
        return count;
    }

    @Override
    public CharSequence c(int position) {
        return TITLES[position % TITLES.length];
    }
}
