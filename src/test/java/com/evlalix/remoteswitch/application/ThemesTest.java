/*
 * Tests for the theme screen ColorPicker, opened from home by themes(). They cover choosing a
 * theme with the spinner through choose, editing a colour in PickColor, saving under a new name,
 * deleting themes in DeleteThemes and the way back home. The checks read background colours
 * through the background helper, the static MainActivity.themeID and ColorPicker.fieldColor, and
 * the theme and settings rows in the database.
 */
package com.evlalix.remoteswitch.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class ThemesTest extends AppTest {

    @Test
    public void aThemeChosenInTheSpinnerIsAppliedStoredAndShownEverywhereAlsoAfterANewStart() {
        ColorPicker picker = themes();
        choose(picker, 2);
        // Position 2 is theme id 2. Its colour must show at once on the picker's own layout.
        assertEquals(Color.parseColor("#e7ecfa"), background(picker.linearLayout));
        assertEquals(2, MainActivity.themeID);
        picker.findViewById(R.id.button6).performClick();
        MainActivity home = (MainActivity) next();
        assertEquals(Color.parseColor("#e7ecfa"), background(home.findViewById(R.id.mainLayout)));
        home.findViewById(R.id.groupsButton).performClick();
        assertEquals(Color.parseColor("#e7ecfa"), background(next().findViewById(R.id.manageLayout)));

        // The static is reset by hand; the launch below must read the active theme back from the
        // stored settings.
        MainActivity.themeID = 1;
        home = launch();
        assertEquals(2, MainActivity.themeID);
        assertEquals(Color.parseColor("#ffffff"), background(home.findViewById(R.id.menuBar)));
    }

    @Test
    public void aColourEditedWithPickColorShowsUntilAnotherThemeIsChosen() {
        ColorPicker picker = themes();
        picker.linear1.performClick();
        PickColor pick = (PickColor) next();
        // PickColor starts from field 1's current colour, split into red f1, green d9 and blue ac.
        assertEquals(0xf1, pick.seekRed.getProgress());
        assertEquals(0xd9, pick.seekGreen.getProgress());
        assertEquals(0xac, pick.seekBlue.getProgress());
        pick.seekRed.setProgress(0x10);
        pick.seekGreen.setProgress(0x20);
        pick.seekBlue.setProgress(0x30);
        pick.findViewById(R.id.pickOk).performClick();
        // The three seek values 0x10, 0x20 and 0x30 are joined as "#102030" into field 1. Its
        // preview and the layout colour follow.
        assertEquals("#102030", ColorPicker.fieldColor[1]);
        assertEquals(Color.parseColor("#102030"), background(picker.linear1));
        assertEquals(Color.parseColor("#102030"), background(picker.linearColour));

        picker.findViewById(R.id.button6).performClick();
        assertEquals(Color.parseColor("#102030"), background(next().findViewById(R.id.menuBar)));
        // Choosing a stored theme replaces the edited colour, so the home menu bar goes back to
        // the theme's "#ffffff".
        choose(picker, 2);
        picker.findViewById(R.id.button6).performClick();
        assertEquals(Color.parseColor("#ffffff"), background(next().findViewById(R.id.menuBar)));
    }

    @Test
    public void savingUnderANameAddsAThemeThatBecomesActive() {
        ColorPicker picker = themes();
        ColorPicker.fieldColor[0] = "#123456";
        picker.findViewById(R.id.button9).performClick();
        picker.input.setText("Mine");
        clickOk();
        // Two themes are already stored, so the new one gets id 3 and becomes the active theme.
        assertEquals(3, MainActivity.themeID);
        Cursor c = db().getTheme(3);
        assertTrue(c.moveToFirst());
        assertEquals("Mine", c.getString(1));
        assertEquals("#123456", c.getString(2));
        c.close();
        Cursor settings = db().getAllSystemSettings();
        settings.moveToFirst();
        // Column 0 of the settings row holds the active theme id, the value a new start reads
        // back.
        assertEquals(3, settings.getInt(0));
        settings.close();
        assertEquals(Color.parseColor("#123456"), background(next().findViewById(R.id.mainLayout)));
    }

    @Test
    public void deleteThemesListsTheOwnThemesAndDeletesTheTickedOnes() {
        launch();
        SqlHandler sh = db();
        sh.addColor("Night", "#000000", "#111111", "#222222", "#333333", "#444444", "#555555", "#666666", "#777777");
        sh.addColor("Day", "#ffffff", "#eeeeee", "#dddddd", "#cccccc", "#bbbbbb", "#aaaaaa", "#999999", "#888888");
        ColorPicker picker = themes();
        picker.findViewById(R.id.button10).performClick();
        DeleteThemes delete = (DeleteThemes) next();
        ListView list = delete.findViewById(R.id.list);
        // Only the two added themes are listed; the two already stored are not.
        assertEquals(2, list.getCount());
        assertEquals("Night", list.getItemAtPosition(0));
        list.setItemChecked(0, true);
        delete.findViewById(R.id.button13).performClick();

        Spinner spinner = next().findViewById(R.id.spinner);
        // Five spinner entries drop to four after "Night" is deleted, so "Day" moves to position
        // 3. Theme 3 no longer exists.
        assertEquals(4, spinner.getCount());
        assertEquals("Day", spinner.getItemAtPosition(3));
        assertFalse(db().getTheme(3).moveToFirst());
    }

    @Test
    public void twentyAndMoreThemesAllShowAndCanBeChosen() {
        launch();
        for (int i = 0; i < 19; i++) {
            db().addColor("T" + i, "#000000", "#111111", "#222222", "#333333", "#444444", "#555555", "#666666", "#777777");
        }
        ColorPicker picker = themes();
        // Adding 19 themes to the 2 already stored makes 21. The spinner shows one entry more, 22,
        // and position 21 selects theme id 21.
        assertEquals(22, ((Spinner) picker.findViewById(R.id.spinner)).getCount());
        choose(picker, 21);
        assertEquals(21, MainActivity.themeID);
    }

    @Test
    public void theHomeButtonAndBackReturnHome() {
        ColorPicker picker = themes();
        picker.findViewById(R.id.button10).performClick();
        // Button 11 on the delete screen leads back to ColorPicker.
        next().findViewById(R.id.button11).performClick();
        picker = (ColorPicker) next();
        picker.findViewById(R.id.button6).performClick();
        assertTrue(next() instanceof MainActivity);
        // The back key must finish the picker and open home.
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(picker.isFinishing());
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void applyRgbCapsEachPartAt255AndWritesSixHexDigits() {
        ColorPicker picker = themes();
        ColorPicker.fieldId = 4;
        // 300 is capped at 255 and gives FF. 128 gives 80, and 0 gives 00, so the result is
        // "#FF8000".
        picker.colR = 300;
        picker.colG = 128;
        picker.colB = 0;
        picker.applyRGB();
        assertEquals("#FF8000", ColorPicker.fieldColor[4]);
        // textView8 takes field 4's colour as its text colour.
        assertEquals(Color.parseColor("#FF8000"), picker.textView8.getCurrentTextColor());
        picker.colR = 1;
        picker.colG = 2;
        picker.colB = 3;
        // Each part is written as two hex digits, so 1, 2 and 3 become "#010203" and not "#123".
        picker.applyRGB();
        assertEquals("#010203", ColorPicker.fieldColor[4]);
    }

    private ColorPicker themes() {
        launch().findViewById(R.id.themesButton).performClick();
        return (ColorPicker) next();
    }

    private static void choose(ColorPicker picker, int position) {
        ((Spinner) picker.findViewById(R.id.spinner)).setSelection(position);
        // Running the main looper delivers the queued selection callback. Without it, the theme
        // would not be applied before the checks.
        ShadowLooper.idleMainLooper();
    }

    private static int background(View view) {
        // Throws ClassCastException when the view's background is not a plain colour drawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
