/*
 * Shows a scrollable grid of group icons so the user can pick one for the group being added or
 * edited, with one image button and caption for each entry of MainActivity.groupIconNameArray.
 * onCreate colors the header and scroll area from ColorPicker.fieldColor, and scales the margins
 * and cell sizes by Splash_screen.scaleX and scaleY. It then builds the cells. Picking a cell
 * writes the chosen drawable name and caption straight into static fields of AddEditGroup and
 * starts that activity again. Tapping the surrounding layout returns there and finishes this one.
 */
package com.evlalix.remoteswitch.application;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class IconsGroupActivity extends Activity {
    RelativeLayout relative;
    LinearLayout lin2;
    GridLayout grid;
    TextView textView7;
    ScrollView scrollView3;
    /**
     * These are parallel arrays: index i of the name array is a drawable resource name and index i
     * of the text array is its caption. The text array must be at least as long, since the loop
     * indexes it by the name array's length.
     */
    String[] groupIconName = MainActivity.groupIconNameArray;
    String[] groupIconText = MainActivity.groupIconTextArray;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icons_of_group_activity);

        relative = findViewById(R.id.relative);
        lin2 = findViewById(R.id.lin2);
        grid = findViewById(R.id.grid);
        textView7 = findViewById(R.id.textView7);
        scrollView3 = findViewById(R.id.scrollView3);

        textView7.setTextColor(Color.parseColor(ColorPicker.fieldColor[6]));
        textView7.setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[2]));
        scrollView3.setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[3]));

        ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) lin2.getLayoutParams();
        // Margins are base pixel values times the screen scale factors. With scaleX 1.5 and scaleY
        // 2, the sides become 24 and the top becomes 760.
        params2.setMargins(Math.round(16 * Splash_screen.scaleX), Math.round(380 * Splash_screen.scaleY),Math.round(16 * Splash_screen.scaleX),0);
        lin2.setLayoutParams(params2);

        // Tapping the background outside the grid goes back to AddEditGroup without a selection
        // and closes this screen.
        relative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IconsGroupActivity.this, AddEditGroup.class);
                startActivity(intent);
                finish();
            }
        });

        // Marks the add/edit form as changed as soon as the picker opens, whether or not an icon
        // is chosen afterwards.
        AddEditGroup.unsavedAddEdit = true;

        // One grid cell per group icon: image button with its caption below
        for (int count = 0; count < groupIconName.length; count++) {
            LinearLayout itemLayout = new LinearLayout(getApplicationContext());
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            itemLayout.setPadding(0, Math.round(10 * Splash_screen.scaleX), 0, 0);
            TextView textView = new TextView(getApplicationContext());
            textView.setTextColor(Color.parseColor(ColorPicker.fieldColor[7]));
            textView.setTextSize(12);
            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(Math.round(148 * Splash_screen.scaleX), ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textView.setLayoutParams(textViewParams);
            textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            textView.setText(groupIconText[count]);
            final ImageButton btn = new ImageButton(getApplicationContext());
            // The view id doubles as the array index, so the click handler can tell which icon was
            // tapped.
            btn.setId(count);
            // getIdentifier returns 0 when no drawable has that name, which leaves the button
            // without a background.
            btn.setBackgroundResource(getResources().getIdentifier(groupIconName[count], "drawable", getPackageName()));
            // Each button is 148 base pixels per side, scaled separately on each axis. At scales
            // 1.5 and 2 it measures 222 by 296.
            itemLayout.addView(btn, Math.round(148 * Splash_screen.scaleX),Math.round(148 * Splash_screen.scaleY));
            itemLayout.addView(textView);
            grid.addView(itemLayout);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int id = btn.getId();
                    int iconID = getResources().getIdentifier(groupIconName[id], "drawable", getPackageName());
                    // AddEditGroup.button3 and textView5 are static views of the editor, and they
                    // are updated here directly before the editor is started.
                    AddEditGroup.button3.setImageResource(iconID);
                    AddEditGroup.textView5.setText(groupIconText[id]);
                    AddEditGroup.groupIconString = groupIconName[id];
                    AddEditGroup.groupNameString = groupIconText[id];
                    Intent back_to_Add_Edit_Group_Activity = new Intent(IconsGroupActivity.this, AddEditGroup.class);
                    startActivity(back_to_Add_Edit_Group_Activity);
                }
            });
        }
    }
}
