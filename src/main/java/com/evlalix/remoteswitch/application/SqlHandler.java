/*
 * Stores the app's groups, device instances, device hardware records, switch instances, colour
 * themes and system settings in one SQLite database through Android's SQLiteOpenHelper. Building a
 * SqlHandler with a Context fetches the shared helper, and openDB must then be called to set the
 * static sqlDatabase handle that every other method uses; close releases it again. Rows link by
 * integer ids: a switch instance points at a device instance, a device instance holds a device
 * info id, a group id and six switch slots, and a group holds five device slots. Lookup methods
 * walk these links one query at a time and read columns by position, so they depend on the column
 * order of the create statements.
 */
package com.evlalix.remoteswitch.application;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlHandler {

    // group info
    public static final String GROUP_TABLE = "GROUP_INFO_TABLE";
    /**
     * Group columns in table order, which is also their cursor index under SELECT *: group_index
     * 0, icon 1, name 2, and device_index1 to device_index5 at 3 to 7; getDevPosFromSwInstance
     * reads the device slots as index pos+3.
     */
    public static final String A_GRP_INDEX = "group_index";
    public static final String A_GRP_ICON = "group_icon";
    public static final String A_GRP_NAME = "group_name";
    public static final String A_DEV_ID1 = "device_index1";
    public static final String A_DEV_ID2 = "device_index2";
    public static final String A_DEV_ID3 = "device_index3";
    public static final String A_DEV_ID4 = "device_index4";
    public static final String A_DEV_ID5 = "device_index5";

    // device instance info
    public static final String DEVICE_TABLE = "DEVICE_INSTANCE_TABLE";
    /**
     * Device instance columns in table order: dev_instance_index 0, dev_id 1, group_id 2, switch1
     * to switch6 at 3 to 8; the lookups read dev_id as index 1, group_id as index 2 and the switch
     * slots as pos+3.
     */
    public static final String B_DEV_INSTANCE_INDEX = "dev_instance_index";
    public static final String B_DEV_ID = "dev_id";
    public static final String B_GRP_ID = "group_id";
    public static final String B_SW_ID1 = "switch1";
    public static final String B_SW_ID2 = "switch2";
    public static final String B_SW_ID3 = "switch3";
    public static final String B_SW_ID4 = "switch4";
    public static final String B_SW_ID5 = "switch5";
    public static final String B_SW_ID6 = "switch6";

    // device info
    public static final String DEVICE_INFO = "DEVICE_INFO_TABLE";
    /**
     * Cursor indexes under SELECT * follow DEVICE_INFO_DATABASE, not this list: dev_index 0,
     * mac_id 1, device_type 2, switch_count 3, types 4 to 9, watts 10 to 15, statuses 16 to 21,
     * device_password 22, eighteen schedules 23 to 40, schedule_sync_status 41 and usages 42 to
     * 47. Lookups below hard-code 3, 4, 16, 22 and 41, so adding or reordering columns in the
     * create statement shifts those reads.
     */
    public static final String C_DEV_INDEX = "dev_index";
    public static final String C_MAC_ID = "mac_id";
    public static final String C_DEV_TYPE = "device_type";
    public static final String C_SW_COUNT = "switch_count";
    public static final String C_SW1_TYPE = "switch1_type";
    public static final String C_SW2_TYPE = "switch2_type";
    public static final String C_SW3_TYPE = "switch3_type";
    public static final String C_SW4_TYPE = "switch4_type";
    public static final String C_SW5_TYPE = "switch5_type";
    public static final String C_SW6_TYPE = "switch6_type";
    public static final String C_SW1_WATT = "switch1_watt";
    public static final String C_SW2_WATT = "switch2_watt";
    public static final String C_SW3_WATT = "switch3_watt";
    public static final String C_SW4_WATT = "switch4_watt";
    public static final String C_SW5_WATT = "switch5_watt";
    public static final String C_SW6_WATT = "switch6_watt";
    public static final String C_SW1_STAT = "switch1_status";
    public static final String C_SW2_STAT = "switch2_status";
    public static final String C_SW3_STAT = "switch3_status";
    public static final String C_SW4_STAT = "switch4_status";
    public static final String C_SW5_STAT = "switch5_status";
    public static final String C_SW6_STAT = "switch6_status";
    public static final String C_SW1_SCH1 = "sw1_schedule1";
    public static final String C_SW1_SCH2 = "sw1_schedule2";
    public static final String C_SW1_SCH3 = "sw1_schedule3";
    public static final String C_SW2_SCH1 = "sw2_schedule1";
    public static final String C_SW2_SCH2 = "sw2_schedule2";
    public static final String C_SW2_SCH3 = "sw2_schedule3";
    public static final String C_SW3_SCH1 = "sw3_schedule1";
    public static final String C_SW3_SCH2 = "sw3_schedule2";
    public static final String C_SW3_SCH3 = "sw3_schedule3";
    public static final String C_SW4_SCH1 = "sw4_schedule1";
    public static final String C_SW4_SCH2 = "sw4_schedule2";
    public static final String C_SW4_SCH3 = "sw4_schedule3";
    public static final String C_SW5_SCH1 = "sw5_schedule1";
    public static final String C_SW5_SCH2 = "sw5_schedule2";
    public static final String C_SW5_SCH3 = "sw5_schedule3";
    public static final String C_SW6_SCH1 = "sw6_schedule1";
    public static final String C_SW6_SCH2 = "sw6_schedule2";
    public static final String C_SW6_SCH3 = "sw6_schedule3";
    public static final String C_SCH_SYNC_STAT = "schedule_sync_status";
    public static final String C_SW1_USAGE = "sw1_usage";
    public static final String C_SW2_USAGE = "sw2_usage";
    public static final String C_SW3_USAGE = "sw3_usage";
    public static final String C_SW4_USAGE = "sw4_usage";
    public static final String C_SW5_USAGE = "sw5_usage";
    public static final String C_SW6_USAGE = "sw6_usage";
    public static final String C_DEV_PASS = "device_password";

    // switch instance info
    public static final String SWITCH_TABLE = "SWITCH_INSTANCE_TABLE";
    /**
     * Switch instance columns in table order: sw_instance_index 0, dev_instance_id 1, sw_icon 2,
     * sw_name 3, sw_enabled 4; the lookups read the owning device instance as index 1.
     */
    public static final String D_SW_INSTANCE_INDEX = "sw_instance_index";
    public static final String D_DEV_INST_ID = "dev_instance_id";
    public static final String D_SW_ICON = "sw_icon";
    public static final String D_SW_NAME = "sw_name";
    public static final String D_SW_ENABLED = "sw_enabled";

    // color info
    public static final String COLOR_TABLE = "THEME_TABLE";
    /**
     * The create statement puts theme_index first at cursor index 0, then theme_name at 1 and
     * color1 to color8 at 2 to 9.
     */
    public static final String E_THEME_NAME = "theme_name";
    public static final String E_COLOR1 = "color1";
    public static final String E_COLOR2 = "color2";
    public static final String E_COLOR3 = "color3";
    public static final String E_COLOR4 = "color4";
    public static final String E_COLOR5 = "color5";
    public static final String E_COLOR6 = "color6";
    public static final String E_COLOR7 = "color7";
    public static final String E_COLOR8 = "color8";
    public static final String E_THEME_INDEX = "theme_index";

//system table
    public static final String SYSTEM_TABLE = "SYSTEM_INFORMATION";
    /**
     * The system table has no key column, so updateSystemSettings writes every row it holds.
     */
    public static final String F_SELECTED_THEME = "selected_theme";
    public static final String F_SCREEN_WIDTH = "screen_width";
    public static final String F_SCREEN_HEIGHT = "screen_height";

    public static boolean created;

    /**
     * Any increase makes SqlDbHandler.onUpgrade drop and recreate all six tables, so every stored
     * row is lost on the first open after the change.
     */
    public static final int DATABASE_VERSION = 51;

    /**
     * File name handed to SQLiteOpenHelper; a different name opens a separate, empty database.
     */
    public static final String DATABASE_NAME = "DATA_DATABASE_INFO";

    /**
     * Column order in each create statement fixes the positional indexes that the lookup methods
     * pass to Cursor getters. AUTOINCREMENT keys are assigned by SQLite when an add method omits
     * them, while the insert methods supply them explicitly.
     */
    private static final String GROUP_DATABASE = "create table " + GROUP_TABLE + " (" + A_GRP_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT, " + A_GRP_ICON + " text, " + A_GRP_NAME + " text, " + A_DEV_ID1 + " INTEGER, "  + A_DEV_ID2 + " INTEGER, " + A_DEV_ID3 + " INTEGER, " + A_DEV_ID4 + " INTEGER, " + A_DEV_ID5 + " INTEGER);";

    private static final String DEVICE_DATABASE = "create table " + DEVICE_TABLE + " (" + B_DEV_INSTANCE_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT, " + B_DEV_ID + " INTEGER, " + B_GRP_ID + " INTEGER, " + B_SW_ID1 + " INTEGER, " + B_SW_ID2 + " INTEGER, " + B_SW_ID3 + " INTEGER, " + B_SW_ID4 + " INTEGER, " + B_SW_ID5 + " INTEGER, " + B_SW_ID6 + " INTEGER);";

    private static final String SWITCH_INSTANCE_DATABASE = "create table " + SWITCH_TABLE + " (" + D_SW_INSTANCE_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT, " + D_DEV_INST_ID + " INTEGER, " + D_SW_ICON + " text, " + D_SW_NAME + " text, " + D_SW_ENABLED + " INTEGER);";

    private static final String SYSTEM_DATABASE = "create table " + SYSTEM_TABLE + " (" + F_SELECTED_THEME + " INTEGER, " + F_SCREEN_WIDTH + " REAL, " + F_SCREEN_HEIGHT + " REAL);";

    /**
     * device_password is declared INTEGER here but is read back with Cursor.getString at index 22
     * by the password getters.
     */
    private static final String DEVICE_INFO_DATABASE = "create table " + DEVICE_INFO + " (" + C_DEV_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT, " + C_MAC_ID + " text, " + C_DEV_TYPE + " INTEGER, " + C_SW_COUNT + " INTEGER, " + C_SW1_TYPE + " INTEGER, " + C_SW2_TYPE + " INTEGER, " + C_SW3_TYPE + " INTEGER, " + C_SW4_TYPE + " INTEGER, " + C_SW5_TYPE + " INTEGER, " + C_SW6_TYPE + " INTEGER, " + C_SW1_WATT + " INTEGER, " + C_SW2_WATT + " INTEGER, " + C_SW3_WATT + " INTEGER, " + C_SW4_WATT + " INTEGER, " + C_SW5_WATT + " INTEGER, " + C_SW6_WATT + " INTEGER, " + C_SW1_STAT + " INTEGER, " + C_SW2_STAT + " INTEGER, " + C_SW3_STAT + " INTEGER, " + C_SW4_STAT + " INTEGER, " + C_SW5_STAT + " INTEGER, " + C_SW6_STAT + " INTEGER, " + C_DEV_PASS + " INTEGER, " + C_SW1_SCH1 + " text, " + C_SW1_SCH2 + " text, " + C_SW1_SCH3 + " text, " + C_SW2_SCH1 + " text, " + C_SW2_SCH2 + " text, " + C_SW2_SCH3 + " text, " + C_SW3_SCH1 + " text, " + C_SW3_SCH2 + " text, " + C_SW3_SCH3 + " text, " + C_SW4_SCH1 + " text, " + C_SW4_SCH2 + " text, " + C_SW4_SCH3 + " text, " + C_SW5_SCH1 + " text, " + C_SW5_SCH2 + " text, " + C_SW5_SCH3 + " text, " + C_SW6_SCH1 + " text, " + C_SW6_SCH2 + " text, " + C_SW6_SCH3 + " text, " + C_SCH_SYNC_STAT + " INTEGER, " + C_SW1_USAGE + " text, " + C_SW2_USAGE + " text, " + C_SW3_USAGE + " text, " + C_SW4_USAGE + " text, " + C_SW5_USAGE + " text, " + C_SW6_USAGE + " text" + ");";

    private static final String COLOR_DATABASE = "create table " + COLOR_TABLE + " (" + E_THEME_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT, " + E_THEME_NAME + " text, " + E_COLOR1 + " text, " + E_COLOR2 + " text, " + E_COLOR3 + " text, " + E_COLOR4 + " text, " + E_COLOR5 + " text, " + E_COLOR6 + " text, " + E_COLOR7 + " text, " + E_COLOR8 + " text);";

    /**
     * Shared by every SqlHandler; SqlDbHandler.getInstance creates it on first use and returns the
     * same object afterwards.
     */
    private static SqlDbHandler dbHelper;

    /**
     * Static, so all SqlHandler objects share one open database; it stays null until openDB
     * succeeds, and a method called before then fails with a NullPointerException, which the add
     * and insert methods catch and turn into a return of 0.
     */
    static SQLiteDatabase sqlDatabase;
    /**
     * Overwritten by each constructor call, though the helper keeps the context it was first built
     * with.
     */
    static Context context;

    /**
     * Does not open the database; openDB must be called before any read or write.
     */
    public SqlHandler(Context context)
    {
        SqlHandler.context = context;
        dbHelper = SqlDbHandler.getInstance(SqlHandler.context);
    }

    // open database for read or write
    public SqlHandler openDB()
    {
        try {
            // getWritableDatabase creates the tables through onCreate on first use, runs onUpgrade
            // when DATABASE_VERSION has risen, and reopens the database after close. If it throws,
            // the exception is only printed and sqlDatabase keeps its earlier value, which is null
            // on a first failure.
            sqlDatabase = dbHelper.getWritableDatabase();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Returning this lets construction and opening chain, as in new SqlHandler(ctx).openDB().
        return this;
    }

    // close database
    synchronized public void close()
    {
        if(dbHelper !=null)
        {
            // Closes the one shared handle and helper for every SqlHandler at once; openDB must be
            // called again before further use.
            sqlDatabase.close();
            dbHelper.close();
        }
    }

    /**
     * Device slots stay NULL until updateGroup fills them. The result is the new group_index from
     * SQLiteDatabase.insert, -1 when insert reports a failure, or 0 when an exception is caught,
     * so 0 and -1 both mean no row was added.
     */
    public long addGroup(String icon, String name)
    {
        long x;
        try {
            // create entry to db for new group
            ContentValues contentValues = new ContentValues();
            contentValues.put(A_GRP_NAME,name);
            contentValues.put(A_GRP_ICON,icon);
            // The second argument is SQLite's null-column hack, used only when ContentValues is
            // empty, which cannot happen here because name and icon are always put.
            x = sqlDatabase.insert(GROUP_TABLE,A_GRP_ICON,contentValues);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            x = 0;
        }
        return x;
    }

    /**
     * switch_type and watt must each hold at least six entries, one per switch slot; a shorter
     * array throws ArrayIndexOutOfBoundsException before the insert, which the catch turns into a
     * return of 0. Device type, statuses, password, schedules, sync status and usages stay NULL.
     * Returns the new dev_index, -1 on insert failure or 0 on exception.
     */
    public long addDevInfo(String mac_id, int switch_num, int[] switch_type, int[] watt)
    {
        long x;
        try {
            // create entry to db for new device info
            ContentValues contentValues = new ContentValues();
            contentValues.put(C_MAC_ID, mac_id);
            contentValues.put(C_SW_COUNT, switch_num);
            contentValues.put(C_SW1_TYPE, switch_type[0]);
            contentValues.put(C_SW2_TYPE, switch_type[1]);
            contentValues.put(C_SW3_TYPE, switch_type[2]);
            contentValues.put(C_SW4_TYPE, switch_type[3]);
            contentValues.put(C_SW5_TYPE, switch_type[4]);
            contentValues.put(C_SW6_TYPE, switch_type[5]);
            contentValues.put(C_SW1_WATT, watt[0]);
            contentValues.put(C_SW2_WATT, watt[1]);
            contentValues.put(C_SW3_WATT, watt[2]);
            contentValues.put(C_SW4_WATT, watt[3]);
            contentValues.put(C_SW5_WATT, watt[4]);
            contentValues.put(C_SW6_WATT, watt[5]);

            x = sqlDatabase.insert(DEVICE_INFO, C_MAC_ID, contentValues);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            x = 0;
        }
        return x;
    }

    /**
     * dev_id is the dev_index of a device info row; the six switch slots stay NULL until
     * updateDevSwInstance fills them. Return values follow the same rules as addGroup.
     */
    public long addDevInstance(int dev_id, int group_id)
    {
        long x;
        try {
            // create entry to db for new device
            ContentValues contentValues = new ContentValues();
            contentValues.put(B_DEV_ID,dev_id);
            contentValues.put(B_GRP_ID,group_id);

            x = sqlDatabase.insert(DEVICE_TABLE,B_DEV_ID,contentValues);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            x = 0;
        }
        return x;
    }

    /**
     * sw_enabled stays NULL. getSwPosFromSwInstance only finds the new switch once its index is
     * written into a slot of its device instance, for example through updateDevSwInstance.
     */
    public long addSwInstance(String name, String icon, int dev_instance_id )
    {
        long x;
        try {
            // create entry to db for new switch
            ContentValues contentValues = new ContentValues();
            contentValues.put(D_DEV_INST_ID,dev_instance_id);
            contentValues.put(D_SW_NAME,name);
            contentValues.put(D_SW_ICON,icon);

            x = sqlDatabase.insert(SWITCH_TABLE,D_SW_NAME,contentValues);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            x = 0;
        }
        return x;
    }

    /**
     * Adds a further row on each call; getAllSystemSettings returns all of them and
     * updateSystemSettings changes all of them.
     */
    public long addSystemSettings(int selected_theme, float screen_width, float screen_height)
    {
        long x;
        try {
            // create entry to db for system settings

            ContentValues contentValues = new ContentValues();
            contentValues.put(F_SELECTED_THEME, selected_theme);
            contentValues.put(F_SCREEN_WIDTH, screen_width);
            contentValues.put(F_SCREEN_HEIGHT, screen_height);

            x = sqlDatabase.insert(SYSTEM_TABLE, F_SELECTED_THEME, contentValues);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            x = 0;
        }
        return x;
    }

    /**
     * theme_index is left for SQLite to assign; the colour strings are stored as given, with no
     * format check.
     */
    public long addColor(String name,String color1,String color2,String color3,String color4,String color5,String color6,String color7,String color8)
    {
        long x;
        try {
            // create entry to db for new theme

            ContentValues contentValues = new ContentValues();
            contentValues.put(E_THEME_NAME,name);
            contentValues.put(E_COLOR1,color1);
            contentValues.put(E_COLOR2,color2);
            contentValues.put(E_COLOR3,color3);
            contentValues.put(E_COLOR4,color4);
            contentValues.put(E_COLOR5,color5);
            contentValues.put(E_COLOR6,color6);
            contentValues.put(E_COLOR7,color7);
            contentValues.put(E_COLOR8,color8);

            x = sqlDatabase.insert(COLOR_TABLE,E_THEME_NAME,contentValues);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            x = 0;
        }
        return x;
    }

    /**
     * With a null where clause the selected theme is written into every row of the system table;
     * on an empty table nothing changes.
     */
    public void updateSystemSettings(int table_ele)
    {
        ContentValues values = new ContentValues();
        values.put(F_SELECTED_THEME,table_ele);
        sqlDatabase.update(SYSTEM_TABLE,values,null,null);
    }

    /**
     * sw_num is 1-based: 1 to 6 pick that switch's three schedule columns, and str must then hold
     * at least three entries or ArrayIndexOutOfBoundsException reaches the caller. For example
     * sw_num 2 with {"a","b","c"} writes sw2_schedule1 to sw2_schedule3. Any other sw_num writes
     * no schedule but still sets the sync flag.
     */
    public void updateSwitchSchedule(String mac_id, int sw_num, String[] str)
    {
        ContentValues values = new ContentValues();
        switch(sw_num)
        {
            case 1:
                values.put(C_SW1_SCH1,str[0]);
                values.put(C_SW1_SCH2,str[1]);
                values.put(C_SW1_SCH3,str[2]);
                break;

            case 2:
                values.put(C_SW2_SCH1,str[0]);
                values.put(C_SW2_SCH2,str[1]);
                values.put(C_SW2_SCH3,str[2]);
                break;

            case 3:
                values.put(C_SW3_SCH1,str[0]);
                values.put(C_SW3_SCH2,str[1]);
                values.put(C_SW3_SCH3,str[2]);
                break;

            case 4:
                values.put(C_SW4_SCH1,str[0]);
                values.put(C_SW4_SCH2,str[1]);
                values.put(C_SW4_SCH3,str[2]);
                break;

            case 5:
                values.put(C_SW5_SCH1,str[0]);
                values.put(C_SW5_SCH2,str[1]);
                values.put(C_SW5_SCH3,str[2]);
                break;

            case 6:
                values.put(C_SW6_SCH1,str[0]);
                values.put(C_SW6_SCH2,str[1]);
                values.put(C_SW6_SCH3,str[2]);
                break;

            default:
                break;

        }

        // Set to 1 on every call, whichever switch changed, so one flag covers all schedules and
        // watts of the device.
        values.put(C_SCH_SYNC_STAT,1);

        // Matches mac_id through a bound argument; String.valueOf turns a null mac_id into the
        // text "null". Every row with that MAC is updated, and none changes when no row matches.
        sqlDatabase.update(DEVICE_INFO,values,C_MAC_ID + "=?",new String[] {String.valueOf(mac_id)});
    }

    /**
     * Uses the same 1-based sw_num as updateSwitchSchedule; an out-of-range number changes only
     * the sync flag.
     */
    public void updateSwitchWattage(String mac_id, int sw_num, int watt)
    {
        ContentValues values = new ContentValues();

        switch (sw_num)
        {
            case 1:
                values.put(C_SW1_WATT,watt);
                break;

            case 2:
                values.put(C_SW2_WATT,watt);
                break;

            case 3:
                values.put(C_SW3_WATT,watt);
                break;

            case 4:
                values.put(C_SW4_WATT,watt);
                break;

            case 5:
                values.put(C_SW5_WATT,watt);
                break;

            case 6:
                values.put(C_SW6_WATT,watt);
                break;

            default:
                break;

        }
        // A wattage change is marked with the same sync flag as a schedule change.
        values.put(C_SCH_SYNC_STAT,1);

        sqlDatabase.update(DEVICE_INFO,values,C_MAC_ID + "=?",new String[] {String.valueOf(mac_id)});
    }

    /**
     * ele 1 targets the theme name and ele 2 to 9 target color1 to color8, so updateColor("x", 4)
     * writes "x" into color3. Any other ele leaves values empty, and SQLiteDatabase.update rejects
     * empty values with IllegalArgumentException.
     */
    public void updateColor(String name, int ele)
    {
        ContentValues values = new ContentValues();
        switch(ele)
        {
            case 1:
                values.put(E_THEME_NAME, name);
                break;

            case 2:
                values.put(E_COLOR1, name);
                break;

            case 3:
                values.put(E_COLOR2, name);
                break;

            case 4:
                values.put(E_COLOR3, name);
                break;

            case 5:
                values.put(E_COLOR4, name);
                break;

            case 6:
                values.put(E_COLOR5, name);
                break;

            case 7:
                values.put(E_COLOR6, name);
                break;

            case 8:
                values.put(E_COLOR7, name);
                break;

            case 9:
                values.put(E_COLOR8, name);
                break;

            default:
                break;

        }

        // No where clause is given, so the change applies to every theme row rather than one
        // theme.
        sqlDatabase.update(COLOR_TABLE,values,null,null);
    }

    /**
     * ele 1 writes name as the icon, 2 writes it as the group name, and 3 to 7 write device_id
     * into device slots 1 to 5; updateGroup(4, 5, null, 12) sets device_index3 of group 4 to 12.
     * The argument a case does not use is ignored, and any other ele leaves values empty, which
     * update rejects with IllegalArgumentException.
     */
    public void updateGroup(int group_id, int ele, String name, int device_id)
    {
        ContentValues values = new ContentValues();
        switch(ele)
        {
            case 1:
                values.put(A_GRP_ICON,name);
                break;

            case 2:
                values.put(A_GRP_NAME,name);
                break;

            case 3:
                values.put(A_DEV_ID1,device_id);
                break;

            case 4:
                values.put(A_DEV_ID2,device_id);
                break;

            case 5:
                values.put(A_DEV_ID3,device_id);
                break;

            case 6:
                values.put(A_DEV_ID4,device_id);
                break;

            case 7:
                values.put(A_DEV_ID5,device_id);
                break;

            default:
                break;

        }

        // The int group id is concatenated into the where clause; an id with no row updates
        // nothing.
        sqlDatabase.update(GROUP_TABLE,values,A_GRP_INDEX + "=" + group_id,null);
    }

    /**
     * Deletes every row but keeps the AUTOINCREMENT counter in sqlite_sequence, so new groups get
     * ids above the old ones; device instances that name a deleted group keep their group_id.
     */
    public void truncateGroup()
    {
        sqlDatabase.execSQL("delete from "+ GROUP_TABLE);
    }

    /**
     * Same as truncateGroup for device instances; their switch instances and device info rows
     * stay.
     */
    public void truncateDevice()
    {
        sqlDatabase.execSQL("delete from "+ DEVICE_TABLE);
    }

    /**
     * Empties all six tables but keeps the schema and the AUTOINCREMENT counters; the insert
     * methods take explicit ids, so rows can be written back with their former indexes.
     */
    public void truncateAllTables()
    {
        sqlDatabase.execSQL("delete from "+ GROUP_TABLE);
        sqlDatabase.execSQL("delete from "+ DEVICE_TABLE);
        sqlDatabase.execSQL("delete from "+ SWITCH_TABLE);
        sqlDatabase.execSQL("delete from "+ DEVICE_INFO);
        sqlDatabase.execSQL("delete from "+ COLOR_TABLE);
        sqlDatabase.execSQL("delete from "+ SYSTEM_TABLE);
    }

    /**
     * The caller owns the returned cursor and must close it. Columns come in table order, so index
     * 0 is group_index, and row order is whatever SQLite returns since no orderBy is given.
     */
    public Cursor getAllgroups()
    {
        String[] columns = new String[] {A_GRP_INDEX, A_GRP_ICON, A_GRP_NAME,A_DEV_ID1,A_DEV_ID2,A_DEV_ID3,A_DEV_ID4,A_DEV_ID5};
        return sqlDatabase.query(GROUP_TABLE, columns, null, null, null, null, null);
    }

    /**
     * The projection repeats table order, so cursor indexes match those used by the lookup
     * methods; the caller closes the cursor.
     */
    public Cursor getAllDeviceInstances()
    {
        String[] columns = new String[] {B_DEV_INSTANCE_INDEX, B_DEV_ID,B_GRP_ID,B_SW_ID1,B_SW_ID2,B_SW_ID3,B_SW_ID4,B_SW_ID5,B_SW_ID6};
        return sqlDatabase.query(DEVICE_TABLE, columns, null, null, null, null, null);
    }

    /**
     * Columns in table order, index 1 being the owning device instance; the caller closes the
     * cursor.
     */
    public Cursor getAllSwitchInstances()
    {
        String[] columns = new String[] {D_SW_INSTANCE_INDEX, D_DEV_INST_ID,D_SW_ICON, D_SW_NAME,D_SW_ENABLED};
        return sqlDatabase.query(SWITCH_TABLE, columns, null, null, null, null, null);
    }

    /**
     * The projection lists the columns in the create statement's order, with the password at 22
     * and the sync status at 41, so its indexes match the SELECT * reads elsewhere in this class.
     */
    public Cursor getAllDeviceInfo()
    {
        String[] columns = new String[] {C_DEV_INDEX, C_MAC_ID,C_DEV_TYPE, C_SW_COUNT,C_SW1_TYPE,C_SW2_TYPE,
                C_SW3_TYPE,C_SW4_TYPE,C_SW5_TYPE,C_SW6_TYPE,C_SW1_WATT,C_SW2_WATT,C_SW3_WATT,C_SW4_WATT,C_SW5_WATT,C_SW6_WATT,
                C_SW1_STAT,C_SW2_STAT,C_SW3_STAT,C_SW4_STAT,C_SW5_STAT,C_SW6_STAT,C_DEV_PASS,C_SW1_SCH1,C_SW1_SCH2,C_SW1_SCH3,
                C_SW2_SCH1,C_SW2_SCH2,C_SW2_SCH3,C_SW3_SCH1,C_SW3_SCH2,C_SW3_SCH3,C_SW4_SCH1,C_SW4_SCH2,C_SW4_SCH3,C_SW5_SCH1,
                C_SW5_SCH2,C_SW5_SCH3,C_SW6_SCH1,C_SW6_SCH2,C_SW6_SCH3,C_SCH_SYNC_STAT,C_SW1_USAGE,C_SW2_USAGE,C_SW3_USAGE,
                C_SW4_USAGE,C_SW5_USAGE,C_SW6_USAGE};
        return sqlDatabase.query(DEVICE_INFO, columns, null, null, null, null, null);
    }

    /**
     * Yields every group column for one group_index; the cursor is empty when the id is absent,
     * and the caller must close it.
     */
    public Cursor getGroup(int group_id)
    {
        return sqlDatabase.rawQuery("SELECT * FROM  " + GROUP_TABLE + " WHERE " + A_GRP_INDEX + "=" + group_id, null);
    }

    /**
     * Cursor with dev_index at 0, mac_id at 1 and device_password at 2 for every device info row.
     */
    public Cursor getAllDevicePasswords()
    {
        String[] columns = new String[] {C_DEV_INDEX, C_MAC_ID,C_DEV_PASS };
        return sqlDatabase.query(DEVICE_INFO, columns, null, null, null, null, null);
    }

    /**
     * dev_id is a dev_index value, such as the dev_id column of a device instance.
     */
    public Cursor getDeviceInfo(int dev_id)
    {
        return sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_INFO + " WHERE " + C_DEV_INDEX + "=" + dev_id, null);
    }

    public Cursor getDeviceInfoMac(String mac_id)
    {
        // The MAC is bound as an argument, so its text needs no quoting; more than one row comes
        // back if the same MAC was stored twice.
        return sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_INFO + " WHERE " + C_MAC_ID + "=?", new String[] {String.valueOf(mac_id)});
    }

    /**
     * One device instance row by its index, empty when absent; the caller closes the cursor.
     */
    public Cursor getDeviceInstance( int  dev_instance_index)
    {
        return sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_TABLE + " WHERE " +
                B_DEV_INSTANCE_INDEX + "=" + dev_instance_index, null);
    }

    public Cursor getAllTheme()
    {
        // Projection in create-statement order, theme_index at 0 and color1 at 2.
        String[] columns = new String[] {E_THEME_INDEX,E_THEME_NAME,E_COLOR1, E_COLOR2,E_COLOR3,E_COLOR4,E_COLOR5,E_COLOR6,E_COLOR7,E_COLOR8};
        return sqlDatabase.query(COLOR_TABLE, columns, null, null, null, null, null);
    }

    /**
     * One theme row by theme_index, empty when absent.
     */
    public Cursor getTheme(int theme_index)
    {
        return sqlDatabase.rawQuery("SELECT * FROM  " + COLOR_TABLE + " WHERE " + E_THEME_INDEX + "=" + theme_index, null);
    }

    public Cursor getAllSystemSettings()
    {
        // Returns every system row, as addSystemSettings may have added more than one.
        String[] columns = new String[] {F_SELECTED_THEME, F_SCREEN_WIDTH, F_SCREEN_HEIGHT};
        return sqlDatabase.query(SYSTEM_TABLE, columns, null, null, null, null, null);
    }

    /**
     * One switch row by sw_instance_index, empty when absent.
     */
    public Cursor getSwitch(int sw_instance_index)
    {
        return sqlDatabase.rawQuery("SELECT * FROM  " + SWITCH_TABLE + " WHERE " + D_SW_INSTANCE_INDEX + "=" + sw_instance_index, null);
    }

    /**
     * Returns the 1-based slot, 1 to 6, holding this switch in its device instance; 7 when the
     * device instance lists it in no slot, and 11 when the switch or its device instance row is
     * missing, because pos then keeps its start value of 10. Example: switch slots {5, 9, 12,
     * NULL, NULL, NULL} and sw_instance_index 12 stop at pos 2 and give 3.
     */
    public int getSwPosFromSwInstance( int sw_instance_index)
    {
        Cursor cursor = sqlDatabase.rawQuery("SELECT * FROM  " + SWITCH_TABLE + " WHERE " + D_SW_INSTANCE_INDEX + "=" + sw_instance_index, null);
        int pos = 10;
        if(cursor.moveToFirst())
        {
            // Index 1 of a switch row is dev_instance_id.
            int dev_instance_id = cursor.getInt(1);
            Cursor devCursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_TABLE + " WHERE " + B_DEV_INSTANCE_INDEX + "=" + dev_instance_id, null);
            if(devCursor.moveToFirst())
            {
                // ends at 6 when the switch is not listed in the device instance
                for(pos=0;pos<6;pos++)
                {
                    // Switch slots start at cursor index 3, after the index, dev_id and group_id;
                    // if the same switch id sits in two slots, the first one wins.
                    if(devCursor.getInt(pos+3) == sw_instance_index)
                    {
                        break;
                    }
                }
            }
            devCursor.close();
        }
        cursor.close();

        return pos+1;
    }

    /**
     * Two lookups: the MAC leads to a dev_index, then the first device instance whose dev_id
     * matches gives its group_id. Returns 0 when the second lookup finds nothing; if no device
     * info row has the MAC, dev_id falls back to 0 and the second query searches for dev_id 0.
     */
    public int getGroupIdFromMacAddress(String mac_id)
    {
        int group_id = 0;
        int dev_id;

        Cursor cursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_INFO + " WHERE " + C_MAC_ID + "=?", new String[] {String.valueOf(mac_id)});
        if(cursor.moveToFirst())
        {
            // Index 0 is dev_index; with several rows for one MAC, only the first returned is
            // used.
            dev_id = cursor.getInt(0);
        } else {
            dev_id = 0;
        }
        cursor.close();

        cursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_TABLE + " WHERE " + B_DEV_ID + "=" + dev_id, null);
        if(cursor.moveToFirst())
        {
            // Index 2 of a device instance row is group_id.
            group_id = cursor.getInt(2);
        }
        cursor.close();

        return group_id;
    }

    /**
     * Follows switch to device instance and returns its dev_id, the dev_index of a device info
     * row; 0 when either row is missing.
     */
    public int getDevIdFromSwInstance( int sw_instance_index)
    {
        int dev_id = 0;

        Cursor cursor = sqlDatabase.rawQuery("SELECT * FROM  " + SWITCH_TABLE + " WHERE " + D_SW_INSTANCE_INDEX + "=" + sw_instance_index, null);
        if(cursor.moveToFirst())
        {
            int dev_instance_id = cursor.getInt(1);
            Cursor devCursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_TABLE + " WHERE " + B_DEV_INSTANCE_INDEX + "=" + dev_instance_id, null);
            if(devCursor.moveToFirst())
            {
                dev_id = devCursor.getInt(1);
            }
            devCursor.close();
        }
        cursor.close();

        return dev_id;
    }

    /**
     * Follows device instance to device info and returns schedule_sync_status at index 41, which
     * updateSwitchSchedule and updateSwitchWattage set to 1; 0 when either row is missing.
     */
    public int getScheduleStatusFromDevInstance( int dev_instance_index)
    {
        int dev_id;
        int stat = 0;

        Cursor cursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_TABLE + " WHERE " + B_DEV_INSTANCE_INDEX + "=" + dev_instance_index, null);
        if(cursor.moveToFirst())
        {
            dev_id = cursor.getInt(1);
            Cursor infoCursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_INFO + " WHERE " + C_DEV_INDEX + "=" + dev_id, null);
            if(infoCursor.moveToFirst())
            {
                stat = infoCursor.getInt(41);
            }
            infoCursor.close();
        }
        cursor.close();

        return stat;
    }

    /**
     * Follows switch, device instance and group, and returns the 0-based device slot, 0 to 4,
     * holding the device instance; 5 means the group lists it nowhere. It also returns 0 when any
     * of the three rows is missing, the same value as slot 0. Example: device slots {3, 8, NULL,
     * NULL, NULL} and device instance 8 give 1.
     */
    public int getDevPosFromSwInstance( int sw_instance_index)
    {
        Cursor cursor = sqlDatabase.rawQuery("SELECT * FROM  " + SWITCH_TABLE + " WHERE " + D_SW_INSTANCE_INDEX + "=" + sw_instance_index, null);
        int pos = 0;
        if(cursor.moveToFirst())
        {
            int dev_instance_id = cursor.getInt(1);
            Cursor devCursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_TABLE + " WHERE " + B_DEV_INSTANCE_INDEX + "=" + dev_instance_id, null);
            if(devCursor.moveToFirst())
            {
                // Index 2 of a device instance row is its group_id.
                int group_id = devCursor.getInt(2);
                Cursor groupCursor = sqlDatabase.rawQuery("SELECT * FROM  " + GROUP_TABLE + " WHERE " + A_GRP_INDEX + "=" + group_id, null);
                if(groupCursor.moveToFirst())
                {
                    // ends at 5 when the device is not listed in the group
                    for(pos=0;pos<5;pos++)
                    {
                        // Device slots start at cursor index 3, after group_index, icon and name.
                        if(groupCursor.getInt(pos+3) == dev_instance_id)
                        {
                            break;
                        }

                    }
                }
                groupCursor.close();
            }
            devCursor.close();
        }
        cursor.close();

        return pos;
    }

    public int getSwStatusFromSwInstance( int sw_instance_index)
    {
        // 0xFF is returned when the switch, device instance or device info row is missing, or the
        // device instance doesn't list the switch.
        int sw_stat = 0xFF;
        int sw_pos;
        // The slot is 1-based from getSwPosFromSwInstance, so slot 3 reads index 16 + 3 - 1 = 18,
        // switch3_status; that call already runs the switch and device instance queries once, and
        // the walk below repeats them to reach the device info row.
        sw_pos = getSwPosFromSwInstance(sw_instance_index);

        Cursor cursor = sqlDatabase.rawQuery("SELECT * FROM  " + SWITCH_TABLE + " WHERE " + D_SW_INSTANCE_INDEX + "=" + sw_instance_index, null);
        if(cursor.moveToFirst())
        {
            int dev_instance_index = cursor.getInt(1);

            Cursor devCursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_TABLE + " WHERE " + B_DEV_INSTANCE_INDEX + "=" + dev_instance_index, null);
            if(devCursor.moveToFirst())
            {
                int dev_id = devCursor.getInt(1);

                Cursor infoCursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_INFO + " WHERE " + C_DEV_INDEX + "=" + dev_id, null);
                // a switch that its device instance doesn't list (slot 7) has no status column
                if(sw_pos <= 6 && infoCursor.moveToFirst())
                {
                    // switch status columns start at index 16
                    sw_stat = infoCursor.getInt(16 + sw_pos - 1);
                }
                infoCursor.close();
            }
            devCursor.close();
        }
        cursor.close();

        return sw_stat;
    }

    public int getSwTypeFromSwInstance( int sw_instance_index)
    {
        // 0xFF is returned when the switch, device instance or device info row is missing, or the
        // device instance doesn't list the switch.
        int sw_type = 0xFF;
        int sw_pos;
        // Same walk as getSwStatusFromSwInstance but reading the type columns, so slot 1 reads
        // index 4, switch1_type.
        sw_pos = getSwPosFromSwInstance(sw_instance_index);

        Cursor cursor = sqlDatabase.rawQuery("SELECT * FROM  " + SWITCH_TABLE + " WHERE " + D_SW_INSTANCE_INDEX + "=" + sw_instance_index, null);
        if(cursor.moveToFirst())
        {
            int dev_instance_index = cursor.getInt(1);

            Cursor devCursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_TABLE + " WHERE " + B_DEV_INSTANCE_INDEX + "=" + dev_instance_index, null);
            if(devCursor.moveToFirst())
            {
                int dev_id = devCursor.getInt(1);

                Cursor infoCursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_INFO + " WHERE " + C_DEV_INDEX + "=" + dev_id, null);
                // a switch that its device instance doesn't list (slot 7) has no type column
                if(sw_pos <= 6 && infoCursor.moveToFirst())
                {
                    // switch type columns start at index 4
                    sw_type = infoCursor.getInt(4 + sw_pos - 1);
                }
                infoCursor.close();
            }
            devCursor.close();
        }
        cursor.close();

        return sw_type;
    }


    /**
     * Reuses one cursor variable across the three lookups, closing each cursor before the next
     * query replaces it, so the final close releases only the last one opened. Returns
     * switch_count at index 3, or 0xFF when any row in the chain is missing.
     */
    public int getSwCountFromSwInstance( int instance_id)
    {
        int sw_count = 0xFF;

        Cursor cursor = sqlDatabase.rawQuery("SELECT * FROM  " + SWITCH_TABLE + " WHERE " + D_SW_INSTANCE_INDEX + "=" + instance_id, null);
        if(cursor.moveToFirst())
        {
            int dev_instance_index = cursor.getInt(1);
            cursor.close();

            cursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_TABLE + " WHERE " + B_DEV_INSTANCE_INDEX + "=" + dev_instance_index, null);
            if(cursor.moveToFirst())
            {
                int dev_id = cursor.getInt(1);
                cursor.close();

                cursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_INFO + " WHERE " + C_DEV_INDEX + "=" + dev_id, null);
                if(cursor.moveToFirst())
                {
                    sw_count = cursor.getInt(3);
                }
            }
        }

        cursor.close();
        return sw_count;
    }

    /**
     * Returns "" when no device info row is found; if the device instance is missing, dev_id stays
     * 0 and the second query looks up dev_index 0.
     */
    public String getDevMacIdFromDevInstance(int instance_id)
    {
        int dev_id = 0;
        String mac = "";

        Cursor cursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_TABLE + " WHERE " + B_DEV_INSTANCE_INDEX + "=" + instance_id, null);
        if(cursor.moveToFirst())
        {
            dev_id = cursor.getInt(1);
        }
        cursor.close();

        cursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_INFO + " WHERE " + C_DEV_INDEX + "=" + dev_id, null);
        if(cursor.moveToFirst())
        {
            mac = cursor.getString(1);
        }
        cursor.close();

        return mac;
    }

    /**
     * Follows device instance to device info and returns the password at index 22 as a string; ""
     * when either row is missing, and null when the column itself is NULL, as addDevInfo leaves
     * it.
     */
    public String getDevPassFromDevInstance( int dev_instance_index)
    {
        int dev_id = 0;
        String password = "";

        Cursor cursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_TABLE + " WHERE " + B_DEV_INSTANCE_INDEX + "=" + dev_instance_index, null);
        if(cursor.moveToFirst())
        {
            dev_id = cursor.getInt(1);
        }
        cursor.close();

        cursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_INFO + " WHERE " + C_DEV_INDEX + "=" + dev_id, null);
        if(cursor.moveToFirst())
        {
            password = cursor.getString(22);
        }

        cursor.close();
        return password;
    }

    /**
     * Same read as getDevPassFromDevInstance, but with the dev_index given directly.
     */
    public String getDevPassFromDevIndex( int dev_index)
    {
        String password = "";

        Cursor cursor = sqlDatabase.rawQuery("SELECT * FROM  " + DEVICE_INFO + " WHERE " + C_DEV_INDEX + "=" + dev_index, null);
        if(cursor.moveToFirst())
        {
            password = cursor.getString(22);
        }

        cursor.close();
        return password;
    }

    /**
     * sw_num is 1-based, 1 to 6; any other number leaves values empty and update throws
     * IllegalArgumentException. The returned true does not depend on whether a row with dev_index
     * was found.
     */
    public boolean updateSwitchState( int dev_index, int sw_num, int sw_stat)
    {
        ContentValues values = new ContentValues();
        switch (sw_num)
        {
            case 1:
                values.put(C_SW1_STAT,sw_stat);
                break;

            case 2:
                values.put(C_SW2_STAT,sw_stat);
                break;

            case 3:
                values.put(C_SW3_STAT,sw_stat);
                break;

            case 4:
                values.put(C_SW4_STAT,sw_stat);
                break;

            case 5:
                values.put(C_SW5_STAT,sw_stat);
                break;

            case 6:
                values.put(C_SW6_STAT,sw_stat);
                break;

            default:
                break;
        }

        sqlDatabase.update(DEVICE_INFO,values,C_DEV_INDEX + " = " + dev_index,null);
        return true;
    }

    /**
     * Returns true whether or not a switch with that index exists.
     */
    public boolean updateSwitchIcon( int instance_id, String icon)
    {
        ContentValues values = new ContentValues();
        values.put(D_SW_ICON,icon);

        sqlDatabase.update(SWITCH_TABLE,values,D_SW_INSTANCE_INDEX + " = " + instance_id,null);
        return true;
    }

    /**
     * Returns true whether or not a switch with that index exists; the name is stored as given.
     */
    public boolean updateSwitchName( int instance_id, String name)
    {
        ContentValues values = new ContentValues();
        values.put(D_SW_NAME,name);

        sqlDatabase.update(SWITCH_TABLE,values,D_SW_INSTANCE_INDEX + " = " + instance_id,null);
        return true;
    }

    /**
     * Sets the password on every row with this mac_id; nothing changes when none matches.
     */
    public void updateDevPassword(String mac_id, int password)
    {
        ContentValues values = new ContentValues();
        values.put(C_DEV_PASS,password);
        sqlDatabase.update(DEVICE_INFO,values,C_MAC_ID + " = ?",new String[] {String.valueOf(mac_id)});
    }

    /**
     * usage must hold at least four entries; only switches 1 to 4 get values, and sw5_usage and
     * sw6_usage keep what they hold. The int values go into columns declared text.
     */
    public void updateSwitchUsageData(String mac_id, int[] usage)
    {
        ContentValues values = new ContentValues();
        values.put(C_SW1_USAGE,usage[0]);
        values.put(C_SW2_USAGE,usage[1]);
        values.put(C_SW3_USAGE,usage[2]);
        values.put(C_SW4_USAGE,usage[3]);

        sqlDatabase.update(DEVICE_INFO,values,C_MAC_ID + " = ?",new String[] {String.valueOf(mac_id)});
    }

    /**
     * Unlike the other switch methods, sw_num here is 0-based: 0 to 5 pick switch1 to switch6, so
     * updateDevSwInstance(3, 0, 17) puts switch instance 17 into the first slot of device instance
     * 3. Any other sw_num leaves values empty and update throws IllegalArgumentException.
     */
    public void updateDevSwInstance(int instance_id, int sw_num, int sw_inst_id)
    {
        ContentValues values = new ContentValues();
        switch (sw_num)
        {
            case 0:
                values.put(B_SW_ID1,sw_inst_id);
                break;

            case 1:
                values.put(B_SW_ID2,sw_inst_id);
                break;

            case 2:
                values.put(B_SW_ID3,sw_inst_id);
                break;

            case 3:
                values.put(B_SW_ID4,sw_inst_id);
                break;

            case 4:
                values.put(B_SW_ID5,sw_inst_id);
                break;

            case 5:
                values.put(B_SW_ID6,sw_inst_id);
                break;

            default:
                break;
        }

        sqlDatabase.update(DEVICE_TABLE,values,B_DEV_INSTANCE_INDEX + " = " + instance_id,null);
    }

    /**
     * Removes only the switch row; a device instance slot holding its index keeps it until changed
     * through updateDevSwInstance.
     */
    public void deleteSwitch( int sw_instance_index)
    {
        sqlDatabase.delete(SWITCH_TABLE, D_SW_INSTANCE_INDEX + "= " + sw_instance_index, null);
    }

    /**
     * Removes only the device instance row; its switch instances, its device info row and any
     * group slot naming it stay as they are.
     */
    public void deleteDevice( int dev_instance_index)
    {
        sqlDatabase.delete(DEVICE_TABLE, B_DEV_INSTANCE_INDEX + " = " + dev_instance_index, null);
    }

    /**
     * Removes one theme row; a selected_theme in the system table that holds this index is not
     * changed here.
     */
    public void deleteTheme( int theme_index)
    {
        sqlDatabase.delete(COLOR_TABLE, E_THEME_INDEX + "= " + theme_index, null);
    }

    /**
     * Removes only the group row; device instances keep their group_id.
     */
    public void deleteGroup(int grp_instance_index)
    {
        sqlDatabase.delete(GROUP_TABLE, A_GRP_INDEX + " = " + grp_instance_index, null);
    }

    /**
     * Unlike addGroup, sets group_index explicitly, so rows can be written back with their old
     * ids. An id already present makes insert fail and return -1, and an explicit id above the
     * AUTOINCREMENT counter raises that counter.
     */
    public long insertGroup(int grp_instance_index,String icon, String name, int id1, int id2, int id3, int id4, int id5)
    {
        long x;

        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(A_GRP_INDEX, grp_instance_index);
            contentValues.put(A_GRP_ICON, icon);
            contentValues.put(A_GRP_NAME, name);
            contentValues.put(A_DEV_ID1, id1);
            contentValues.put(A_DEV_ID2, id2);
            contentValues.put(A_DEV_ID3, id3);
            contentValues.put(A_DEV_ID4, id4);
            contentValues.put(A_DEV_ID5, id5);

            x = sqlDatabase.insert(GROUP_TABLE, A_GRP_ICON, contentValues);
        } catch (Exception e)
        {
            x = 0;
            e.printStackTrace();
        }

        return x;
    }

    /**
     * Sets dev_instance_index explicitly; dev_index and grp_index are stored as links to device
     * info and group rows without being checked against them.
     */
    public long insertDevice(int dev_instance_index,int dev_index, int grp_index, int id1, int id2, int id3, int id4, int id5, int id6)
    {
        long x;
        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(B_DEV_INSTANCE_INDEX, dev_instance_index);
            contentValues.put(B_DEV_ID, dev_index);
            contentValues.put(B_GRP_ID, grp_index);
            contentValues.put(B_SW_ID1, id1);
            contentValues.put(B_SW_ID2, id2);
            contentValues.put(B_SW_ID3, id3);
            contentValues.put(B_SW_ID4, id4);
            contentValues.put(B_SW_ID5, id5);
            contentValues.put(B_SW_ID6, id6);

            x = sqlDatabase.insert(DEVICE_TABLE, B_DEV_ID, contentValues);
        } catch (Exception e)
        {
            x = 0;
            e.printStackTrace();
        }

        return x;
    }

    /**
     * Sets sw_instance_index explicitly and is the only method here that writes sw_enabled.
     */
    public long insertSwitch( int sw_instance_id, int dev_instance_id, String icon, String name, int enabled)
    {
        long x;
        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(D_SW_INSTANCE_INDEX,sw_instance_id);
            contentValues.put(D_DEV_INST_ID,dev_instance_id);
            contentValues.put(D_SW_ICON,icon);
            contentValues.put(D_SW_NAME,name);
            contentValues.put(D_SW_ENABLED,enabled);

            x = sqlDatabase.insert(SWITCH_TABLE,D_DEV_INST_ID,contentValues);
        } catch (Exception e)
        {
            x = 0;
            e.printStackTrace();
        }

        return x;
    }

    /**
     * Sets theme_index explicitly; a duplicate index makes insert return -1.
     */
    public long insertColour( int theme_num ,String name, String color1, String color2,String color3,String color4,String color5,String color6,String color7,String color8)
    {
        long x;
        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(E_THEME_INDEX,theme_num);
            contentValues.put(E_THEME_NAME,name);
            contentValues.put(E_COLOR1,color1);
            contentValues.put(E_COLOR2,color2);
            contentValues.put(E_COLOR3,color3);
            contentValues.put(E_COLOR4,color4);
            contentValues.put(E_COLOR5,color5);
            contentValues.put(E_COLOR6,color6);
            contentValues.put(E_COLOR7,color7);
            contentValues.put(E_COLOR8,color8);

            x = sqlDatabase.insert(COLOR_TABLE,E_THEME_INDEX,contentValues);
        } catch (Exception e)
        {
            x = 0;
            e.printStackTrace();
        }

        return x;
    }

    /**
     * Same row content as addSystemSettings; each call adds another row.
     */
    public long insertSystemSettings(int theme, float wdth, float hgt)
    {
        long x;
        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(F_SELECTED_THEME,theme);
            contentValues.put(F_SCREEN_WIDTH,wdth);
            contentValues.put(F_SCREEN_HEIGHT,hgt);

            x = sqlDatabase.insert(SYSTEM_TABLE,F_SELECTED_THEME,contentValues);
        } catch (Exception e)
        {
            x = 0;
            e.printStackTrace();
        }

        return x;
    }


    /**
     * Writes a complete device info row, including dev_index, with one argument per column in the
     * create statement's order, the same order as getAllDeviceInfo's cursor. A dev_index already
     * present makes insert return -1.
     */
    public long insertDevInfo(int index,String macId,int devType,int swCount,int sw1Type,int sw2Type,int sw3Type,int sw4Type,
                              int sw5Type,int sw6Type,int sw1Wat,int sw2Wat,int sw3Wat,int sw4Wat,int sw5Wat,int sw6Wat,
                              int sw1Sts,int sw2Sts,int sw3Sts,int sw4Sts,int sw5Sts,int sw6Sts,int password,String sw1Sch1,
                              String sw1Sch2,String sw1Sch3,String sw2Sch1,String sw2Sch2,String sw2Sch3,String sw3Sch1,
                              String sw3Sch2,String sw3Sch3,String sw4Sch1,String sw4Sch2,String sw4Sch3,String sw5Sch1,
                              String sw5Sch2,String sw5Sch3,String sw6Sch1,String sw6Sch2,String sw6Sch3,
                              int sch_sync_status, String sw1_usage, String sw2_usage, String sw3_usage, String sw4_usage,
                              String sw5_usage, String sw6_usage )
    {
        long x;
        try
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(C_DEV_INDEX,index);
            contentValues.put(C_MAC_ID,macId);
            contentValues.put(C_DEV_TYPE,devType);
            contentValues.put(C_SW_COUNT,swCount);
            contentValues.put(C_SW1_TYPE,sw1Type);
            contentValues.put(C_SW2_TYPE,sw2Type);
            contentValues.put(C_SW3_TYPE,sw3Type);
            contentValues.put(C_SW4_TYPE,sw4Type);
            contentValues.put(C_SW5_TYPE,sw5Type);
            contentValues.put(C_SW6_TYPE,sw6Type);

            contentValues.put(C_SW1_WATT,sw1Wat);
            contentValues.put(C_SW2_WATT,sw2Wat);
            contentValues.put(C_SW3_WATT,sw3Wat);
            contentValues.put(C_SW4_WATT,sw4Wat);
            contentValues.put(C_SW5_WATT,sw5Wat);
            contentValues.put(C_SW6_WATT,sw6Wat);

            contentValues.put(C_SW1_STAT,sw1Sts);
            contentValues.put(C_SW2_STAT,sw2Sts);
            contentValues.put(C_SW3_STAT,sw3Sts);
            contentValues.put(C_SW4_STAT,sw4Sts);
            contentValues.put(C_SW5_STAT,sw5Sts);
            contentValues.put(C_SW6_STAT,sw6Sts);

            contentValues.put(C_DEV_PASS,password);

            contentValues.put(C_SW1_SCH1,sw1Sch1);
            contentValues.put(C_SW1_SCH2,sw1Sch2);
            contentValues.put(C_SW1_SCH3,sw1Sch3);

            contentValues.put(C_SW2_SCH1,sw2Sch1);
            contentValues.put(C_SW2_SCH2,sw2Sch2);
            contentValues.put(C_SW2_SCH3,sw2Sch3);

            contentValues.put(C_SW3_SCH1,sw3Sch1);
            contentValues.put(C_SW3_SCH2,sw3Sch2);
            contentValues.put(C_SW3_SCH3,sw3Sch3);

            contentValues.put(C_SW4_SCH1,sw4Sch1);
            contentValues.put(C_SW4_SCH2,sw4Sch2);
            contentValues.put(C_SW4_SCH3,sw4Sch3);

            contentValues.put(C_SW5_SCH1,sw5Sch1);
            contentValues.put(C_SW5_SCH2,sw5Sch2);
            contentValues.put(C_SW5_SCH3,sw5Sch3);

            contentValues.put(C_SW6_SCH1,sw6Sch1);
            contentValues.put(C_SW6_SCH2,sw6Sch2);
            contentValues.put(C_SW6_SCH3,sw6Sch3);

            contentValues.put(C_SCH_SYNC_STAT,sch_sync_status);

            contentValues.put(C_SW1_USAGE,sw1_usage);
            contentValues.put(C_SW2_USAGE,sw2_usage);
            contentValues.put(C_SW3_USAGE,sw3_usage);
            contentValues.put(C_SW4_USAGE,sw4_usage);
            contentValues.put(C_SW5_USAGE,sw5_usage);
            contentValues.put(C_SW6_USAGE,sw6_usage);

            x = sqlDatabase.insert(DEVICE_INFO,C_MAC_ID,contentValues);
        } catch (Exception e)
        {
            x = 0;
            e.printStackTrace();
        }

        return x;
    }

    /**
     * Keeps its single instance in the outer dbHelper field; it creates all six tables on first
     * open and rebuilds them when DATABASE_VERSION rises.
     */
    private static class SqlDbHandler extends SQLiteOpenHelper
    {
        /**
         * Synchronized so two threads building SqlHandler at once still share one helper; the
         * context from the first call is the one kept.
         */
        public static synchronized SqlDbHandler getInstance( Context context) {
            if(dbHelper == null) {
                dbHelper = new SqlDbHandler(context);
            }
            return dbHelper;
        }

        private SqlDbHandler(Context context) {
            // A null factory makes SQLite use its default cursor factory.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // If one statement throws, the remaining tables are skipped and the error is only
            // printed; because onCreate still returns normally, the helper records the version and
            // does not call onCreate again on the next open.
            try
            {
                db.execSQL(COLOR_DATABASE);
                db.execSQL(DEVICE_DATABASE);
                db.execSQL(GROUP_DATABASE);
                db.execSQL(SWITCH_INSTANCE_DATABASE);
                db.execSQL(SYSTEM_DATABASE);
                db.execSQL(DEVICE_INFO_DATABASE);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Drops all tables whatever oldVersion is, so no data survives an upgrade; the
            // onCreate call then builds the current schema.
            db.execSQL("DROP TABLE IF EXISTS " + SWITCH_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + GROUP_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DEVICE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DEVICE_INFO);
            db.execSQL("DROP TABLE IF EXISTS " + COLOR_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + SYSTEM_TABLE);
            onCreate(db);
        }
    }

}
