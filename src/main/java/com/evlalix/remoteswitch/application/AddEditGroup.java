/*
 * Shows one stored group for editing. It loads the group row for ManageGroup.groupIndex and fills
 * in the icon and name, unless an unsaved choice from IconsGroupActivity is pending. It then
 * builds one row for each occupied slot, with that board's switches. Saving writes the icon and
 * the shown name back to the group row; removing a board empties its slot and deletes its device
 * instance. Every way out finishes this screen before starting the next, so the flags
 * unsavedAddEdit and SwitchIcon.switchLayout decide what the next screen loads.
 */
package com.evlalix.remoteswitch.application;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Edits the group ManageGroup.groupIndex: its icon and name, and the boards in its five slots.
 */
public class AddEditGroup extends Activity {

    /**
     * The views of the screen last created; IconsGroupActivity writes its choice into them.
     */
    static ImageButton button3;
    static TextView textView5;
    /**
     * Set while an icon and name chosen in IconsGroupActivity are not saved yet; the screen then
     * shows groupIconString and groupNameString instead of the stored ones.
     */
    static boolean unsavedAddEdit;
    static String groupIconString, groupNameString;
    SqlHandler sh = new SqlHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_group);
        findViewById(R.id.addEditLayout).setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[0]));
        button3 = (ImageButton) findViewById(R.id.button3);
        textView5 = (TextView) findViewById(R.id.textView5);
        textView5.setTextColor(Color.parseColor(ColorPicker.fieldColor[4]));
        LinearLayout boardList = (LinearLayout) findViewById(R.id.boardList);

        sh.openDB();
        Cursor c = sh.getGroup(ManageGroup.groupIndex);
        if (c.moveToFirst()) {
            // Without this check, a return from IconsGroupActivity would lose the pending choice,
            // because the stored icon and name would overwrite it.
            if (!unsavedAddEdit) {
                groupIconString = c.getString(1);
                groupNameString = c.getString(2);
            }
            // Group columns 3..7 hold the device instances of its five slots; 0 is an empty slot.
            for (int k = 0; k < 5; k++) {
                if (c.getInt(k + 3) != 0) {
                    // Example: if column 5 holds instance 12, this calls addBoardRow(boardList, 2,
                    // 12), and that row's Remove button later clears column 5.
                    addBoardRow(boardList, k, c.getInt(k + 3));
                }
            }
        }
        c.close();
        // getIdentifier looks the icon up as a drawable name in this package, since
        // groupIconString holds a name such as "hall", not a resource id. If no group row was
        // found and no unsaved choice is set, groupIconString keeps the value the static last
        // held.
        button3.setImageResource(getResources().getIdentifier(groupIconString, "drawable", getPackageName()));
        textView5.setText(groupNameString);

        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(IconsGroupActivity.class);
            }
        });

        findViewById(R.id.saveGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon comes from groupIconString but the name comes from the text view, so
                // what is saved is what the screen shows. Clearing unsavedAddEdit makes the next
                // visit load the stored values.
                sh.updateGroup(ManageGroup.groupIndex, 1, groupIconString, 0);
                sh.updateGroup(ManageGroup.groupIndex, 2, textView5.getText().toString(), 0);
                unsavedAddEdit = false;
                open(ManageGroup.class);
            }
        });

        findViewById(R.id.addBoard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pairing a new board happens in ScanList, which works on the same
                // ManageGroup.groupIndex.
                open(ScanList.class);
            }
        });
    }

    /**
     * One row a board: its address, a button that takes it out of the group, and its switches;
     * a tap on a switch opens SwitchIcon for it.
     */
    private void addBoardRow(LinearLayout boardList, final int slot, final int deviceInstance) {
        LinearLayout header = new LinearLayout(getApplicationContext());
        TextView address = new TextView(getApplicationContext());
        address.setTextColor(Color.parseColor(ColorPicker.fieldColor[4]));
        address.setText(sh.getDevMacIdFromDevInstance(deviceInstance));
        header.addView(address);
        Button remove = new Button(this);
        remove.setText("Remove");
        header.addView(remove);
        boardList.addView(header);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writing 0 into column slot + 3 marks the slot empty, which is the value onCreate
                // skips. The device instance is then deleted and the screen rebuilt, so the row
                // disappears.
                sh.updateGroup(ManageGroup.groupIndex, slot + 3, "", 0);
                sh.deleteDevice(deviceInstance);
                recreate();
            }
        });

        LinearLayout switches = new LinearLayout(getApplicationContext());
        Cursor d = sh.getDeviceInstance(deviceInstance);
        if (d.moveToFirst()) {
            // Device columns 3..8 hold the switch instances in position order.
            for (int j = 0; j < 6 && d.getInt(j + 3) > 0; j++) {
                final int switchId = d.getInt(j + 3);
                // A switch instance that is not found is skipped, but its cursor is still closed
                // below.
                Cursor s = sh.getSwitch(switchId);
                if (s.moveToFirst()) {
                    LinearLayout item = new LinearLayout(getApplicationContext());
                    item.setOrientation(LinearLayout.VERTICAL);
                    ImageButton icon = new ImageButton(getApplicationContext());
                    icon.setImageResource(getResources().getIdentifier(s.getString(2), "drawable", getPackageName()));
                    icon.setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[3]));
                    TextView name = new TextView(getApplicationContext());
                    name.setTextColor(Color.parseColor(ColorPicker.fieldColor[7]));
                    name.setText(s.getString(3));
                    // Icon sides are 120 units scaled by Splash_screen.scaleX and scaleY.
                    item.addView(icon, Math.round(120 * Splash_screen.scaleX), Math.round(120 * Splash_screen.scaleY));
                    item.addView(name);
                    switches.addView(item);
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing switchLayout makes SwitchIcon load this switch's stored
                            // icon and name rather than an earlier pick.
                            SwitchIcon.switchInstance = switchId;
                            SwitchIcon.switchLayout = false;
                            open(SwitchIcon.class);
                        }
                    });
                }
                s.close();
            }
        }
        d.close();
        boardList.addView(switches);
    }

    private void open(Class screen) {
        // Finishing first keeps this screen off the back stack, so each return here starts a new
        // instance that reloads from the database.
        finish();
        startActivity(new Intent(getApplicationContext(), screen));
    }

    @Override
    public void onBackPressed() {
        // Back leads to the group list rather than the previous screen, and leaves unsavedAddEdit
        // as it is.
        open(ManageGroup.class);
    }
}
