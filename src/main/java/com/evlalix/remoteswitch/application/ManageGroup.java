/*
 * Loads every group into a list, keeping groupIds in the same order as the shown names so that a
 * list position maps to a group id. Adding a group or choosing Edit sets groupIndex, clears
 * AddEditGroup's pending choice and replaces this screen with AddEditGroup. Delete removes the
 * group and recreates the screen to reload the list.
 */
package com.evlalix.remoteswitch.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the groups: add one, or tap one to edit or delete it.
 */
public class ManageGroup extends Activity {

    /**
     * The group that AddEditGroup edits and ScanList pairs boards into.
     */
    static int groupIndex;
    SqlHandler sh = new SqlHandler(this);
    /**
     * Runs parallel to the adapter's names: position p in the list is group groupIds.get(p).
     */
    ArrayList<Integer> groupIds = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_group);
        findViewById(R.id.manageLayout).setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[0]));
        ListView groupList = (ListView) findViewById(R.id.groupList);

        ArrayList<String> names = new ArrayList<String>();
        sh.openDB();
        Cursor c = sh.getAllgroups();
        while (c.moveToNext()) {
            groupIds.add(c.getInt(0));
            names.add(c.getString(2));
        }
        c.close();
        groupList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));

        // A new group starts with the first icon and its caption, and opens for editing
        findViewById(R.id.addGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id that addGroup returns is cast to int; the new group's row already exists
                // when AddEditGroup loads it.
                editGroup((int) sh.addGroup(MainActivity.groupIconNameArray[0], MainActivity.groupIconTextArray[0]));
            }
        });

        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ManageGroup.this);
                builder.setItems(new String[]{"Edit", "Delete"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is Edit, and any other item is Delete.
                        if (which == 0) {
                            editGroup(groupIds.get(position));
                        } else {
                            sh.deleteGroup(groupIds.get(position));
                            // recreate reruns onCreate, which rebuilds both groupIds and the list
                            // from the database.
                            recreate();
                        }
                    }
                });
                builder.show();
            }
        });
    }

    private void editGroup(int group) {
        groupIndex = group;
        // Clearing the flag makes AddEditGroup show the stored icon and name rather than a choice
        // left over from another group.
        AddEditGroup.unsavedAddEdit = false;
        finish();
        startActivity(new Intent(getApplicationContext(), AddEditGroup.class));
    }

    @Override
    public void onBackPressed() {
        finish();
        // finishAffinity ends every activity of this task, so the new MainActivity is the only
        // screen left and rebuilds its group tiles.
        finishAffinity();
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
    }
}
