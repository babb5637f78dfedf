/*
 * Supplies count image pages to a ViewPager, building each ImageView when the pager asks for it
 * and removing it when the pager drops it.
 */
package com.evlalix.remoteswitch.application;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The pages of one help: page k of help type t shows the drawable "help" + t + "_" + k.
 */
public class SamplePagerAdapter extends PagerAdapter {

    private final int type;
    private final int count;

    public SamplePagerAdapter(int type, int count) {
        this.type = type;
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so a view matches its key only
        // when they are the same object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView page = new ImageView(container.getContext());
        // Positions start at 0 but page names start at 1, so type 2 at position 0 loads "help2_1".
        page.setImageResource(container.getResources().getIdentifier("help" + type + "_" + (position + 1),
                "drawable", container.getContext().getPackageName()));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
