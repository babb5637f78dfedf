package com.evlalix.remoteswitch.application;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlalix.remoteswitch.application.fragment.LoopViewPagerFragment;
import com.evlalix.remoteswitch.application.fragment.WiringHelpFragment;

/**
 * Home screen: the saved groups in the active theme's colours, and the way to the other screens.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Id of the active theme row; Splash_screen reads it from the system settings.
     */
    static int themeID = 1;
    /**
     * Set while ColorPicker's colours are edited and not saved; the home screen then keeps them.
     */
    static boolean customTheme;
    /**
     * The group that ControlPanel shows.
     */
    static int groupIndex;
    static String[] groupIconNameArray = {"bedroom", "kitchen", "hall", "office"};
    static String[] groupIconTextArray = {"Bedroom", "Kitchen", "Hall", "Office"};
    /**
     * Switch icons in their off form; the on form ends in 'y'. ScanList gives a type-1 switch the
     * first and any other type the second.
     */
    static String[] blackSwitchIconNameArray = {"lightb", "fanb", "tvb", "plugb"};
    static String[] switchIconTextArray = {"Light", "Fan", "TV", "Plug"};

    SqlHandler sh = new SqlHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sh.openDB();
        if (!customTheme) {
            Cursor c = sh.getTheme(themeID);
            // A deleted active theme falls back to the first stored theme.
            if (!c.moveToFirst()) {
                c.close();
                c = sh.getAllTheme();
                c.moveToFirst();
                themeID = c.getInt(0);
            }
            for (int i = 0; i < 8; i++) {
                ColorPicker.fieldColor[i] = c.getString(i + 2);
            }
            c.close();
        }

        findViewById(R.id.mainLayout).setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[0]));
        LinearLayout menuBar = (LinearLayout) findViewById(R.id.menuBar);
        menuBar.setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[1]));
        TextView title = (TextView) findViewById(R.id.mainTitle);
        title.setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[2]));
        title.setTextColor(Color.parseColor(ColorPicker.fieldColor[6]));
        ((TextView) findViewById(R.id.mainText)).setTextColor(Color.parseColor(ColorPicker.fieldColor[4]));
        GridLayout grid = (GridLayout) findViewById(R.id.groupGrid);

        // Menu: groups, themes, account, wiring help and help
        for (int i = 0; i < menuBar.getChildCount(); i++) {
            ((Button) menuBar.getChildAt(i)).setTextColor(Color.parseColor(ColorPicker.fieldColor[5]));
        }
        openOnClick(R.id.groupsButton, ManageGroup.class);
        openOnClick(R.id.themesButton, ColorPicker.class);
        openOnClick(R.id.mySmartyButton, MySmarty.class);
        findViewById(R.id.wiringHelpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp(new WiringHelpFragment());
            }
        });
        findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp(new LoopViewPagerFragment());
            }
        });

        // One tile per group: its icon on the icon background, its name below
        Cursor c = sh.getAllgroups();
        while (c.moveToNext()) {
            final int group = c.getInt(0);
            LinearLayout itemLayout = new LinearLayout(getApplicationContext());
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            itemLayout.setPadding(0, Math.round(10 * Splash_screen.scaleX), 0, 0);
            ImageButton btn = new ImageButton(getApplicationContext());
            btn.setImageResource(getResources().getIdentifier(c.getString(1), "drawable", getPackageName()));
            btn.setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[3]));
            TextView textView = new TextView(getApplicationContext());
            textView.setTextColor(Color.parseColor(ColorPicker.fieldColor[7]));
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setText(c.getString(2));
            itemLayout.addView(btn, Math.round(200 * Splash_screen.scaleX), Math.round(200 * Splash_screen.scaleY));
            itemLayout.addView(textView);
            grid.addView(itemLayout);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    groupIndex = group;
                    startActivity(new Intent(getApplicationContext(), ControlPanel.class));
                }
            });
        }
        c.close();
        sh.close();
    }

    private void openOnClick(int button, final Class screen) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), screen));
            }
        });
    }

    private void showHelp(Fragment help) {
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, help).addToBackStack(null).commit();
    }
}
