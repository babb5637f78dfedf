/*
 * Lists the stored themes whose id is above 2 in a multiple-choice list and deletes the checked
 * ones. The background comes from ColorPicker.fieldColor[0], so that static array must be filled
 * first. Delete turns each checked list position into a row id through ColorPicker.idArray,
 * removes it via SqlHandler, then reopens ColorPicker, whose onCreate reloads the spinner from the
 * database. The other button finishes the task and reopens ColorPicker without deleting.
 */
package com.evlalix.remoteswitch.application;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class DeleteThemes extends Activity {

    ListView list;
    ArrayAdapter<String> adapter;
    ArrayList<String> array;
    SqlHandler sh = new SqlHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_theme);
        list = (ListView) findViewById(R.id.list);
        Button button11 = (Button) findViewById(R.id.button11);
        Button button13 = (Button) findViewById(R.id.button13);
        RelativeLayout relative = (RelativeLayout) findViewById(R.id.relative);
        relative.setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[0]));
        this.getActionBar().setTitle("Delete Theme");

        array = new ArrayList<String>();

        String s;
        int id;
        sh.openDB();
        Cursor c = sh.getAllTheme();
        while (c.moveToNext()) {
            id = c.getInt(0);
            // Rows with id 1 or 2 never enter the list, so they cannot be checked or deleted here.
            if(id>2){
                s = c.getString(1);
                array.add(s);}
        }
        c.close();

        adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_multiple_choice, array);
        list.setAdapter(adapter);
        // Multiple-choice mode makes getCheckedItemPositions record every ticked row, not just the
        // last one.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        button11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                finishAffinity();
                Intent intent = new Intent(getApplicationContext(), ColorPicker.class);
                startActivity(intent);
            }
        });

        button13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SparseBooleanArray sp = list.getCheckedItemPositions();
                // The active theme is marked as not custom before any row is removed.
                MainActivity.customTheme = false;
                int len= list.getCount();
                int n;
                sh.openDB();
                for(int i=0;i<len;i++)
                {
                    // Positions never ticked read as false from the SparseBooleanArray.
                    if(sp.get(i)) {
                        // List position i is read from ColorPicker.idArray at slot i + 3, so
                        // position 0 uses slot 3.
                        n = ColorPicker.idArray[i+3];
                        sh.deleteTheme(n);
                    }
                }
                sh.close();
                Intent intent = new Intent(getApplicationContext(), ColorPicker.class);
                startActivity(intent);
            }
        });



    }
}
