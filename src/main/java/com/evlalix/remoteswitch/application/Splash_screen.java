package com.evlalix.remoteswitch.application;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

//Note: this splash screen takes you to MainActivity after a short delay



public class Splash_screen extends Activity
{
    /**
     * Delay in milliseconds before MainActivity is opened.
     */
    private static int SPLASH_TIME_OUT=1500; //Splash screen will show "SPLASH_TIME_OUT" milliseconds only
    SqlHandler sh = new SqlHandler(this);
    static float scaleX = 1;   //set the scale property of the devices width with respect to standard width of mobile.
    static float scaleY = 1;  //set the scale property of the devices height with respect to standard height of mobile.
    static int version = 0;  //SDK version number of the android os.

    public Splash_screen()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen); //instantiating the visual design (layout) of the activity_splash_screen.xml file to java file

        DisplayMetrics display = new DisplayMetrics();
        // Real metrics include the system bars, so this is the full panel size.
        getWindowManager().getDefaultDisplay().getRealMetrics(display);
        float scaleWidth = display.widthPixels;  // get the devices width in pixels.
        float scaleHeight = display.heightPixels;  // get the devices height in pixels.

        // Scale relative to a 720x1280 reference screen. For example, a 1080x1920 panel gives
        // scaleX = 1.5 and scaleY = 1.5.
        scaleX = scaleWidth/720;  // scale the width of the device with respect to standard width of mobile.
        scaleY = scaleHeight/1280;  // scale the height of the device with respect to standard height of mobile.
        version = Build.VERSION.SDK_INT;

        sh.openDB();

        Cursor tc = sh.getAllTheme();
        // Two default themes are seeded only when the theme table is empty.
        if(!tc.moveToFirst()){

            //default themes
            sh.addColor("Brown", "#b19a7a", "#f1d9ac", "#32281b", "#49422f", "#564f3c", "#000063","#ccbf90","#b4c9f6");
            sh.addColor("Light Blue", "#e7ecfa", "#ffffff", "#4a6dc9", "#eef1f6", "#2e4a3c", "#000063","#eaedf5","#4a5365");
        }

        Cursor sysCursor = sh.getAllSystemSettings();
        // On the first run a settings row is created. Afterwards the saved theme id is read from
        // column 0.
        if(!sysCursor.moveToFirst())
        {
            sh.addSystemSettings(1,scaleX,scaleY);
        }
        else
        {
            MainActivity.themeID = sysCursor.getInt(0);
        }
        tc.close();
        sysCursor.close();
        sh.close();
        MainActivity.customTheme = false; //a boolean flag used to check the status of custom theme.

        // The Handler runs on the main thread. Finishing the splash after starting MainActivity
        // keeps Back from returning here.
        new Handler().postDelayed(new Runnable()
        {
            // delay running code in ms
            @Override
            public void run()
            {
                // this code will be executed after SPLASH_TIME_OUT milliseconds
                Intent i=new Intent(getApplicationContext(),MainActivity.class);
                startActivity(i); //start Main Activity
                finish();
            }
        },SPLASH_TIME_OUT);   //Splash Screen Waiting Time Value in millie seconds
    }   // End of onCreate Method
}
