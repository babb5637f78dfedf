/*
 * Shows one group's switches as a grid of tiles and drives up to five BLE UART devices with framed
 * byte commands (0x55 0x5A, a length byte, a command byte, then data). onCreate reads the group,
 * its devices and its switches through SqlHandler and builds the tiles. connectAllDevices_InGroup
 * then starts the connections, a 60 s logout countdown and a 4 s reconnect timer. Replies arrive
 * per slot in onReceive to onReceive5 and are routed by command byte, and every screen change goes
 * through an UpdateScreen task picked by updateAsync. connectedArray holds each slot's link state,
 * which the senders and the reconnect timer check.
 */
package com.evlalix.remoteswitch.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One activity serves all five device slots: the BluetoothLeUart of slot i registers this activity
 * as its callback number i+1. So onConnected and onReceive handle slot 0, onConnected2 and
 * onReceive2 handle slot 1, and so on up to slot 4.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ControlPanel extends Activity implements
        BluetoothLeUart.Callback1, BluetoothLeUart.Callback2,
        BluetoothLeUart.Callback3,BluetoothLeUart.Callback4,
        BluetoothLeUart.Callback5, Serializable{

    //Baseline setup variables
    final static int MAX_NO_OF_DEVICE = 5;
    /**
     * Switches per device. It also sizes switchflag, buttonNames and timerArray, and matches the
     * status bytes 5 to 10 of switchData, so a frame holds at most six status bytes.
     */
    final static int MAX_NO_OF_SWITCH = 6;
    /**
     * Set true in onCreate, and false on the two exit paths, disconnectDeviceGoToHomeScreen and
     * LogOutTimerTask.
     */
    static boolean controlPanelPage;
    /**
     * Per-slot password parsed from the stored digits in onCreate, 0 when the device has none;
     * requestStatusOfSwitch sends it either as four ASCII digits or as four zero bytes.
     */
    int[] devicePasswordSet = new int[MAX_NO_OF_DEVICE];

    //UI variables
    static SqlHandler sqlHandler;
    ScrollView scrollView2;
    GridLayout grid;
    ImageView imageView;
    LinearLayout layout;
    RelativeLayout relative;
    LinearLayout linear1, linear2;
    /**
     * Menu buttons whose icons are chosen black or white from the greyscale of the linear1 colour;
     * allOff also counts rapid presses.
     */
    static ImageButton allOff, allOn;
    static ImageButton button3;
    static TextView textView5;
    /**
     * Drawable id looked up last by UpdateScreen case 3.
     */
    int resId;
    /**
     * Shared by all UpdateScreen cases: each tile redraw inflates a fresh layer list into it and
     * sets it as that button's background.
     */
    LayerDrawable layerDrawable;
    private static BluetoothAdapter mBluetoothAdapter;
    static Dialog dialog;
    /**
     * Runs LogOutTimerTask 60 s after the last restart. The task shuts this executor down itself,
     * so it fires once. A shut-down executor takes no new tasks, which is why every restart builds
     * a new one.
     */
    static ScheduledThreadPoolExecutor logOutExecutor;
    /**
     * True while a scan runs; cleared when the delayed stop runs or when scanLeDevice(false) is
     * called.
     */
    public boolean mScanning;
    private Handler mHandler;
    /**
     * Length in ms of each scan before its posted stop ends it. The reconnect timer starts a new
     * scan every 4 s, so scans run about half the time.
     */
    private static long SCAN_PERIOD = 2000;
    static BluetoothManager bluetoothManager;
    /**
     * Set true before a deliberate disconnect, so the onDisconnected handlers neither mark the
     * slot as dropped nor redraw the tiles. Only onCreate resets it.
     */
    static boolean backPressed;
    private boolean versionFlag;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    /**
     * Only logs batch results and errors, and ignores single results. Connections go to stored
     * addresses, not to scan hits.
     */
    private static ScanCallback mScanCallback;
    private List<ScanFilter> filters;
    static RotateAnimation rotation;
    /**
     * Selects what the next UpdateScreen does: 0 draws connected tiles, 1 hides the spinner, 2
     * shows the spinner and draws disconnected tiles, 3 applies switch status. Each UpdateScreen
     * takes the value when it is created. The methods that set it and create one hold the panel's
     * lock, so a reply or drop on another thread can't change it in between.
     */
    static int updateAsync = 10;
    /**
     * Reconnect timer. Its task posts to uiHandler, so scanning and checkDisconnectedDevice run on
     * the main thread rather than on the Timer thread.
     */
    Timer timer;
    TimerTask timerTask;
    Handler uiHandler;

    /**
     * Last status byte this panel set for each switch position, copied into bytes 5 onward of
     * every click frame; positions never clicked stay 0.
     */
    byte[] switchflag = new byte[MAX_NO_OF_SWITCH];
    /**
     * Template for the switch command frame. Bytes 0-1 are the 0x55 0x5A header and byte 2 counts
     * the bytes after it. Byte 3 is the command, byte 4 is the one-hot mask of the target switch,
     * and from byte 5 there is one status byte per switch. The array is fixed at 11 bytes, room
     * for the status bytes of all six switches.
     */
    public byte switchData[] =
            {0x55, 0x5A, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Device instance ids for slots 0 to 4 from the group row, with 0 for an empty slot. A slot
     * index is also the index into uarts, connectedArray, devices and deviceAddressInGroup.
     */
    static int[] deviceInGroup = new int[MAX_NO_OF_DEVICE];
    static MainActivity main = new MainActivity();
    /**
     * onCreate replaces this with the running panel before any regulator dialog passes it to
     * CircularSeekBar.
     */
    static ControlPanel con = new ControlPanel();

    //Bluetooth Related variables
    ArrayList<BluetoothLeUart> uarts;
    /**
     * Per-slot link state: 0 before any connect, 1 after onConnected, 2 after a drop,
     * onDeviceInfoAvailable or a logout. Frames go only to slots at 1, except the usage query and
     * the time sync.
     */
    int[] connectedArray = new int[MAX_NO_OF_DEVICE];

    /**
     * MAC per slot from the device table, with an empty string for an empty slot.
     * connectAllDevices_InGroup connects only the non-empty entries, and saveUsageData stores
     * usage under the slot's MAC.
     */
    static String[] deviceAddressInGroup = new String[MAX_NO_OF_DEVICE];
    /**
     * Remote device per slot, set only for slots with an address. A non-null entry is what makes
     * checkDisconnectedDevice retry that slot. Only indexes 0 to 4 are used.
     */
    static BluetoothDevice[] devices = new BluetoothDevice[MAX_NO_OF_DEVICE * 2];
    /**
     * Press counter shared by allOff and button3. A press within 1000 ms of the previous one adds
     * one and a slower press resets it to 0, so ten quick presses reach 9. Presses on either
     * button count together.
     */
    long previousClickTime = 0;
    int clickCount = 0;
    /**
     * Icon names and timer states per switch position from the latest status reply.
     * switchStatusUpdate replaces both arrays, and the next UpdateScreen takes them.
     */
    static volatile String[] buttonNames = new String[MAX_NO_OF_SWITCH];
    static volatile int timerArray[] = new int[MAX_NO_OF_SWITCH];
    LogOutTimerTask logOutTimerTask = new LogOutTimerTask();
    /**
     * Number of occupied slots; the hidden commands on allOff and button3 need exactly one.
     */
    int noOfdeviceInGroup = 0;

    //Longpress variable
    int requestStatusOnLongClick = 0;
    final String NRF_PACKAGE_NAME = "no.nordicsemi.android.mcp";
    /**
     * Long-press context kept for showTimerScreen, which runs later when the status reply arrives:
     * the pressed switch's one-hot mask, icon name, type and slot.
     */
    byte longClick_switchID;
    String longClick_buttonName;
    int longClick_switchType = 0;
    int longClick_devPos = 0;
    /**
     * 1 while a timer-switch long press waits for its status reply, so the next command 2 reply
     * opens the timer dialog instead of updating tiles. It stays 1 when the query was not sent
     * because the slot was not connected.
     */
    int longClickOnButton = 0;
    /**
     * Held by one UpdateScreen from its background step until its onPostExecute; the background
     * step of another task spins until it is false.
     */
    volatile boolean busyUpdating = false;
    /**
     * Set true when switchStatusUpdate starts and cleared by the reply handler after it returns. A
     * reply that finds it true waits 100 ms and then updates anyway.
     */
    volatile  boolean switchUpdateProg=false;

    /**
     * Weighted sum of the colour channels with luma weights, from 0 to 255. Pure red gives 255 ×
     * 0.2126 = 54 and pure green gives 182. onCreate uses the black icons above 60.
     */
    public static int getGreyScale(int color) {
        return (int) ((Color.red(color)*0.2126)+
                (Color.green(color)*0.7152)+
                (Color.blue(color)*0.0722));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_panel);
        sqlHandler = new SqlHandler(this);
        // The regulator restarts the 60 s countdown of con, so con is the panel on screen.
        con = this;
        controlPanelPage = true;
        backPressed = false;
        // All five connections exist before any callback is registered, so list index and slot
        // number match.
        uarts = new ArrayList<>();
        for (int i = 0; i < MAX_NO_OF_DEVICE; ++i) {
            BluetoothLeUart uart = new BluetoothLeUart(this);
            uarts.add(uart);
        }
        // Both handlers bind to the main looper, because onCreate runs on the main thread; timer
        // ticks and scan stops are posted through them.
        uiHandler = new Handler();
        mHandler = new Handler();

        textView5 = (TextView) findViewById(R.id.textView5);
        linear1 = (LinearLayout) findViewById(R.id.linear1);
        linear2 = (LinearLayout) findViewById(R.id.linear2);
        button3 = (ImageButton) findViewById(R.id.button3);
        allOff = (ImageButton) findViewById(R.id.imageButton);
        allOn = (ImageButton) findViewById(R.id.imageButton2);
        imageView = (ImageView) findViewById(R.id.imageView);
        scrollView2 = (ScrollView) findViewById(R.id.scrollView2);
        grid = (GridLayout) findViewById(R.id.grid);
        relative = (RelativeLayout) findViewById(R.id.relative);

        // Colours come from ColorPicker.fieldColor: index 0 for relative, 1 for linear1, 3 for
        // linear2, 5 for the group name and 7 for the switch labels.
        relative.setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[0]));
        linear1.setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[1]));
        linear2.setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[3]));

        bluetoothManager = (BluetoothManager) getSystemService(Activity.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult sr : results) {
                        Log.i("ScanResult - Results", sr.toString());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.e("Scan Failed", "Error Code: " + errorCode);
                }
            };
        }

        //On Android 5.0 and later the new LE scanner is used
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            versionFlag = true;
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // An empty filter list scans for all advertising devices.
            filters = new ArrayList<>();
        }

        // The first scan starts before the database is read and runs for SCAN_PERIOD.
        scanLeDevice(true);
        sqlHandler.openDB();

        //To set color for menubutton icons:black or white
        if (getGreyScale(Color.parseColor(ColorPicker.fieldColor[1])) > 60) {
            allOff.setBackgroundResource(R.drawable.alloffb);
            allOn.setBackgroundResource(R.drawable.allonb);
        } else {
            allOff.setBackgroundResource(R.drawable.alloffw);
            allOn.setBackgroundResource(R.drawable.allonw);
        }

        // Scale factors come from columns 1 and 2 of the first system settings row. With no row,
        // the previous Splash_screen values stay.
        Cursor scaleCursor = sqlHandler.getAllSystemSettings();
        if (scaleCursor.moveToFirst()) {
            Splash_screen.scaleX = scaleCursor.getFloat(1);
            Splash_screen.scaleY = scaleCursor.getFloat(2);
        }
        scaleCursor.close();
        // Sizes are design units times the scale factors: with scaleX 1.5 the group icon is at
        // most 120 px wide.
        button3.setMaxHeight(Math.round(80 * Splash_screen.scaleY));
        button3.setMaxWidth(Math.round(80 * Splash_screen.scaleX));
        textView5.setWidth(Math.round(200 * Splash_screen.scaleX));
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                Math.round(80 * Splash_screen.scaleX), Math.round(80 * Splash_screen.scaleY), 1);
        layoutParams1.gravity = Gravity.CENTER;
        layoutParams1.setMargins(0, 0, Math.round(5 * Splash_screen.scaleX), 0);
        imageView.setLayoutParams(layoutParams1);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                Math.round(90 * Splash_screen.scaleX), Math.round(90 * Splash_screen.scaleY), 1);
        layoutParams2.gravity = Gravity.CENTER;
        layoutParams2.setMargins(Math.round(5 * Splash_screen.scaleX), 0, Math.round(10 * Splash_screen.scaleX), 0);
        allOff.setLayoutParams(layoutParams2);
        allOn.setLayoutParams(layoutParams2);

        // The static arrays are reallocated so that a previous group's slots don't carry over into
        // this one.
        devices = new BluetoothDevice[MAX_NO_OF_DEVICE * 2];
        deviceAddressInGroup = new String[MAX_NO_OF_DEVICE];
        deviceInGroup = new int[MAX_NO_OF_DEVICE];
        // Group row: column 1 is the icon name, column 2 the name, and columns 3 to 7 the device
        // instance ids of slots 0 to 4.
        Cursor cursorGroup = sqlHandler.getGroup(MainActivity.groupIndex);
        if (cursorGroup.moveToFirst()) {
            String groupIcon, groupName;
            groupIcon = cursorGroup.getString(1);
            groupName = cursorGroup.getString(2);
            for (int i = 0; i < MAX_NO_OF_DEVICE; i++) {
                deviceInGroup[i] = cursorGroup.getInt(i + 3);
            }
            int groupIconId = getResources().getIdentifier(groupIcon, "drawable", getPackageName());
            button3.setBackgroundResource(groupIconId);
            textView5.setText(groupName);
            textView5.setTextColor(Color.parseColor(ColorPicker.fieldColor[5]));
        }
        // Room for six switches on each of five devices, 30 ids.
        int[] allSwitches = new int[MAX_NO_OF_SWITCH * MAX_NO_OF_DEVICE];
        int switchesCount = 0, swInstance;

        for (int i = 0; i < MAX_NO_OF_DEVICE; i++) {
            if (deviceInGroup[i] != 0) {
                noOfdeviceInGroup++;
                Cursor cursorDevice = sqlHandler.getDeviceInstance(deviceInGroup[i]);
                if (cursorDevice.moveToFirst()) {
                    // Switch ids sit in columns 3 to 8 of the device row. The first id that is 0
                    // or negative ends that device's list, so ids after a gap are not shown.
                    for (int j = 0; j < MAX_NO_OF_SWITCH; j++) {
                        swInstance = cursorDevice.getInt(j + 3);
                        if (swInstance != 0 && swInstance > 0) {
                            allSwitches[switchesCount++] = swInstance;
                        } else {
                            break;
                        }
                    }
                }
                cursorDevice.close();
            }
        }
        int switchIndex = 0;
        // One tile per collected id, in slot order and then in column order.
        while (switchIndex < (switchesCount)) {
            int switchId = allSwitches[switchIndex++];
            Cursor cursorSwitch = sqlHandler.getSwitch(switchId);
            if (cursorSwitch != null && cursorSwitch.moveToFirst()) {
                int width, imageId = 0;
                String switch_icon, switch_name;

                switch_icon = cursorSwitch.getString(2);
                switch_name = cursorSwitch.getString(3);
                width = scrollView2.getWidth();
                layout = new LinearLayout(getApplicationContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                layout.setPadding(0, Math.round(10 * Splash_screen.scaleX), 0, 0);
                layout.setMinimumWidth(width / 3);
                TextView textView = new TextView(getApplicationContext());
                textView.setTextColor(Color.parseColor(ColorPicker.fieldColor[7]));
                textView.setTextSize(12);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                        Math.round(200 * Splash_screen.scaleX), ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                textView.setLayoutParams(layoutParams3);
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                textView.setText(switch_name);

                if (switch_icon != null && switch_icon.length() > 0) {
                    imageId = getResources().getIdentifier(switch_icon, "drawable", getPackageName());
                }
                // The tile's view id and tag are the switch instance id, and its content
                // description is the icon's drawable name. The click handlers and UpdateScreen
                // look tiles up by that id and redraw them from that name.
                final ImageButton btn = new ImageButton(getApplicationContext());
                Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), imageId);
                // New tiles use the layers drawable with the icon in iconImage; UpdateScreen swaps
                // in the connected drawable once the slot connects.
                LayerDrawable layerDrawable = (LayerDrawable) ResourcesCompat.getDrawable(
                        getResources(), R.drawable.layers, null);
                layerDrawable.setDrawableByLayerId(R.id.iconImage, drawable);
                btn.setContentDescription(switch_icon);
                btn.setTag(switchId);
                btn.setId(switchId);
                btn.setBackground(layerDrawable);

                layout.addView(btn, Math.round(180 * Splash_screen.scaleX), Math.round(180 * Splash_screen.scaleY));
                layout.addView(textView);
                grid.addView(layout);

                // Toggle: reads the switch's type, 1-based position, stored status, slot and state
                // count from the database, flips bit 0 and sends a command 1 frame to that slot.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String button_name;
                        int devPos, switch_type, switch_pos, state_cnt, switch_status;
                        int n;
                        int switchId = v.getId();

                        switch_type = sqlHandler.getSwTypeFromSwInstance(switchId);
                        switch_pos = sqlHandler.getSwPosFromSwInstance(switchId) - 1;
                        switch_status = sqlHandler.getSwStatusFromSwInstance(switchId);
                        devPos = sqlHandler.getDevPosFromSwInstance(switchId);
                        state_cnt = sqlHandler.getSwCountFromSwInstance(switchId);
                        button_name = v.getContentDescription().toString();
                        button_name = button_name.substring(0, button_name.length() - 1);
                        // Type 2 keeps the bits above bit 0 and only flips bit 0, so 0x0A becomes
                        // 0x0B. Other types become plain 1 or 0, which drops those bits.
                        if (switch_type == 2) {
                            if ((switch_status & 0x01) == 0) {
                                button_name += "y";
                                switch_status |= 1;
                            } else {
                                button_name += "b";
                                switch_status &= ~(1);
                            }
                        } else {
                            if ((switch_status & 0x01) == 0) {
                                button_name += "y";
                                switch_status = 1;
                            } else {
                                button_name += "b";
                                switch_status = 0;
                            }
                        }
                        // Position to one-hot mask: database position 3 is index 2, which gives
                        // mask 0x04.
                        byte switchID = (byte) (1 << switch_pos);
                        switchflag[switch_pos] = (byte) switch_status;

                        // The length counts the command, the mask and state_cnt status bytes, so
                        // four switches give 6 and the device reads bytes 3 to 8. state_cnt must
                        // not exceed 6, the room in bytes 5 to 10.
                        switchData[2] = (byte) (state_cnt + 2);
                        switchData[4] = switchID;
                        for (n = 0; n < state_cnt; ++n) {
                            switchData[n + 5] = switchflag[n];
                        }
                        // When the slot is not connected nothing is sent, but switchflag already
                        // holds the new status.
                        if (uarts.get(devPos) != null && connectedArray[devPos] == 1)
                            uarts.get(devPos).sendbyte(switchData, devPos);
                    }
                });

                // Long press: a timer switch (type 1) first asks the device for its status and
                // opens the timer dialog from the reply. Other types open the circular regulator
                // at once with the stored status.
                btn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override

                    public boolean onLongClick(View v) {
                        int switchID = btn.getId();
                        longClick_devPos = sqlHandler.getDevPosFromSwInstance(switchID);
                        longClick_switchType = sqlHandler.getSwTypeFromSwInstance(switchID);
                        int switch_pos = sqlHandler.getSwPosFromSwInstance(switchID) - 1;
                        int state_cnt = sqlHandler.getSwCountFromSwInstance(switchID);
                        int switch_status = sqlHandler.getSwStatusFromSwInstance(switchID);
                        longClick_switchID = (byte) (1 << switch_pos);
                        longClick_buttonName = btn.getContentDescription().toString();
                        if (longClick_switchType == 1) {
                            longClickOnButton = 1;
                            // Only the length byte is prepared here; the timer dialog's Set button
                            // writes the mask and the status byte.
                            switchData[2] = (byte) (state_cnt + 2);
                            requestStatusOfSwitch(longClick_devPos);
                        } else {
                            // The regulator gets switchData already filled with this switch's mask
                            // and the stored status bytes.
                            switchflag[switch_pos] = (byte) switch_status;
                            switchData[2] = (byte) (state_cnt + 2);
                            switchData[4] = longClick_switchID;
                            for (int k = 0; k < state_cnt; ++k) {
                                switchData[k + 5] = switchflag[k];
                            }
                            showRegulatorScreen(uarts.get(longClick_devPos),
                                    switchID, longClick_buttonName, switch_status, longClick_devPos);
                        }
                        // Returning true consumes the press, so no click toggle follows it.
                        return true;
                    }
                });
            }
            cursorSwitch.close();
        }
        // The spinner turns until an UpdateScreen finds every slot of the group connected.
        startRotateAnimation();
        for (int i = 0; i < MAX_NO_OF_DEVICE; i++) {
            if (deviceInGroup[i] != 0) {
                deviceAddressInGroup[i] = sqlHandler.getDevMacIdFromDevInstance(deviceInGroup[i]);
                String password = sqlHandler.getDevPassFromDevInstance(deviceInGroup[i]);
                // Stored passwords are expected to be digits; anything else makes Integer.parseInt
                // throw here.
                if (password != null && password.length() > 0) {
                    devicePasswordSet[i] = Integer.parseInt(password);
                } else {
                    devicePasswordSet[i] = 0;
                }
            } else {
                deviceAddressInGroup[i] = "";
            }
        }
        // All off: sends the all-off frame on every press, then counts the press.
        allOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainOnOffHandle(0);
                long clickTime = System.currentTimeMillis();
                if (clickTime < previousClickTime + 1000) {
                    clickCount++;
                } else {
                    clickCount = 0;
                }
                previousClickTime = clickTime;
                // On the tenth quick press, with a one-device group and slot 0 connected, a dialog
                // offers to send 55 5A 01 FA to slot 0. An eleventh quick press gives 10 and does
                // not reopen it.
                if (noOfdeviceInGroup == 1 && clickCount == 9 && connectedArray[0] ==
                        1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ControlPanel.this);
                    builder.setMessage("Press OK to Reset Smarty");
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    byte[] bytes= {0x55, 0x5a, 0x01, (byte) 0xfa};
                                    // The frame is sent, and the dialog closed, only while slot 0
                                    // is still connected; otherwise OK does nothing.
                                    if (connectedArray[0] ==1) {
                                        uarts.get(0).sendbyte(bytes, 0);
                                        dialog.dismiss();
                                    }
                                }
                            });
                    builder.setNegativeButton("CANCEL",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            }
        });

        allOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainOnOffHandle(1);
            }
        });

        // Group icon: the same press count, shared with allOff, opens a dialog on the tenth quick
        // press that sends 55 5A 01 B0 to slot 0.
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long clickTime = System.currentTimeMillis();
                if (clickTime < previousClickTime + 1000) {
                    clickCount++;
                } else {
                    clickCount = 0;
                }
                previousClickTime = clickTime;
                if (noOfdeviceInGroup == 1 && clickCount == 9 && connectedArray[0]
                        == 1) {
                    // The B0 frame is offered only when the package named by NRF_PACKAGE_NAME is
                    // installed, and its launch intent is started after sending. Otherwise the
                    // dialog opens the package's store page through a market URI.
                    if (isAppInstalled(ControlPanel.this, NRF_PACKAGE_NAME)) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(ControlPanel.this);
                        builder1.setMessage("Press OK to enter Bootloader Mode and Exit the Application");
                        builder1.setCancelable(false);
                        builder1.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        byte[] bytes= {0x55, 0x5a, 0x01, (byte) 0xb0};
                                        if (connectedArray[0] ==
                                                1) {
                                            uarts.get(0).sendbyte(bytes, 0);
                                            dialog.dismiss();
                                            Intent launchIntent =
                                                    getPackageManager().getLaunchIntentForPackage(NRF_PACKAGE_NAME);
                                            startActivity(launchIntent);
                                        }
                                    }
                                });
                        builder1.setNegativeButton("CANCEL",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder1.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ControlPanel.this);
                        builder.setMessage("Please install nRF Connect App from Google PlayStore and try again");
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + NRF_PACKAGE_NAME)));
                                    }
                                });
                        builder.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    }
                }
            }
        });

        // Long press on the group icon sends 55 5A 01 0A to slot 0 for a one-device group;
        // onReceive shows replies with command 10 through createDialog.
        button3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (noOfdeviceInGroup ==
                        1) {
                    byte[] bytes= {0x55, 0x5a, 0x01, 0x0a};
                    if (connectedArray[0] ==
                            1) {
                        uarts.get(0).sendbyte(bytes, 0);
                    }
                }
                // Returning false leaves the press unconsumed, so the click listener also runs
                // when the finger lifts and counts one press.
                return false;
            }
        });
        // Connections start last, once the addresses and passwords that the callbacks read are in
        // place.
        connectAllDevices_InGroup();
    }

    /**
     * For each slot with an address, gets the remote device, registers the slot's callback
     * interface and posts the connect to the main looper. It then starts the logout executor,
     * first run after 60 s, and the reconnect timer.
     */
    private void connectAllDevices_InGroup() {
        for (int i = 0; i < MAX_NO_OF_DEVICE; i++) {
            if (deviceAddressInGroup[i] != null && deviceAddressInGroup[i].length() > 0) {
                // An address that is not a valid MAC makes getRemoteDevice throw
                // IllegalArgumentException.
                devices[i] = mBluetoothAdapter.getRemoteDevice(deviceAddressInGroup[i]);
                switch (i) {
                    case 0: {
                        uarts.get(i).registerCallback1(this);
                        break;
                    }
                    case 1: {
                        uarts.get(i).registerCallback2(this);
                        break;
                    }
                    case 2: {
                        uarts.get(i).registerCallback3(this);
                        break;
                    }
                    case 3: {
                        uarts.get(i).registerCallback4(this);
                        break;
                    }
                    case 4: {
                        uarts.get(i).registerCallback5(this);
                        break;
                    }
                }
                final int devPos = i;
                // The connect runs on the main thread after the current message, which is after
                // onCreate has returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        uarts.get(devPos).connectFirstAvailable(devPos);
                    }
                });
            }
        }
        logOutExecutor = new ScheduledThreadPoolExecutor(1);
        logOutExecutor.scheduleAtFixedRate(logOutTimerTask, 60000, 60000,
                TimeUnit.MILLISECONDS);
        startTimer();
    }

    private void startTimer() {
        timer = new Timer();
        initializeDeviceTimerTask();
        // First reconnect check 7 s after start, then every 4 s.
        timer.schedule(timerTask, 7000, 4000);
    }

    /**
     * The TimerTask body runs on the Timer thread, so it hands scanning and reconnecting to
     * uiHandler.
     */
    public void initializeDeviceTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                uiHandler.post(new Runnable() {
                    public void run() {
                        scanLeDevice(true);
                        checkDisconnectedDevice();
                    }
                });
            }
        };
    }

    /**
     * Cancels the reconnect timer; a second call finds timer null and does nothing. It always
     * returns true.
     */
    public boolean stopDeviceTimerTask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        return true;
    }

    /**
     * Retries at most one slot in state 0 per tick, because attemptReconnection always returns
     * true and the loop then breaks. Only when no such slot exists are all slots in state 2
     * retried, 500 ms apart on the main thread.
     */
    private void checkDisconnectedDevice() {
        boolean connected = false;

        for (int i = 0; i < MAX_NO_OF_DEVICE; i++) {
            if (devices[i] != null && connectedArray[i] == 0) {
                // Set when a never-connected slot exists, which skips the state-2 pass below.
                connected = true;
                if (attemptReconnection(i)) {
                    Log.e("ReconnectAttempt", "=======>>>>>>>>>>>>>>>" + i);
                    break;
                }
            }
        }

        if (!connected) {
            // The adapter is fetched again before the dropped slots are retried.
            mBluetoothAdapter = bluetoothManager.getAdapter();

            for (int i = 0; i < MAX_NO_OF_DEVICE; i++)
                if (devices[i] != null && connectedArray[i] == 2) {
                    if (attemptReconnection(i)) {
                        Log.e("ReconnectAttempt", "=======>>>>>>>>>>>>>>>" + i);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException E) {
                        }
                    }
                }
        }
    }

    /**
     * Screen update. The background step only waits for busyUpdating and passes the string array
     * on to onProgressUpdate, which redraws on the UI thread in the way its updateAsync selects.
     */
    class UpdateScreen extends AsyncTask<String, String, String> {
        int i;
        int val = 0;
        // Taken when the task is created, so a later reply of another board can't change them.
        final int updateAsync = ControlPanel.updateAsync;
        final String[] buttonNames = ControlPanel.buttonNames;
        final int[] timerArray = ControlPanel.timerArray;

        @Override
        protected String doInBackground(String... file_url) {
            while (busyUpdating) ;
            busyUpdating = true;

            publishProgress(file_url);
            return "Hello";
        }

        @Override
        public void onProgressUpdate(String... progress) {
            // Case 0 redraws each listed tile with the connected layer. Ids that are empty or "0",
            // from unused switch columns, are skipped.
            switch (updateAsync) {
                case 0:
                    for (i = 0; i < progress.length; ++i) {
                        try {
                            String imageName = null;
                            if (progress[i] != null && progress[i].length() > 0
                                    && !progress[i].contentEquals("0")) {
                                ImageButton btn = (ImageButton) findViewById(Integer.valueOf(progress[i]));
                                if (btn != null) {
                                    imageName = btn.getContentDescription().toString();
                                    if (imageName != null && imageName.length() > 0) {
                                        int imageId = getResources().getIdentifier(imageName, "drawable", getPackageName());
                                        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), imageId);
                                        layerDrawable = (LayerDrawable) ResourcesCompat.getDrawable(
                                                ControlPanel.this.getResources(), R.drawable.connected, null);
                                        layerDrawable.setDrawableByLayerId(R.id.iconImage2, drawable);
                                        btn.setBackground(layerDrawable);
                                    }
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                // Case 1 stops and hides the spinner; it runs with no ids.
                case 1:
                    if (imageView.getVisibility() == View.VISIBLE) {
                        imageView.clearAnimation();
                        imageView.setVisibility(View.INVISIBLE);
                    }
                    break;

                // Case 2 restarts the spinner if it is hidden and redraws the listed tiles with
                // the layers drawable, the same look they had at creation.
                case 2:
                    if (imageView.getVisibility() == View.INVISIBLE) {
                        ++val;
                        imageView.setVisibility(View.VISIBLE);
                        startRotateAnimation();
                    }
                    for (i = 0; i < progress.length; ++i) {
                        String imageName = null;
                        if (progress[i] != null && progress[i].length() > 0
                                && !progress[i].contentEquals("0")) {
                            ImageButton btn = (ImageButton) findViewById(Integer.valueOf(progress[i]));
                            if (btn != null) {
                                imageName = btn.getContentDescription().toString();
                                if (imageName != null && imageName.length() > 0) {
                                    int imageId = getResources().getIdentifier(imageName, "drawable", getPackageName());
                                    Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), imageId);
                                    layerDrawable = (LayerDrawable) ResourcesCompat.getDrawable(
                                            ControlPanel.this.getResources(), R.drawable.layers, null);
                                    layerDrawable.setDrawableByLayerId(R.id.iconImage, drawable);
                                    btn.setBackground(layerDrawable);
                                }
                            }
                        }
                    }
                    break;

                // Case 3 pairs ids and names by position: progress[i] is the tile and
                // buttonNames[i] its new icon. Timer state 1 uses connected_timer with the icon in
                // iconImage3, while states 0 and 2 use connected.
                case 3:
                    try {
                        for (i = 0; i < progress.length; ++i) {
                            if (progress[i] != null && progress[i].length() > 0 &&
                                            buttonNames[i] != null && buttonNames[i].length() > 0) {
                                ImageButton btn = (ImageButton) findViewById(Integer.valueOf(progress[i]));
                                resId = getResources().getIdentifier(buttonNames[i], "drawable", getPackageName());
                                Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), resId);
                                if (timerArray[i] == 0 || timerArray[i] == 2) {
                                    layerDrawable = (LayerDrawable) ResourcesCompat.getDrawable(
                                            ControlPanel.this.getResources(), R.drawable.connected, null);
                                    layerDrawable.setDrawableByLayerId(R.id.iconImage2, drawable);
                                } else if (timerArray[i] == 1) {
                                    layerDrawable = (LayerDrawable) ResourcesCompat.getDrawable(
                                            ControlPanel.this.getResources(), R.drawable.connected_timer, null);
                                    layerDrawable.setDrawableByLayerId(R.id.iconImage3, drawable);
                                }
                                btn.setBackground(layerDrawable);
                                // The new name becomes the content description, so later clicks
                                // and redraws start from the current on or off icon.
                                btn.setContentDescription(buttonNames[i]);
                            } else {
                                // A position with no name, one that switchStatusUpdate did not
                                // reach, is logged and left as drawn.
                                Log.wtf("values :", progress[i] + ","
                                        + buttonNames[i]);
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        /**
         * After a connect redraw, checks the other slots to show or hide the spinner. That call
         * creates its task before the flag is cleared here, so the new task waits for this line.
         */
        protected void onPostExecute(String values) {
            if (updateAsync == 0)
                changeConnectingRotationStatus();

            busyUpdating = false;
        }
    }

    /**
     * After 500 ms, a locked keyguard makes the panel disconnect and leave; otherwise the
     * connections stay up while the panel is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);

        if (myKM.inKeyguardRestrictedInputMode()) {
            Log.d("onStop", "called");
            disconnectDeviceGoToHomeScreen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("onDestroy", "called");
    }

    /**
     * Logout countdown, run on the executor thread 60 s after the last restart; it takes the same
     * steps as disconnectDeviceGoToHomeScreen.
     */
    public class LogOutTimerTask implements Runnable {
        @Override
        public void run() {
            Log.d("LogOutTimerTask", "oneMinDisconnect");
            // Set first, so the disconnect callbacks caused below neither mark slots nor redraw.
            backPressed = true;
            byte[] bytes = {0x55, 0x5a, 0x01, (byte) 0xdc};
            for (int i = 0; i < connectedArray.length; i++) {
                if (connectedArray[i] == 1) {
                    uarts.get(i).sendbyte(bytes, i);
                    connectedArray[i] = 2;
                }
            }
            for (int i = 0; i < uarts.size(); i++)
                uarts.get(i).disconnect();
            logOutExecutor.purge();
            logOutExecutor.shutdown();
            stopDeviceTimerTask();
            controlPanelPage = false;
            finish();
            finishAffinity();
            Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(mainActivity);
        }
    }

    @Override
    public void onBackPressed() {
        disconnectDeviceGoToHomeScreen();
    }

    /**
     * Each touch or key event restarts the 60 s logout countdown on a new executor. After the
     * first block the executor is always shut down, so the second block always schedules.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (!logOutExecutor.isShutdown()) {
            logOutExecutor.remove(logOutTimerTask);
            logOutExecutor.purge();
            logOutExecutor.shutdown();
        }
        if (logOutExecutor.isShutdown()) {
            logOutExecutor = new ScheduledThreadPoolExecutor(1);
            logOutExecutor.scheduleAtFixedRate(logOutTimerTask, 60000, 60000,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Same restart as onUserInteraction, except that it also replaces logOutTimerTask with a new
     * instance.
     */
    public void restartTimerOnTouch() {
        if (!logOutExecutor.isShutdown()) {
            logOutExecutor.remove(logOutTimerTask);
            logOutExecutor.purge();
            logOutExecutor.shutdown();
        }
        if (logOutExecutor.isShutdown()) {
            logOutTimerTask = new LogOutTimerTask();
            logOutExecutor = new ScheduledThreadPoolExecutor(1);
            logOutExecutor.scheduleAtFixedRate(logOutTimerTask, 60000, 60000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * With true, posts a stop SCAN_PERIOD later and starts scanning with the scan API of the
     * running platform; with false, stops at once. Each call posts its own stop, so a 2 s scan
     * ends before the next 4 s tick starts another.
     */
    public void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    if (Build.VERSION.SDK_INT <
                            Build.VERSION_CODES.LOLLIPOP) {
                        // turn off scan
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        invalidateOptionsMenu();
                    } else {
                        // use brand new LE Scanner constructs to stop scan
                        mLEScanner.stopScan(mScanCallback);
                    }
                }
            }, SCAN_PERIOD);
            mScanning = true;

            if (Build.VERSION.SDK_INT <
                    Build.VERSION_CODES.LOLLIPOP) {
                // start scanning, deprecated in Android API 21..
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                // Use new LE Scanner APIs introduced in Android API 21..
                mLEScanner.startScan(filters, settings, mScanCallback);
            }
        } else {
            // stop listening..
            mScanning = false;
            if (Build.VERSION.SDK_INT <
                    Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                mLEScanner.stopScan(mScanCallback);
            }
        }
        invalidateOptionsMenu();
    }

    // Device scan callback.
    // This is called when a remote BLE device is discovered
    public BluetoothAdapter.LeScanCallback mLeScanCallback = new
            BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
                    ControlPanel.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            };

    /**
     * All on (1) or all off (0). For each connected slot, reads the state count from column 3 of
     * its device info row and the stored statuses from column 16 onward, then sends one command 1
     * frame with mask 0x3F, covering all six positions.
     */
    private void mainOnOffHandle(int status) {
        byte[] mainOn = new byte[11];
        byte nstatus;
        int switch_status[] = new int[MAX_NO_OF_SWITCH];

        mainOn[0] = 0x55;
        mainOn[1] = 0x5a;
        mainOn[4] = (byte) 0x3f;
        mainOn[3] = 0x01;
        for (int i = 0; i < MAX_NO_OF_DEVICE; i++) {
            if (connectedArray[i] == 1) {

                int state_count = 0;
                Cursor cursor = sqlHandler.getDeviceInfoMac(deviceAddressInGroup[i]);
                if (cursor.moveToFirst()) {
                    state_count = cursor.getInt(3);
                    for (int j = 0; j < state_count; j++) {
                        switch_status[j] = cursor.getInt(j + 0x10);
                    }
                    cursor.close();
                }

                // Same length rule as a single click, state count plus 2. A slot with no info row
                // sends length 2 and no status bytes.
                mainOn[2] = (byte) (state_count + 2);
                for (int j = 0; j < state_count; j++) {
                    nstatus = (byte) switch_status[j];
                    // Only bit 0 changes and the stored upper bits are kept: 0x0B turns off as
                    // 0x0A, and 0x0A turns on as 0x0B.
                    nstatus &= ~(0x01);
                    if (status == 0)
                        mainOn[5 + j] = nstatus;
                    else
                        mainOn[5 + j] = (byte) (nstatus | 0x01);
                }
                // A 100 ms pause before each slot's frame, taken on the calling thread.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                uarts.get(i).sendbyte(mainOn, i);
            }
        }
    }

    /**
     * Usage query 500 ms later on the main thread; each onConnected posts it just after the status
     * query.
     */
    private void sendUsageQueryAfterDelay(final int devPos) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                requestUsageOfSwitch(devPos);
            }
        }, 500);
    }

    /**
     * Command 5 with no data; replies with command 5 go to saveUsageData. It is sent without
     * checking connectedArray.
     */
    private void requestUsageOfSwitch(int devPos) {
        byte[] packet = new byte[4];
        packet[0] = 0x55;
        packet[1] = 0x5a;
        packet[2] = 0x01;
        packet[3] = 5;
        uarts.get(devPos).sendbyte(packet, devPos);
    }

    /**
     * Status query 500 ms later, after the connect redraw has already been queued.
     */
    private void sendStatusQueryAfterDelay(final int devPos) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                requestStatusOfSwitch(devPos);
            }
        }, 500);
    }

    /**
     * Command 2 status request: mask 0x3F and three 0xFF bytes, then the password and the local
     * time as seconds since midnight, little-endian. Length 0x0D counts the 13 bytes from the
     * command to the end. The receive handlers treat a reply with 0 in byte 4 as a refused
     * password.
     */
    private void requestStatusOfSwitch(int devPos) {
        char[] password = {0, 0, 0, 0};

        if (devicePasswordSet[devPos] == 0) {
            password[0] = 0;
            password[1] = 0;
            password[2] = 0;
            password[3] = 0;
        } else {
            // The password goes out as the four ASCII digits of the stored int, leading zeros
            // kept as MySmarty sends them, so 1234 becomes 0x31 0x32 0x33 0x34 and 123 becomes
            // "0123". With no password, four zero bytes are sent instead.
            password = String.format(java.util.Locale.US, "%04d", devicePasswordSet[devPos]).toCharArray();
        }

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String time[] = sdf.format(cal.getTime()).split(":");
        int h = Integer.parseInt(time[0]) * 60 * 60;
        int m = Integer.parseInt(time[1]) * 60;
        // At 01:00:00 this gives 3600 = 0x0E10, sent as 10 0E 00 00.
        int s = Integer.parseInt(time[2]);
        long timeSend = h + m + s;
        // Only four password characters are sent, so the password 12345 goes out as 1234.
        byte[] statusRequest = {0x55, 0x5a, 0x0d, 0x02, 0x3f, (byte) 0xff, (byte) 0xff,
                (byte) 0xff, (byte) password[0], (byte) password[1], (byte) password[2], (byte) password[3],
                (byte) (((timeSend) >> 0) & 0xFF), (byte) (((timeSend) >> 8) & 0xFF),
                (byte) (((timeSend) >> 16) & 0xFF), (byte) (((timeSend) >> 24) & 0xFF)};
        // The frame is built in any case but sent only to a connected slot. A long press on a
        // timer switch of a disconnected slot therefore gets no reply.
        if (connectedArray[devPos] == 1) {
            uarts.get(devPos).sendbyte(statusRequest, devPos);
        }
    }

    /**
     * Circular regulator for switches that are not type 1, shown on the UI thread in the static
     * dialog field. CircularSeekBar gets the connection, the prepared switchData frame, the slot,
     * the panel and whether the slot is connected.
     */
    private void showRegulatorScreen(final BluetoothLeUart uart, final int buttonId,
                                     final String button_name, final int button_status, final int gattNo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(ControlPanel.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                View view = getLayoutInflater().inflate(R.layout.activity_regulator, null);
                dialog.setContentView(view, layoutParams);
                CircularSeekBar cs1 = new CircularSeekBar(ControlPanel.this, uart, buttonId, button_name, button_status, switchData, gattNo, con, connectedArray[gattNo] == 1);
                LinearLayout linear = (LinearLayout) dialog.findViewById(R.id.linear);
                // The level is the status without bit 0, so 0x0B gives 5. A level above 11 (0x1F
                // gives 15) or below 0 starts the dial at 11.
                int level = (button_status >> 1);
                if (level > 11 || level < 0)
                    level = 11;
                cs1.setProgress(level);
                // Tapping the container closes the dialog.
                linear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Timer dialog for type 1 switches, opened from showTimerScreen with the slot, the mask and
     * the status byte from the reply.
     */
    private void showNormalRegulatorScreen(final int dev_POS, final byte switch_ID,
                                           final int buttonStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(ControlPanel.this);
                Window window = dialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LayoutInflater inflater = (LayoutInflater) ControlPanel.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.activity_normal_regulator, null);
                dialog.setContentView(view, layoutParams);
                RelativeLayout relative = (RelativeLayout) dialog.findViewById(R.id.relative);
                final SeekBar seek = (SeekBar) dialog.findViewById(R.id.seekBar);
                Button set = (Button) dialog.findViewById(R.id.setButton);
                final TextView text = (TextView) dialog.findViewById(R.id.textView14);
                int val = 0;

                // Only masks 0x01, 0x02, 0x04 and 0x08 read a timer value; any other mask starts the
                // bar at 0. The byte arrives sign-extended, and & 0xFE keeps its low bits: 0x8B (-117)
                // gives 0x8A, which shifts to 69 minutes.
                if (switch_ID == 0x01) {
                    val = (buttonStatus & 0xfe) >> 1;
                } else if (switch_ID == 0x02) {
                    val = (buttonStatus & 0xfe) >> 1;
                } else if (switch_ID == 0x04) {
                    val = (buttonStatus & 0xfe) >> 1;
                } else if (switch_ID == 0x08) {
                    val = (buttonStatus & 0xfe) >> 1;
                }

                seek.setProgress(val);
                if (val > 0) {
                    text.setText("Timer: " + val + "min");
                } else
                    text.setText("Timer: OFF");

                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (progress == 0)
                            text.setText("Timer: OFF");
                        else
                            text.setText("Timer: " + progress + "min");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Touches inside the dialog go to the dialog's window, not to
                        // onUserInteraction, so the logout countdown is restarted here by hand.
                        if (!logOutExecutor.isShutdown()) {
                            logOutExecutor.remove(logOutTimerTask);
                            logOutExecutor.purge();
                            logOutExecutor.shutdown();
                        }
                        if (logOutExecutor.isShutdown()) {
                            logOutExecutor = new ScheduledThreadPoolExecutor(1);
                            logOutExecutor.scheduleAtFixedRate(logOutTimerTask, 60000, 60000,
                                    TimeUnit.MILLISECONDS);
                        }
                    }
                });
                set.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set sends only to a connected slot; otherwise the dialog stays open.
                        if (connectedArray[dev_POS] == 1) {
                            // The status byte is the minutes shifted left with bit 0 set, so 30
                            // min gives 0x3D. Masks 0x01 to 0x08 write bytes 5 to 8, and other
                            // masks set only byte 4. The long press already set the length byte.
                            int val = seek.getProgress();
                            byte status = (byte) ((val << 1) | 0x01);
                            switchData[4] = switch_ID;
                            if (switch_ID == 0x01)
                                switchData[5] = status;
                            else if (switch_ID == 0x02)
                                switchData[6] = status;
                            else if (switch_ID == 0x04)
                                switchData[7] = status;
                            else if (switch_ID == 0x08)
                                switchData[8] = status;
                            uarts.get(dev_POS).sendbyte(switchData, dev_POS);
                            dialog.dismiss();
                        }
                    }
                });
                relative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps on the dialog background also restart the countdown.
                        if (!logOutExecutor.isShutdown()) {
                            logOutExecutor.remove(logOutTimerTask);
                            logOutExecutor.purge();
                            logOutExecutor.shutdown();
                        }
                        if (logOutExecutor.isShutdown()) {
                            logOutExecutor = new ScheduledThreadPoolExecutor(1);
                            logOutExecutor.scheduleAtFixedRate(logOutTimerTask, 60000, 60000,
                                    TimeUnit.MILLISECONDS);
                        }
                    }
                });
                dialog.setCanceledOnTouchOutside(true);
                dialog.setTitle("Set Timer");
                dialog.show();
            }
        });
    }

    /**
     * Endless, even spin of the connecting image about its centre, one turn every 1.2 s; clearing
     * first stops any animation already running.
     */
    private void startRotateAnimation() {
        imageView.clearAnimation();
        rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1200);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatMode(Animation.RESTART);
        rotation.setRepeatCount(Animation.INFINITE);
        imageView.startAnimation(rotation);
    }

    /**
     * Redraws one slot's tiles as connected. It reads the slot's six switch id columns and passes
     * them as strings to an UpdateScreen in case 0, where unused columns appear as "0". It always
     * returns true.
     */
    private synchronized boolean changeBackgroundToConnect(int position) {
        long allSwitches[] = new long[MAX_NO_OF_SWITCH];
        String buttonNames[] = new String[MAX_NO_OF_SWITCH];
        Cursor cursorDevice = sqlHandler.getDeviceInstance(deviceInGroup[position]);
        if (cursorDevice.moveToFirst()) {
            for (int j = 0; j < MAX_NO_OF_SWITCH; j++) {
                allSwitches[j] = cursorDevice.getInt(j + 3);
                buttonNames[j] = String.valueOf(allSwitches[j]);
            }
        }
        cursorDevice.close();
        updateAsync = 0;
        new UpdateScreen().execute(buttonNames);
        return true;
    }

    /**
     * Finds the first slot of the group that is not connected. If there is one, its tiles are
     * drawn disconnected and the spinner is shown (case 2); if every slot is connected, the
     * spinner is hidden (case 1). Only that first slot is redrawn, which need not be the slot that
     * just dropped.
     */
    private synchronized void changeConnectingRotationStatus() throws SQLException {
        int disconnected = 0, i;
        for (i = 0; i < connectedArray.length; ++i) {
            if (deviceInGroup[i] > 0 && connectedArray[i] != 1) {
                disconnected = 1;
                break;
            }
        }
        if (disconnected == 1) {
            long allSwitches[] = new long[MAX_NO_OF_SWITCH];
            String buttonNames[] = new String[MAX_NO_OF_SWITCH];
            Cursor cursorDevice = sqlHandler.getDeviceInstance(deviceInGroup[i]);
            if (cursorDevice.moveToFirst()) {
                for (int j = 0; j < MAX_NO_OF_SWITCH; j++) {
                    allSwitches[j] = cursorDevice.getInt(j + 3);
                }
            }
            cursorDevice.close();
            for (int k = 0; k < allSwitches.length; k++)
                buttonNames[k] = String.valueOf(allSwitches[k]);

            updateAsync = 2;
            new UpdateScreen().execute(buttonNames);
        } else {
            updateAsync = 1;
            new UpdateScreen().execute();
        }
    }

    /**
     * Leaving the panel: sends 55 5A 01 DC to each connected slot and marks it 2, disconnects all
     * five connections and stops the logout executor and the reconnect timer. It then finishes
     * this activity and the activities below it with the same affinity, and starts MainActivity.
     */
    private void disconnectDeviceGoToHomeScreen() {
        Log.d("Disconnect", "called");
        backPressed = true;
        byte[] bytes = {0x55, 0x5a, 0x01, (byte) 0xdc};
        for (int i = 0; i < connectedArray.length; i++) {
            if (connectedArray[i] == 1) {
                uarts.get(i).sendbyte(bytes, i);
                connectedArray[i] = 2;
            }
        }
        for (int i = 0; i < uarts.size(); i++)
            uarts.get(i).disconnect();
        logOutExecutor.purge();
        logOutExecutor.shutdown();
        stopDeviceTimerTask();
        controlPanelPage = false;
        finish();
        finishAffinity();
        Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(mainActivity);
    }

    /**
     * Builds a text dump of the tables in sections marked %GROUPS%, %DEVICE%, %COLOUR%, %SWITCH%,
     * %SYSTEM% and %DEVINF%. Columns are joined by commas, and each row ends with the four
     * characters "/n/r", which are slashes and letters, not line breaks.
     */
    public void fetchDataBaseInfoForBackup() {
        String backup = "";
        //Groups
        String groups = "%GROUPS%";
        Cursor cursorGroup = sqlHandler.getAllgroups();
        if (cursorGroup.moveToFirst()) {
            do {
                // Each group row is preceded by a comma after the marker or the previous row; the
                // other sections have no leading comma.
                groups += "," +
                                cursorGroup.getInt(0) + "," +
                                cursorGroup.getString(1) + "," +
                                cursorGroup.getString(2) + "," +
                                cursorGroup.getInt(3) + "," +
                                cursorGroup.getInt(4) + "," +
                                cursorGroup.getInt(5) + "," +
                                cursorGroup.getInt(6) + "," +
                                cursorGroup.getInt(7) +
                                "/n/r";
            } while (cursorGroup.moveToNext());
            // A section with no rows is left out, except %SYSTEM%, which is always added, even
            // when empty.
            backup += groups;
        }
        cursorGroup.close();
        //Device Instances
        Cursor cursorInstance = sqlHandler.getAllDeviceInstances();
        if (cursorInstance.moveToFirst()) {
            String instances = "%DEVICE%";
            do {
                instances += cursorInstance.getInt(0) + "," +
                        cursorInstance.getInt(1) + "," +
                        cursorInstance.getInt(2) + "," +
                        cursorInstance.getInt(3) + "," +
                        cursorInstance.getInt(4) + "," +
                        cursorInstance.getInt(5) + "," +
                        cursorInstance.getInt(6) + "," +
                        cursorInstance.getInt(7) + "," +
                        cursorInstance.getInt(8) +
                        "/n/r";
            } while (cursorInstance.moveToNext());
            backup += instances;
        }
        cursorInstance.close();
        //Theme Or Color
        String theme = "%COLOUR%";
        Cursor cursorTheme = sqlHandler.getAllTheme();
        if (cursorTheme.moveToFirst()) {
            do {
                theme += cursorTheme.getInt(0) + "," +
                                cursorTheme.getString(1) + "," +
                                cursorTheme.getString(2) + "," +
                                cursorTheme.getString(3) + "," +
                                cursorTheme.getString(4) + "," +
                                cursorTheme.getString(5) + "," +
                                cursorTheme.getString(6) + "," +
                                cursorTheme.getString(7) + "," +
                                cursorTheme.getString(8) + "," +
                                cursorTheme.getString(9) +
                                "/n/r";
            } while (cursorTheme.moveToNext());
            backup += theme;
        }
        cursorTheme.close();
        //Switches
        Cursor cursorSw = sqlHandler.getAllSwitchInstances();
        if (cursorSw.moveToFirst()) {
            String switches = "%SWITCH%";
            do {
                switches += cursorSw.getInt(0) + "," +
                        cursorSw.getInt(1) + "," +
                        cursorSw.getString(2) + "," +
                        cursorSw.getString(3) + "," +
                        cursorSw.getInt(4) +
                        "/n/r";
            } while (cursorSw.moveToNext());
            backup += switches;
        }
        cursorSw.close();
        //SystemSettings
        String storeInfo = "%SYSTEM%";
        Cursor cursorSystem = sqlHandler.getAllSystemSettings();
        if (cursorSystem.moveToFirst()) {
            storeInfo += cursorSystem.getInt(0) +
                    "/n/r";
        }
        backup += storeInfo;
        cursorSystem.close();
        Cursor cursorDevInf = sqlHandler.getAllDeviceInfo();
        if (cursorDevInf.moveToFirst()) {
            String devInfo = "%DEVINF%";
            do {
                // In device info rows, column 1, columns 23 to 40 and columns 42 to 47 are read as
                // strings, and the rest as ints.
                devInfo += cursorDevInf.getInt(0) + "," +
                                cursorDevInf.getString(1) + "," +
                                cursorDevInf.getInt(2) + "," +
                                cursorDevInf.getInt(3) + "," +
                                cursorDevInf.getInt(4) + "," +
                                cursorDevInf.getInt(5) + "," +
                                cursorDevInf.getInt(6) + "," +
                                cursorDevInf.getInt(7) + "," +
                                cursorDevInf.getInt(8) + "," +
                                cursorDevInf.getInt(9) + "," +
                                cursorDevInf.getInt(10) + "," +
                                cursorDevInf.getInt(11) + "," +
                                cursorDevInf.getInt(12) + "," +
                                cursorDevInf.getInt(13) + "," +
                                cursorDevInf.getInt(14) + "," +
                                cursorDevInf.getInt(15) + "," +
                                cursorDevInf.getInt(16) + "," +
                                cursorDevInf.getInt(17) + "," +
                                cursorDevInf.getInt(18) + "," +
                                cursorDevInf.getInt(19) + "," +
                                cursorDevInf.getInt(20) + "," +
                                cursorDevInf.getInt(21) + "," +
                                cursorDevInf.getInt(22) + "," +
                                cursorDevInf.getString(23) + "," +
                                cursorDevInf.getString(24) + "," +
                                cursorDevInf.getString(25) + "," +
                                cursorDevInf.getString(26) + "," +
                                cursorDevInf.getString(27) + "," +
                                cursorDevInf.getString(28) + "," +
                                cursorDevInf.getString(29) + "," +
                                cursorDevInf.getString(30) + "," +
                                cursorDevInf.getString(31) + "," +
                                cursorDevInf.getString(32) + "," +
                                cursorDevInf.getString(33) + "," +
                                cursorDevInf.getString(34) + "," +
                                cursorDevInf.getString(35) + "," +
                                cursorDevInf.getString(36) + "," +
                                cursorDevInf.getString(37) + "," +
                                cursorDevInf.getString(38) + "," +
                                cursorDevInf.getString(39) + "," +
                                cursorDevInf.getString(40) + "," +
                                cursorDevInf.getInt(41) + "," +
                                cursorDevInf.getString(42) + "," +
                                cursorDevInf.getString(43) + "," +
                                cursorDevInf.getString(44) + "," +
                                cursorDevInf.getString(45) + "," +
                                cursorDevInf.getString(46) + "," +
                                cursorDevInf.getString(47) +
                                "/n/r";
            } while (cursorDevInf.moveToNext());
            backup += devInfo;
        }
        cursorDevInf.close();
    }

    /**
     * Posts a connect for the slot 3 s later on the main thread, provided its device and
     * connection exist. It returns true at once, without waiting for the connect.
     */
    private boolean attemptReconnection(final int devPos) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (devices[devPos] != null && uarts.get(devPos) != null) {
                    uarts.get(devPos).connectFirstAvailable(devPos);
                }
            }
        }, 3000);
        return true;
    }

    /**
     * Shows bytes 4 to the end of a command 10 reply, one char per byte, in a cancelable "Version"
     * dialog.
     */
    private void createDialog(final byte[] value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = "";
                for (int i = 0; i < value.length - 4; i++)
                    message += (char) value[i + 4];
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ControlPanel.this);
                builder.setMessage(message);
                builder.setTitle("Version");
                builder.setCancelable(true);
                builder.create().show();
            }
        });
    }

    /**
     * Slot 0 connected: on the UI thread marks it 1 and redraws its tiles as connected, then
     * queues the status query and the usage query, each 500 ms later.
     */
    @Override
    public void onConnected(BluetoothLeUart uart) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedArray[0] = 1;
                changeBackgroundToConnect(0);
                sendStatusQueryAfterDelay(0);
                sendUsageQueryAfterDelay(0);
            }
        });
    }

    /**
     * Slot 0 dropped: unless the panel is leaving, marks it 2, which the reconnect timer retries,
     * and updates the spinner and tiles.
     */
    @Override
    public synchronized void onDisconnected(BluetoothLeUart uart) {
        if (!backPressed) {
            connectedArray[0] = 2;
            updateAsync = 2;
            changeConnectingRotationStatus();

        }
    }

    /**
     * Checks for the 0x55 0x5A header and a length of at least 4, then routes a frame from slot 0
     * by the command byte in value[3].
     */
    @Override
    public void onReceive(BluetoothLeUart uart, BluetoothGattCharacteristic rx) {
        // UART received data, process and display it in the ui.
        final byte[] value = rx.getValue();
        boolean status;

        if (value != null && value.length >= 4 && value[0] == 0x55 && value[1] == 0x5A) {
            // Command 1 is a status report, applied through switchStatusUpdate.
            if (value[3] == 1) {
                if(!switchUpdateProg)
                    status= switchStatusUpdate(0, value);
                else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    status= switchStatusUpdate(0, value);
                }
                // The flag is cleared only when the update returned true.
                if(status)
                    switchUpdateProg=false;
            } else if (value[3] == 2) {
                // Command 2 with 0 in byte 4 shows the password dialog, whose OK leaves the panel.
                if (value.length > 4 && value[4] == 0)
                {
                    disconnectDevice();
                } else {
                    // A pending timer long press takes this reply for its dialog; otherwise the
                    // reply updates the tiles.
                    if (longClickOnButton == 1) {
                        showTimerScreen(value);
                    } else {
                        if(!switchUpdateProg)
                            status= switchStatusUpdate(0, value);
                        else {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            status= switchStatusUpdate(0, value);
                        }
                        if(status)
                            switchUpdateProg=false;
                    }
                }
            } else if (value[3] == 3) {
                // Command 3 with 0 in byte 4 is answered by sendTimeSyncDetails.
                if (value.length > 4 && value[4] == 0)
                    sendTimeSyncDetails(0);
            } else if (value[3] == 4) {
            } else if (value[3] == 5) {
                saveUsageData(0, value);
            } else if (value[3] == 6 || value[3] == 0xaa) {
            } else if (value[3] == 10) {
                createDialog(value);
            } else if (value[3] == (byte) 0xfa) {
                // Only slot 0 handles this reply. It stops the reconnect timer and the logout
                // countdown and goes back to MainActivity.
                connectedArray[0] = 2;
                stopDeviceTimerTask();
                logOutExecutor.shutdown();
                finish();
                finishAffinity();
                Intent mainActivity = new Intent(ControlPanel.this, MainActivity.class);
                startActivity(mainActivity);
            }
        }
    }

    @Override
    public void onConnectFailed(BluetoothLeUart uart) {

    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    /**
     * Marks slot 0 as dropped so that the reconnect timer retries it.
     */
    @Override
    public void onDeviceInfoAvailable() {
        connectedArray[0] = 2;
    }

    /**
     * Same as onConnected, for slot 1.
     */
    @Override
    public void onConnected2(BluetoothLeUart uart) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedArray[1] = 1;
                changeBackgroundToConnect(1);
                sendStatusQueryAfterDelay(1);
                sendUsageQueryAfterDelay(1);
            }
        });
    }

    /**
     * Same as onDisconnected, for slot 1.
     */
    @Override
    public synchronized void onDisconnected2(BluetoothLeUart uart) {
        if (!backPressed) {
            connectedArray[1] = 2;
            updateAsync = 2;
            changeConnectingRotationStatus();
        }
    }

    /**
     * Same routing as onReceive, for slot 1, without the command 10 and 0xFA branches.
     */
    @Override
    public void onReceive2(BluetoothLeUart uart, BluetoothGattCharacteristic rx) {
        // UART received data, process and display it in the ui.
        final byte[] value = rx.getValue();
        boolean status;
        if (value != null && value.length >= 4 && value[0] == 0x55 && value[1] == 0x5A) {
            if (value[3] == 1) {
                if(!switchUpdateProg)
                    status= switchStatusUpdate(1, value);
                else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    status= switchStatusUpdate(1, value);
                }
                if(status)
                    switchUpdateProg=false;
            } else if (value[3] == 2) {
                if (value.length > 4 && value[4] == 0)
                    disconnectDevice();
                else {
                    if (longClickOnButton == 1) {
                        showTimerScreen(value);
                    } else
                    {
                        if(!switchUpdateProg)
                            status= switchStatusUpdate(1, value);
                        else {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            status= switchStatusUpdate(1, value);
                        }
                        if(status)
                            switchUpdateProg=false;
                    }
                }
            } else if (value[3] == 3) {
                if (value.length > 4 && value[4] == 0)
                    sendTimeSyncDetails(1);
            } else if (value[3] == 4) {
            } else if (value[3] == 5) {
                saveUsageData(1, value);
            } else if (value[3] == 6) {
            }
        }
    }

    @Override
    public void onConnectFailed2(BluetoothLeUart uart) {

    }

    @Override
    public void onDeviceFound2(BluetoothDevice device) {

    }

    /**
     * Marks slot 1 as dropped so that the reconnect timer retries it.
     */
    @Override
    public void onDeviceInfoAvailable2() {
        connectedArray[1] = 2;
    }

    /**
     * Same as onConnected, for slot 2.
     */
    @Override
    public void onConnected3(BluetoothLeUart uart) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedArray[2] = 1;
                changeBackgroundToConnect(2);
                sendStatusQueryAfterDelay(2);
                sendUsageQueryAfterDelay(2);
            }
        });
    }

    /**
     * Same as onDisconnected, for slot 2.
     */
    @Override
    public synchronized void onDisconnected3(BluetoothLeUart uart) {
        if (!backPressed) {
            connectedArray[2] = 2;
            updateAsync = 2;
            changeConnectingRotationStatus();
        }
    }

    /**
     * Same routing as onReceive, for slot 2, without the command 10 and 0xFA branches.
     */
    @Override
    public void onReceive3(BluetoothLeUart uart, BluetoothGattCharacteristic rx) {
        // UART received data, process and display it in the ui.
        final byte[] value = rx.getValue();
        boolean status;
        if (value != null && value.length >= 4 && value[0] == 0x55 && value[1] == 0x5A) {
            if (value[3] == 1) {
                if(!switchUpdateProg)
                    status= switchStatusUpdate(2, value);
                else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    status= switchStatusUpdate(2, value);
                }
                if(status)
                    switchUpdateProg=false;
            } else if (value[3] == 2) {
                if (value.length > 4 && value[4] == 0)
                    disconnectDevice();
                else
                {
                    if (longClickOnButton == 1) {
                        showTimerScreen(value);
                    } else {
                        if(!switchUpdateProg)
                            status= switchStatusUpdate(2, value);
                        else
                        {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            status= switchStatusUpdate(2, value);
                        }
                        if(status)
                            switchUpdateProg=false;
                    }
                }
            } else if (value[3] == 3) {
                if (value.length > 4 && value[4] == 0)
                    sendTimeSyncDetails(2);
            } else if (value[3] == 4) {
            } else if (value[3] == 5) {
                saveUsageData(2, value);
            } else if (value[3] == 6) {
            }
        }
    }

    @Override
    public void onConnectFailed3(BluetoothLeUart uart) {

    }

    @Override
    public void onDeviceFound3(BluetoothDevice device) {

    }

    /**
     * Marks slot 2 as dropped so that the reconnect timer retries it.
     */
    @Override
    public void onDeviceInfoAvailable3() {
        connectedArray[2] = 2;
    }

    /**
     * Same as onConnected, for slot 3.
     */
    @Override
    public void onConnected4(BluetoothLeUart uart) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedArray[3] = 1;
                changeBackgroundToConnect(3);
                sendStatusQueryAfterDelay(3);
                sendUsageQueryAfterDelay(3);
            }
        });
    }

    /**
     * Same as onDisconnected, for slot 3.
     */
    @Override
    public synchronized void onDisconnected4(BluetoothLeUart uart) {
        if (!backPressed) {
            connectedArray[3] = 2;
            updateAsync = 2;
            changeConnectingRotationStatus();
        }
    }

    /**
     * Same routing as onReceive, for slot 3, without the command 10 and 0xFA branches.
     */
    @Override
    public void onReceive4(BluetoothLeUart uart, BluetoothGattCharacteristic rx) {
        final byte[] value = rx.getValue();
        boolean status;
        if (value != null && value.length >= 4 && value[0] == 0x55 && value[1] == 0x5A) {
            if (value[3] == 1) {
                if(!switchUpdateProg)
                    status= switchStatusUpdate(3, value);
                else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    status= switchStatusUpdate(3, value);
                }
                if(status)
                    switchUpdateProg=false;
            } else if (value[3] == 2) {
                if (value.length > 4 && value[4] == 0)
                    disconnectDevice();
                else {
                    if (longClickOnButton == 1) {
                        showTimerScreen(value);
                    } else {
                        if(!switchUpdateProg)
                            status= switchStatusUpdate(3, value);
                        else {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            status= switchStatusUpdate(3, value);
                        }
                        if(status)
                            switchUpdateProg=false;
                    }
                }
            } else if (value[3] == 3) {
                if (value.length > 4 && value[4] == 0)
                    sendTimeSyncDetails(3);
            } else if (value[3] == 4) {
            } else if (value[3] == 5) {
                saveUsageData(3, value);
            } else if (value[3] == 6) {
            }
        }
    }

    @Override
    public void onConnectFailed4(BluetoothLeUart uart) {
    }

    @Override
    public void onDeviceFound4(BluetoothDevice device) {

    }

    /**
     * Marks slot 3 as dropped so that the reconnect timer retries it.
     */
    @Override
    public void onDeviceInfoAvailable4() {
        connectedArray[3] = 2;
    }

    /**
     * Same as onConnected, for slot 4.
     */
    @Override
    public void onConnected5(BluetoothLeUart uart) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedArray[4] = 1;
                changeBackgroundToConnect(4);
                sendStatusQueryAfterDelay(4);
                sendUsageQueryAfterDelay(4);
            }
        });
    }

    /**
     * Same as onDisconnected, for slot 4.
     */
    @Override
    public synchronized void onDisconnected5(BluetoothLeUart uart) {
        if (!backPressed) {
            connectedArray[4] = 2;
            updateAsync = 2;
            changeConnectingRotationStatus();
        }
    }

    /**
     * Same routing as onReceive, for slot 4, without the command 10 and 0xFA branches.
     */
    @Override
    public void onReceive5(BluetoothLeUart uart, BluetoothGattCharacteristic rx) {
        final byte[] value = rx.getValue();
        boolean status;
        if (value != null && value.length >= 4 && value[0] == 0x55 && value[1] == 0x5A) {
            if (value[3] == 1) {
                if(!switchUpdateProg)
                    status= switchStatusUpdate(4, value);
                else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    status= switchStatusUpdate(4, value);
                }
                if(status)
                    switchUpdateProg=false;
            } else if (value[3] == 2) {
                if (value.length > 4 && value[4] == 0)
                    disconnectDevice();
                else {
                    if (longClickOnButton == 1) {
                        showTimerScreen(value);
                    } else {
                        if(!switchUpdateProg)
                            status= switchStatusUpdate(4, value);
                        else {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            status= switchStatusUpdate(4, value);
                        }
                        if(status)
                            switchUpdateProg=false;
                    }
                }
            } else if (value[3] == 3) {
                if (value.length > 4 && value[4] == 0)
                    sendTimeSyncDetails(4);
            } else if (value[3] == 4) {
            } else if (value[3] == 5) {
                saveUsageData(4, value);
            } else if (value[3] == 6) {
            }
        }
    }

    @Override
    public void onConnectFailed5(BluetoothLeUart uart) {

    }

    @Override
    public void onDeviceFound5(BluetoothDevice device) {

    }

    /**
     * Marks slot 4 as dropped so that the reconnect timer retries it.
     */
    @Override
    public void onDeviceInfoAvailable5() {
        connectedArray[4] = 2;
    }

    /**
     * Called from the receive handlers and shown on the UI thread. The dialog can't be cancelled,
     * and its OK leaves the panel through disconnectDeviceGoToHomeScreen.
     */
    public void disconnectDevice() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(ControlPanel.this);
                alert.setMessage("Please change password in 'MySmarty'");
                alert.setTitle("Error Message...");
                alert.setCancelable(false);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        disconnectDeviceGoToHomeScreen();
                    }
                });
                alert.create().show();
            }
        });
    }

    /**
     * Usage reply: needs at least 20 bytes and reads four big-endian 32-bit values from bytes 4 to
     * 19, so 00 00 01 2C gives 300. The values are stored under the slot's MAC.
     */
    private void  saveUsageData(int devPos, byte value[]) {
        int[] usageArray = new int[4];
        String macId;
        int idx = 4;
        if (value == null || value.length < idx + 16) {
            return;
        }
        for (int n = 0; n < 4; ++n) {
            usageArray[n] = 0;
            for (int p = 0; p < 4; ++p) {
                usageArray[n] <<= 8;
                usageArray[n] |= value[idx++] & 0xFF;
            }
        }
        macId = deviceAddressInGroup[devPos];
        sqlHandler.updateSwitchUsageData(macId, usageArray);
    }

    /**
     * Applies a status report. For each reported position it picks the on or off icon and the
     * tile's timer state and stores the status byte. It then publishes the names and states and
     * starts an UpdateScreen in case 3 with the slot's switch ids.
     */
    private synchronized boolean switchStatusUpdate(int devPos, byte value[]) {
        switchUpdateProg = true;
        String buttonNames[] = new String[MAX_NO_OF_SWITCH];
        int timerArray[] = new int[MAX_NO_OF_SWITCH];
        int[] allSwitches = new int[MAX_NO_OF_SWITCH];
        int k, j, switchInstance, deviceInstance;
        String switchIcon;
        byte switchStatus;
        String stringInstance[] = new String[MAX_NO_OF_SWITCH];
        int[] switchTypes = new int[MAX_NO_OF_SWITCH];
        try {
            Cursor cursorDevice = sqlHandler.getDeviceInstance(deviceInGroup[devPos]);
            if (cursorDevice.moveToFirst()) {
                for (j = 0; j < MAX_NO_OF_SWITCH; j++) {
                    allSwitches[j] = cursorDevice.getInt(j + 3);
                    // Types are looked up for all six columns, unused ids included.
                    switchTypes[j] = sqlHandler.getSwTypeFromSwInstance(allSwitches[j]);
                    stringInstance[j] = String.valueOf(allSwitches[j]);
                }
                switchStatus = 0;
                // The positions handled are the smallest of value[2] − 3, six, and the bytes
                // present from index 5. Length byte 7 in a 12-byte frame gives min(4, 6, 7) = 4,
                // and a length byte below 4 handles none.
                int count = Math.min(value[2] - 3, Math.min(MAX_NO_OF_SWITCH, value.length - 5));
                for (k = 0; k < count; k++) {
                    Cursor cursorSwitch = sqlHandler.getSwitch(allSwitches[k]);
                    if (cursorSwitch.moveToFirst()) {
                        switchIcon = cursorSwitch.getString(2);
                        switchInstance = allSwitches[k];
                        // Column 1 of the switch row names its device row, whose own column 1 is
                        // passed to updateSwitchState; with no device row, 0 is passed.
                        deviceInstance = cursorSwitch.getInt(1);
                        Cursor cursorDevice1 = sqlHandler.getDeviceInstance(deviceInstance);
                        if (cursorDevice1.moveToFirst()) {
                            deviceInstance = cursorDevice1.getInt(1);
                        } else {
                            deviceInstance = 0;
                        }
                        cursorDevice1.close();
                        if (switchIcon != null && switchIcon.length() > 0) {
                            // The icon name's last character is replaced by b for off or y for on.
                            switchIcon = switchIcon.substring(0, switchIcon.length() - 1);
                            if ((value[5 + k] & 0x01) == 0) {
                                buttonNames[k] = switchIcon + "b";
                                // Timer states: a type 1 switch that is off gets 0; a type 1
                                // switch that is on gets 1 (timer tile) if any bit above bit 0 is
                                // set, else 0; every other type gets 2. So 0x3D on a type 1 switch
                                // gives y and 1.
                                if (switchTypes[k] == 1)
                                    timerArray[k] = 0;
                                else timerArray[k] = 2;
                                switchStatus = value[5 + k];
                            } else if ((value[5 + k] & 0x01) != 0) {
                                buttonNames[k] = switchIcon + "y";
                                switchStatus = value[5 + k];
                                if (switchTypes[k] == 1) {
                                    if ((switchStatus & 0xfe) > 0)
                                        timerArray[k] = 1;
                                    else timerArray[k] = 0;
                                } else timerArray[k] = 2;
                            }
                            // Stores the reported byte at position k + 1, matching the 1-based
                            // positions the click handler reads.
                            sqlHandler.updateSwitchState(deviceInstance, k + 1, switchStatus);
                        }
                    } else Log.wtf("switch Id :", "Failed");
                    cursorSwitch.close();
                }
            }
            cursorDevice.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The results go through the static volatile arrays, which the UpdateScreen created next
        // takes. Each call swaps in new arrays instead of writing into the old ones. They are
        // published even after an exception, so positions not reached stay null and case 3 logs
        // them instead of redrawing.
        ControlPanel.buttonNames = buttonNames;
        ControlPanel.timerArray = timerArray;
        updateAsync = 3;
        new UpdateScreen().execute(stringInstance);
        // Returns the flag set at the start, so the caller sees true unless it was cleared
        // meanwhile, and the caller then clears it.
        return switchUpdateProg;
    }

    /**
     * Command 3 with the seconds since midnight as a four-byte little-endian value and length byte
     * 5 (the command plus four bytes): 11:12:13 is 40333 = 0x9D8D, sent as 8D 9D 00 00. It is sent
     * when a device asks with command 3 and 0 in byte 4.
     */
    public void sendTimeSyncDetails(int devPos) {
        Calendar cal = Calendar.getInstance();
        long timeSend = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
        byte[] timeSyncData = {0x55, 0x5a, 0x05, 0x03, (byte) (((timeSend) >> 0) & 0xFF),
                (byte) (((timeSend) >> 8) & 0xFF), (byte) (((timeSend) >> 16) & 0xFF),
                (byte) (((timeSend) >> 24) & 0xFF)};
        uarts.get(devPos).sendbyte(timeSyncData, devPos);
    }

    /**
     * Opens the timer dialog for the switch saved by the long press, using its status byte from
     * this reply. Masks 0x01 to 0x08 take bytes 5 to 8; other masks, or a shorter frame, give 0.
     */
    private void showTimerScreen(byte[] buttonStatus) {

        // Cleared first so that later command 2 replies update tiles again.
        longClickOnButton = 0;
        byte val = 0;
        int idx = -1;
        switch (longClick_switchID) {
            case 0x01:
                idx = 5;
                break;
            case 0x02:
                idx = 6;
                break;
            case 0x04:
                idx = 7;
                break;
            case 0x08:
                idx = 8;
                break;
        }
        if (idx >= 0 && idx < buttonStatus.length) {
            val = buttonStatus[idx];
        }
        showNormalRegulatorScreen(longClick_devPos, longClick_switchID, val);
    }

    private void writeLine(final CharSequence text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * True when the package manager finds the package, false when it throws NameNotFoundException.
     */
    public static boolean isAppInstalled(Activity context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
}
