package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;

public class GalleryActiveAreaAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<String> urls;
    private SparseArray<Fragment> fragmentMap;

    public GalleryActiveAreaAdapter(FragmentManager fragmentManager, ArrayList<String> urls) {
        super(fragmentManager);
        this.urls = urls;
        this.fragmentMap = new SparseArray<Fragment>();
    }

    @Override
    public Fragment getItem(int item) {
        return GalleryActiveAreaPageFragment.newInstance(urls.get(item));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Fragments are kept by position so the activity can reach the page on screen, including
        // those restored from saved state, which never pass through getItem. destroyItem drops the
        // entry, so only live pages are found.
        fragmentMap.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentMap.remove(position);

        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for a position whose fragment has not been created yet or has already been
     * destroyed.
     */
    public Fragment getFragmentAtPosition(int position) {
        return fragmentMap.get(position);
    }
}
