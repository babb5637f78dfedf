/*
 * Shows and edits an eight-colour theme, and loads and saves it through SqlHandler. onCreate fills
 * a spinner with "Select Theme" plus every stored theme, records each position's row id in
 * idArray, and paints the preview views from the static fieldColor array. Choosing a spinner entry
 * copies that theme's colours into fieldColor, makes it MainActivity.themeID and saves it as the
 * current setting. Tapping a preview view stores its slot in fieldId and fieldString and opens
 * PickColor; applyRGB then writes colR, colG, colB into that slot. Saving stores fieldColor as a
 * new named theme and restarts MainActivity.
 */
package com.evlalix.remoteswitch.application;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class ColorPicker extends AppCompatActivity {

    LinearLayout linear1, linear2, linear3, linearLayout, linearColour;
    TextView textView8, textView9, textView10, textView11;
    Button button6, button9, button10;
    EditText input;
    Spinner spinner;
    /**
     * Each use opens the database first and closes it after, so no connection stays open between
     * events.
     */
    SqlHandler sh = new SqlHandler(this);

    ArrayList<String> themeList;
    ArrayAdapter<String> themeAdapter;

    /**
     * Index 0–7 into fieldColor of the slot being edited; the click handlers set it, and applyRGB
     * both writes that slot and picks which view to repaint from it.
     */
    static int fieldId;
    /**
     * Label of the slot being edited, set next to fieldId; it is static like fieldId, so it
     * outlives this instance.
     */
    static String fieldString = "";
    /**
     * Channel values that applyRGB packs into one colour; anything above 255 is cut to 255 first.
     */
    int colR, colG, colB;
    /**
     * Eight colour strings in the order screen, menu bar, title bar, icon background, then main,
     * menu, title and icon text. Static and shared: DeleteThemes paints its background from slot
     * 0. Each slot must hold a string Color.parseColor accepts before onCreate calls
     * applyAllColor.
     */
    static String[] fieldColor = new String[8];
    /**
     * Maps spinner position to theme row id. Slot 0 is never written and stays 0 for the "Select
     * Theme" entry, and themes fill slots 1 on; onCreate sizes it to the stored themes.
     * DeleteThemes reads these same slots.
     */
    static int [] idArray = new int[20];
    /**
     * The ColorPicker on screen; PickColor hands the chosen colour to it.
     */
    static ColorPicker running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);
        // Published before any view is built, so the instance can be reached from outside as soon
        // as onCreate starts.
        running = this;

        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        linear1 = (LinearLayout) findViewById(R.id.linear1);
        linear2 = (LinearLayout) findViewById(R.id.linear2);
        linear3 = (LinearLayout) findViewById(R.id.linear3);
        linearColour = (LinearLayout) findViewById(R.id.linearColour);

        textView8 = (TextView) findViewById(R.id.textView8);
        textView9 = (TextView) findViewById(R.id.textView9);
        textView10 = (TextView) findViewById(R.id.textView10);
        textView11 = (TextView) findViewById(R.id.textView11);
        button6 = (Button) findViewById(R.id.button6);
        button9 = (Button) findViewById(R.id.button9);
        button10 = (Button) findViewById(R.id.button10);
        spinner = (Spinner) findViewById(R.id.spinner);

        themeList = new ArrayList<String>();
        themeList.add("Select Theme");

        sh.openDB();
        Cursor c = sh.getAllTheme();
        // One extra slot keeps position 0 for "Select Theme"; with 3 stored themes the array has
        // length 4 and ids land in slots 1 to 3.
        idArray = new int[c.getCount() + 1];
        int x=0, index = 0;
        String name;

        // Load every theme; remember the spinner position of the active one
        while ( c.moveToNext()) {
            // x is increased before use, so the first row lands at position 1, the same index its
            // name gets in themeList.
            x = x + 1;
            name = c.getString(1);
            themeList.add(name);
            idArray[x] = c.getInt(0);
            // If no stored id matches the active theme, index stays 0 and the spinner opens on
            // "Select Theme".
            if(MainActivity.themeID == c.getInt(0)){
               index=x;
            }
        }
        c.close();

        sh.close();

        themeAdapter = new ArrayAdapter<String>(ColorPicker.this, R.layout.support_simple_spinner_dropdown_item, themeList);
        spinner.setAdapter(themeAdapter);
        // If a selection event fires for this initial position, the listener's id != themeID test
        // skips reloading the theme already active.
        spinner.setSelection(index);
        applyAllColor();

        button9.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        button10.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DeleteThemes.class);
                startActivity(intent);
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                int pos = spinner.getSelectedItemPosition();
                int id  = idArray[pos];
                // id > 0 rules out position 0, whose slot is never written and holds 0, so picking
                // "Select Theme" changes nothing.
                if(id != MainActivity.themeID && id >0) {
                    sh.openDB();
                    Cursor c = sh.getTheme(id);
                    if(c.moveToFirst()){
                        // Columns 2 to 9 of the row hold the eight colours in fieldColor order,
                        // after the id and name in columns 0 and 1.
                        for (int i = 0; i < 8; i++) {
                            fieldColor[i] = c.getString(i+2);
                        }
                        // The theme is made active, marked as not custom, repainted and only then
                        // saved as the current system setting.
                        MainActivity.themeID = id;
                        MainActivity.customTheme = false;
                        applyAllColor();
                        sh.updateSystemSettings(id);
                    }
                    c.close();
                    sh.close();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of the eight handlers uses the fieldId that applyAllColor and applyRGB use
                // for the view it sits on. Marking the theme custom comes before PickColor opens.
                fieldId = 0;
                fieldString = "Screen Colour";
                MainActivity.customTheme = true;

                Intent intent = new Intent(getApplicationContext(), PickColor.class);
                startActivity(intent);
            }
        });

        linear1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fieldId = 1;
                fieldString = "Menu bar Colour";
                MainActivity.customTheme = true;

                Intent intent = new Intent(getApplicationContext(), PickColor.class);
                startActivity(intent);
            }
        });

        linear2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fieldId = 2;
                fieldString = "Title bar Colour";
                MainActivity.customTheme = true;

                Intent intent = new Intent(getApplicationContext(), PickColor.class);
                startActivity(intent);
            }
        });

        linear3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fieldId = 3;
                fieldString = "Icon Background";
                MainActivity.customTheme = true;

                Intent intent = new Intent(getApplicationContext(), PickColor.class);
                startActivity(intent);
            }
        });

        textView8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fieldId = 4;
                fieldString = "Main Text Colour";
                MainActivity.customTheme = true;

                Intent intent = new Intent(getApplicationContext(), PickColor.class);
                startActivity(intent);

            }
        });

        textView9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fieldId = 5;
                fieldString = "Menu Text Colour";
                MainActivity.customTheme = true;

                Intent intent = new Intent(getApplicationContext(), PickColor.class);
                startActivity(intent);
            }
        });

        textView10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fieldId = 6;
                fieldString = "Title Text Colour";
                MainActivity.customTheme = true;

                Intent intent = new Intent(getApplicationContext(), PickColor.class);
                startActivity(intent);
            }
        });

        textView11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fieldId = 7;
                fieldString = "Icon Text Colour";
                MainActivity.customTheme = true;

                Intent intent = new Intent(getApplicationContext(), PickColor.class);
                startActivity(intent);
            }
        });

        button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens MainActivity on top without finishing this activity.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });


    }

    /**
     * Asks for a name and, on OK, stores fieldColor as a new theme row. The returned id becomes
     * the active theme, then this task is cleared and MainActivity started fresh. Cancel only
     * closes the dialog.
     */
    private void showRenameDialog() {

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up for the name field; both buttons hide it again with the
        // input's window token.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Save Theme");
        alert.setMessage("Enter Name");

        input = new EditText(ColorPicker.this);
        input.setText("");
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                String text = input.getEditableText().toString();
                if (text == null) {
                    return;
                } else {
                    sh.openDB();
                    // The row id returned by addColor, cast to int, becomes the active theme id,
                    // and updateSystemSettings saves it.
                    MainActivity.themeID = (int) sh.addColor(text, fieldColor[0], fieldColor[1], fieldColor[2], fieldColor[3],
                                                                   fieldColor[4], fieldColor[5], fieldColor[6], fieldColor[7]);
                    sh.updateSystemSettings(MainActivity.themeID);
                    sh.close();
                }
                MainActivity.customTheme = false;
                dialog.dismiss();
                finish();
                // finishAffinity closes this activity and those below it in the task, so the new
                // MainActivity is the only one left.
                finishAffinity();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });

        alert.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        // Canceled.
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alert.create().show();
    }

    /**
     * Paints all eight preview views from fieldColor in slot order. Any entry Color.parseColor
     * cannot read makes it throw IllegalArgumentException.
     */
    public void applyAllColor(){
        linearLayout.setBackgroundColor(Color.parseColor(fieldColor[0]));
        linear1.setBackgroundColor(Color.parseColor(fieldColor[1]));
        linear2.setBackgroundColor(Color.parseColor(fieldColor[2]));
        linear3.setBackgroundColor(Color.parseColor(fieldColor[3]));
        textView8.setTextColor(Color.parseColor(fieldColor[4]));
        textView9.setTextColor(Color.parseColor(fieldColor[5]));
        textView10.setTextColor(Color.parseColor(fieldColor[6]));
        textView11.setTextColor(Color.parseColor(fieldColor[7]));
    }

    /**
     * Packs the channels into 0xRRGGBB and stores it as "#RRGGBB" in slot fieldId. It then paints
     * the linearColour swatch and only the one preview view for that slot. Example: colR 255, colG
     * 128, colB 0 gives 0xFF, then 0xFF80, then 0xFF8000, stored as "#FF8000".
     */
    public void applyRGB(){
        if(colR > 255) colR = 255;
        if(colG > 255) colG = 255;
        if(colB > 255) colB = 255;

        int pixel = colR;
        pixel = (pixel << 8) | colG;
        pixel = (pixel << 8) | colB;
        // The mask keeps the low 24 bits, so in-range channels always give exactly six upper-case
        // hex digits.
        String s = String.format("#%06X", (0xFFFFFF & pixel));
        fieldColor[fieldId] = s;
        linearColour.setBackgroundColor(Color.parseColor(fieldColor[fieldId]));
        switch (fieldId){
            case 0: linearLayout.setBackgroundColor(Color.parseColor(fieldColor[fieldId])); break;
            case 1: linear1.setBackgroundColor(Color.parseColor(fieldColor[fieldId])); break;
            case 2: linear2.setBackgroundColor(Color.parseColor(fieldColor[fieldId])); break;
            case 3: linear3.setBackgroundColor(Color.parseColor(fieldColor[fieldId])); break;
            case 4: textView8.setTextColor(Color.parseColor(fieldColor[fieldId])); break;
            case 5: textView9.setTextColor(Color.parseColor(fieldColor[fieldId])); break;
            case 6: textView10.setTextColor(Color.parseColor(fieldColor[fieldId])); break;
            case 7: textView11.setTextColor(Color.parseColor(fieldColor[fieldId])); break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this task's activities and starts a fresh MainActivity instead of returning
        // to the previous screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            finishAffinity();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
        return false;
    }
}
