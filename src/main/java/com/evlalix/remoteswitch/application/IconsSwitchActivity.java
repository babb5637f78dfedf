/*
 * Shows a scrollable grid of switch icons for choosing the icon of a switch, with one image button
 * and caption for each entry of MainActivity.blackSwitchIconNameArray. onCreate applies the
 * ColorPicker.fieldColor theme and scales margins and cell sizes by Splash_screen.scaleX and
 * scaleY. It then adds each cell to the gLayout grid. Tapping a cell stores the chosen caption and
 * drawable name in static fields of SwitchIcon and sets its switchLayout flag, then starts
 * SwitchIcon and finishes this activity. The surrounding layout and button15 both return to
 * SwitchIcon with nothing stored.
 */
package com.evlalix.remoteswitch.application;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class IconsSwitchActivity extends Activity {
    RelativeLayout iconLinear;
    ScrollView scrollView2;
    Button button15;
    TextView textView4;
    /**
     * These static references are shared by every instance. Index i of the name array is a
     * drawable name and index i of the text array is its caption, so the text array must be no
     * shorter.
     */
    static String[] switchIconNameArray = MainActivity.blackSwitchIconNameArray;
    static String[] switchIconTextArray = MainActivity.switchIconTextArray;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icons_of_switch_activity);

        iconLinear = findViewById(R.id.iconLinear);
        scrollView2 = findViewById(R.id.scrollView2);
        button15 = findViewById(R.id.button15);
        textView4 = findViewById(R.id.textView4);
        // Indices 6, 2 and 3 of ColorPicker.fieldColor give the header text, header background and
        // scroll area colors. Color.parseColor throws IllegalArgumentException if a value is not a
        // parsable color string.
        textView4.setTextColor(Color.parseColor(ColorPicker.fieldColor[6]));
        textView4.setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[2]));
        scrollView2.setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[3]));

        GridLayout gLayout = findViewById(R.id.gLayout);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) iconLinear.getLayoutParams();
        // Only the side margins are scaled: 16 base pixels times scaleX, which gives 32 at scaleX
        // 2. The top and bottom margins stay 0.
        params.setMargins(Math.round(16 * Splash_screen.scaleX), 0, Math.round(16 * Splash_screen.scaleX), 0);
        iconLinear.setLayoutParams(params);

        // Both the background layout and button15 lead back to SwitchIcon and finish this screen,
        // so it does not stay on the back stack.
        iconLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IconsSwitchActivity.this, SwitchIcon.class);
                startActivity(intent);
                finish();
            }
        });

        button15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IconsSwitchActivity.this, SwitchIcon.class);
                startActivity(intent);
                finish();
            }
        });

        // One grid cell per switch icon: image button with its caption below
        for (int count = 0; count < switchIconNameArray.length; count++) {
            LinearLayout itemLayout = new LinearLayout(getApplicationContext());
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            itemLayout.setPadding(0,Math.round(10*Splash_screen.scaleX),0,0);
            TextView textView = new TextView(getApplicationContext());
            textView.setTextColor(Color.parseColor(ColorPicker.fieldColor[7]));
            textView.setTextSize(12);
            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(Math.round(150 * Splash_screen.scaleX), ViewGroup.LayoutParams.WRAP_CONTENT,1);
            textView.setLayoutParams(textViewParams);
            textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            textView.setText(switchIconTextArray[count]);
            final ImageButton btn = new ImageButton(getApplicationContext());
            // The id is the array index, which the click handler reads back to look up the chosen
            // icon.
            btn.setId(count);
            btn.setBackgroundResource(getResources().getIdentifier(switchIconNameArray[count], "drawable", getPackageName()));
            // Cells are 150 base pixels per side, scaled separately on each axis. At scaleX 1 and
            // scaleY 2 a cell measures 150 by 300.
            itemLayout.addView(btn, Math.round(150 * Splash_screen.scaleX), Math.round(150 * Splash_screen.scaleY));
            itemLayout.addView(textView);
            gLayout.addView(itemLayout);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int id = btn.getId();
                    SwitchIcon.selectedSWName = switchIconTextArray[id];
                    SwitchIcon.selectedSWIconName = switchIconNameArray[id];
                    // The selection reaches SwitchIcon through its static fields rather than
                    // intent extras, and switchLayout is set to true along with them.
                    SwitchIcon.switchLayout = true;
                    Intent intent = new Intent(IconsSwitchActivity.this, SwitchIcon.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }
}
