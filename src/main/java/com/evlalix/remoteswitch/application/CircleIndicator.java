/*
 * Builds one dot view for each page of the pager's adapter and repaints all the dots whenever the
 * pager selects a page.
 */
package com.evlalix.remoteswitch.application;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One dot a page of a ViewPager; the current page's dot is white and selected, the others grey.
 */
public class CircleIndicator extends LinearLayout {

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        // Clearing first makes a repeated call rebuild the dots for the adapter's current count.
        removeAllViews();
        // Dots are 10 dp square. On a screen of density 2 that is 20 pixels, with 10 pixels of
        // margin on each side, so dot centres lie 40 pixels apart.
        int size = Math.round(10 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(new View(getContext()), params);
        }
        markPage(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markPage(position);
            }
        });
    }

    private void markPage(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Example: with three pages and position 1, the middle dot gets a white oval and is
            // marked selected, and the outer two get grey ovals.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : Color.GRAY);
            getChildAt(i).setBackground(dot);
            getChildAt(i).setSelected(i == position);
        }
    }
}
