/*
 * Opens with the three bars set to the red, green and blue parts of the colour string in
 * ColorPicker.fieldColor[fieldId], and a swatch of that colour. Moving any bar repaints the swatch
 * from all three bars. OK copies the three values into the running ColorPicker, lets it apply them
 * and closes this screen.
 */
package com.evlalix.remoteswitch.application;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Sets red, green and blue for ColorPicker's field fieldId, starting from its current colour, and
 * hands them to the running ColorPicker.
 */
public class PickColor extends Activity {

    SeekBar seekRed, seekGreen, seekBlue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_color);
        ((TextView) findViewById(R.id.pickTitle)).setText(ColorPicker.fieldString);
        final View swatch = findViewById(R.id.pickSwatch);
        seekRed = (SeekBar) findViewById(R.id.seekRed);
        seekGreen = (SeekBar) findViewById(R.id.seekGreen);
        seekBlue = (SeekBar) findViewById(R.id.seekBlue);

        // Example: a field colour of #FF8000 sets the bars to 255, 128 and 0.
        int colour = Color.parseColor(ColorPicker.fieldColor[ColorPicker.fieldId]);
        seekRed.setProgress(Color.red(colour));
        seekGreen.setProgress(Color.green(colour));
        seekBlue.setProgress(Color.blue(colour));
        swatch.setBackgroundColor(colour);

        SeekBar.OnSeekBarChangeListener preview = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // All three bars are read, not only the one that moved, so the swatch always shows
                // the full current colour.
                swatch.setBackgroundColor(Color.rgb(seekRed.getProgress(), seekGreen.getProgress(), seekBlue.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        seekRed.setOnSeekBarChangeListener(preview);
        seekGreen.setOnSeekBarChangeListener(preview);
        seekBlue.setOnSeekBarChangeListener(preview);

        findViewById(R.id.pickOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ColorPicker.running must hold the ColorPicker that opened this screen; the
                // values go into its fields before applyRGB reads them.
                ColorPicker picker = ColorPicker.running;
                picker.colR = seekRed.getProgress();
                picker.colG = seekGreen.getProgress();
                picker.colB = seekBlue.getProgress();
                picker.applyRGB();
                finish();
            }
        });
    }
}
