/*
 * Exercises the home screen and the group screens through their real activities, following each
 * screen change with next() and checking both the views and the database rows each action leaves.
 * One test covers the theme and settings seeding on launch. The others add, edit and delete
 * groups, change a switch's icon and name, and remove a board from a group, then confirm the
 * result on the home grid, in the control panel or in the group and device tables.
 */
package com.evlalix.remoteswitch.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class HomeAndGroupsTest extends AppTest {

    @Test
    public void launcherSeedsThemesAndSettingsAndASecondStartKeepsTheStoredTheme() {
        launch();
        assertEquals(2, count(db().getAllTheme()));
        assertEquals(1, count(db().getAllSystemSettings()));
        // The first launch seeds two themes and one settings row, and it puts "#b19a7a" in entry 0
        // of the static colour table.
        assertEquals("#b19a7a", ColorPicker.fieldColor[0]);

        // With settings pointing at theme 2, a relaunch paints the main layout in that theme and
        // does not seed again, so there are still two themes.
        db().updateSystemSettings(2);
        MainActivity home = launch();
        assertEquals(2, MainActivity.themeID);
        assertEquals(2, count(db().getAllTheme()));
        assertEquals(Color.parseColor("#e7ecfa"), ((ColorDrawable) home.findViewById(R.id.mainLayout).getBackground()).getColor());
    }

    @Test
    public void groupsAddedWithTheirIconsShowOnTheHomeScreenInTheThemeColours() {
        MainActivity home = launch();
        home.findViewById(R.id.groupsButton).performClick();
        ((ManageGroup) next()).findViewById(R.id.addGroup).performClick();
        // The first group is saved without choosing an icon; the second is saved after picking
        // icon 2.
        next().findViewById(R.id.saveGroup).performClick();
        ((ManageGroup) next()).findViewById(R.id.addGroup).performClick();
        pickGroupIcon((AddEditGroup) next(), 2).findViewById(R.id.saveGroup).performClick();
        ((ManageGroup) next()).onBackPressed();
        home = (MainActivity) next();

        GridLayout grid = home.findViewById(R.id.groupGrid);
        // They appear as Bedroom then Hall, so tile 1 is the second group, with the hall drawable
        // and the theme's colours on its button and label.
        assertEquals(Arrays.asList("Bedroom", "Hall"), texts(grid));
        LinearLayout tile = (LinearLayout) grid.getChildAt(1);
        ImageButton icon = (ImageButton) tile.getChildAt(0);
        assertEquals(R.drawable.hall, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(Color.parseColor("#49422f"), ((ColorDrawable) icon.getBackground()).getColor());
        assertEquals(Color.parseColor("#b4c9f6"), ((TextView) tile.getChildAt(1)).getCurrentTextColor());

        icon.performClick();
        // Tapping it records group index 2 and starts the ControlPanel.
        assertEquals(2, MainActivity.groupIndex);
        assertTrue(next() instanceof ControlPanel);
    }

    @Test
    public void aGroupsIconAndNameChange() {
        int group = group("Hall");
        AddEditGroup edit = pickGroupIcon(editFirstGroup(), 1);
        // Picking icon 1 fills the name field with Kitchen; on save the icon key is stored
        // lower-case in column 1 and the edited name in column 2.
        assertEquals("Kitchen", AddEditGroup.textView5.getText().toString());
        AddEditGroup.textView5.setText("Cooking");
        edit.findViewById(R.id.saveGroup).performClick();

        Cursor c = db().getGroup(group);
        c.moveToFirst();
        assertEquals("kitchen", c.getString(1));
        assertEquals("Cooking", c.getString(2));
        c.close();
    }

    @Test
    public void aSwitchIconAndNameChangeAndControlPanelShowsThem() throws Exception {
        group("Hall", "C4:4F:33:00:00:01");
        AddEditGroup edit = editFirstGroup();
        // Child 1 of boardList holds the first board's switch rows; row 2 is its third switch,
        // which gets icon 2 of the picker, named TV.
        LinearLayout switches = (LinearLayout) ((LinearLayout) edit.findViewById(R.id.boardList)).getChildAt(1);
        ((LinearLayout) switches.getChildAt(2)).getChildAt(0).performClick();
        SwitchIcon switchIcon = (SwitchIcon) next();
        assertEquals("Light", ((TextView) switchIcon.findViewById(R.id.switchName)).getText().toString());
        switchIcon.findViewById(R.id.switchIconButton).performClick();
        GridLayout icons = next().findViewById(R.id.gLayout);
        ((LinearLayout) icons.getChildAt(2)).getChildAt(0).performClick();
        switchIcon = (SwitchIcon) next();
        TextView name = switchIcon.findViewById(R.id.switchName);
        assertEquals("TV", name.getText().toString());
        name.setText("Telly");
        // Saving returns to the group editor, and the control panel then shows tile 2 as tvb with
        // the new name.
        switchIcon.findViewById(R.id.saveSwitch).performClick();
        assertTrue(next() instanceof AddEditGroup);

        MainActivity home = launch();
        ((LinearLayout) ((GridLayout) home.findViewById(R.id.groupGrid)).getChildAt(0)).getChildAt(0).performClick();
        ControlPanel panel = (ControlPanel) next();
        LinearLayout tile = (LinearLayout) ((GridLayout) panel.findViewById(R.id.grid)).getChildAt(2);
        assertEquals("tvb", tile.getChildAt(0).getContentDescription().toString());
        assertEquals("Telly", ((TextView) tile.getChildAt(1)).getText().toString());
    }

    @Test
    public void aBoardIsRemovedFromTheGroup() {
        int group = group("Hall", "C4:4F:33:00:00:01", "C4:4F:33:00:00:02");
        AddEditGroup edit = editFirstGroup();
        LinearLayout boards = edit.findViewById(R.id.boardList);
        // Each board is listed as its address, a Remove button and its four switches.
        assertEquals(Arrays.asList("C4:4F:33:00:00:01", "Remove", "Light", "Light", "Light", "Fan",
                "C4:4F:33:00:00:02", "Remove", "Light", "Light", "Light", "Fan"), texts(boards));
        ((LinearLayout) boards.getChildAt(0)).getChildAt(1).performClick();

        // Removing the first board sets group column 3 to 0, keeps B's instance 2 in column 4 and
        // leaves one device instance.
        Cursor c = db().getGroup(group);
        c.moveToFirst();
        assertEquals(Arrays.asList(0, 2), Arrays.asList(c.getInt(3), c.getInt(4)));
        c.close();
        assertEquals(1, count(db().getAllDeviceInstances()));
    }

    @Test
    public void aGroupIsDeleted() {
        group("Hall");
        group("Office");
        launch().findViewById(R.id.groupsButton).performClick();
        ListView list = next().findViewById(R.id.groupList);
        // In the dialog, item 1 deletes the group, while editFirstGroup picks item 0 to edit it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);

        Cursor c = db().getAllgroups();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Office", c.getString(2));
        c.close();
    }

    /**
     * Opens group management, taps the first listed group and picks the dialog's first item to
     * reach the editor.
     */
    private AddEditGroup editFirstGroup() {
        launch().findViewById(R.id.groupsButton).performClick();
        ListView list = next().findViewById(R.id.groupList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        return (AddEditGroup) next();
    }

    /**
     * button3 opens the group icon grid; tapping the cell at index returns to the editor with that
     * icon chosen.
     */
    private AddEditGroup pickGroupIcon(AddEditGroup edit, int index) {
        edit.findViewById(R.id.button3).performClick();
        GridLayout icons = next().findViewById(R.id.grid);
        ((LinearLayout) icons.getChildAt(index)).getChildAt(0).performClick();
        return (AddEditGroup) next();
    }
}
