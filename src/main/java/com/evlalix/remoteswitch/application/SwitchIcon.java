/*
 * Loads the switch row for switchInstance, unless switchLayout says a pick from
 * IconsSwitchActivity is pending, and shows that icon and name. Tapping the icon opens
 * IconsSwitchActivity. Save writes the icon and the typed name to the switch and returns to
 * AddEditGroup, while Back returns without saving. Both ways out clear switchLayout, so the next
 * visit reloads the stored values.
 */
package com.evlalix.remoteswitch.application;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

/**
 * Edits the icon and name of one switch instance.
 */
public class SwitchIcon extends Activity {

    /**
     * The icon and name chosen in IconsSwitchActivity; switchLayout tells that they are set.
     */
    static String selectedSWIconName, selectedSWName;
    static boolean switchLayout;
    /**
     * The switch instance being edited, set by AddEditGroup.
     */
    static int switchInstance;
    SqlHandler sh = new SqlHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_icon);
        findViewById(R.id.switchIconLayout).setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[0]));
        ImageButton icon = (ImageButton) findViewById(R.id.switchIconButton);
        final EditText name = (EditText) findViewById(R.id.switchName);
        name.setTextColor(Color.parseColor(ColorPicker.fieldColor[4]));

        sh.openDB();
        // Columns 2 and 3 of the switch row hold the icon name and the switch name; if no row is
        // found, the statics keep their last values.
        if (!switchLayout) {
            Cursor c = sh.getSwitch(switchInstance);
            if (c.moveToFirst()) {
                selectedSWIconName = c.getString(2);
                selectedSWName = c.getString(3);
            }
            c.close();
        }
        icon.setImageResource(getResources().getIdentifier(selectedSWIconName, "drawable", getPackageName()));
        icon.setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[3]));
        name.setText(selectedSWName);

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen is finished before the picker starts, so a pick can only reach a
                // later SwitchIcon through the static fields.
                finish();
                startActivity(new Intent(getApplicationContext(), IconsSwitchActivity.class));
            }
        });

        findViewById(R.id.saveSwitch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The saved icon is the last one picked and the saved name is what the text field
                // holds now, so a typed edit is saved even without a new pick.
                sh.updateSwitchIcon(switchInstance, selectedSWIconName);
                sh.updateSwitchName(switchInstance, name.getText().toString());
                switchLayout = false;
                finish();
                startActivity(new Intent(getApplicationContext(), AddEditGroup.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag drops any unsaved pick, so the next open reloads the stored switch.
        switchLayout = false;
        finish();
        startActivity(new Intent(getApplicationContext(), AddEditGroup.class));
    }
}
