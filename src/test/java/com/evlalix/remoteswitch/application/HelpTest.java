/*
 * Checks the two help pagers on the home screen: each button opens a ViewPager with as many pages
 * as its CircleIndicator has dots, showing the expected first image, with exactly one selected dot
 * that follows the current page.
 */
package com.evlalix.remoteswitch.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class HelpTest extends AppTest {

    @Test
    public void theWiringHelpShowsItsSixPagesWithOneDotEach() {
        check(R.id.wiringHelpButton, 6, R.drawable.help1_1);
    }

    @Test
    public void theHelpShowsItsElevenPagesWithOneDotEach() {
        check(R.id.helpButton, 11, R.drawable.help2_1);
    }

    private void check(int button, int pages, int firstPage) {
        MainActivity home = launch();
        home.findViewById(button).performClick();
        // Idles the main looper before the pager and dots are read.
        ShadowLooper.idleMainLooper();
        ViewPager pager = home.findViewById(R.id.viewpager);
        CircleIndicator dots = home.findViewById(R.id.indicator);
        assertEquals(pages, pager.getAdapter().getCount());
        assertEquals(pages, dots.getChildCount());
        assertEquals(firstPage, shadowOf(((ImageView) pager.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertSelected(dots, 0);
        // Moves to the next-to-last page, for example page 9 of 11, and the selected dot must
        // follow it.
        pager.setCurrentItem(pages - 2);
        assertSelected(dots, pages - 2);
    }

    private static void assertSelected(CircleIndicator dots, int page) {
        // Only the dot at page may be selected; every other dot must not be.
        for (int i = 0; i < dots.getChildCount(); i++) {
            View dot = dots.getChildAt(i);
            assertEquals(i == page, dot.isSelected());
        }
    }
}
