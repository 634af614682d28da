package com.beldalia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.beldalia.fargment.BannerSlideFragment;

import java.util.ArrayList;

/**
 * Pager for banner slides, built from parallel lists of thumbnail and link strings. One
 * BannerSlideFragment is created per pair in the constructor and served by position.
 */
public class BannerPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> thumbs = new ArrayList<>();
    private ArrayList<String> urls = new ArrayList<>();
    private ArrayList<BannerSlideFragment> list = new ArrayList<>();

    public BannerPagerAdapter(FragmentManager fm, ArrayList<String> thumbs, ArrayList<String> urls) {
        super(fm);
        this.thumbs = thumbs;
        this.urls = urls;
        // The loop runs over thumbs, so urls must hold at least as many entries or get(i) throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < thumbs.size(); i++) {
            list.add(BannerSlideFragment.newInstance(thumbs.get(i), urls.get(i)));
        }
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
