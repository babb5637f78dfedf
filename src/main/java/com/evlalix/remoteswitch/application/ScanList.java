/*
 * Finds a nearby device named Smarty or Smart_switch over Bluetooth LE and adds it to the group
 * being edited, storing it through SqlHandler. It starts in auto mode: a Timer ticks every 5 s,
 * each tick posts a 4 s LE scan to the main thread, and the first matching device stronger than
 * -55 dBm that is not already in the group is connected through BluetoothLeUart. Cancelling the
 * opening progress dialog switches to manual mode, where matching devices are listed and the
 * tapped one is connected once its signal passes the same threshold. After connection a second
 * Timer requests the switch parameters until a notification arrives, and a valid reply is turned
 * into database rows by addDeviceToGUI before AddEditGroup opens. The static autoConnectFlag,
 * dialogVisible and countVal fields steer the scan callback between these stages.
 */
package com.evlalix.remoteswitch.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the BluetoothLeUart callback in connectDevice, so connection and receive
 * events come back to this activity.
 */
public class ScanList extends Activity implements BluetoothLeUart.Callback1
{


    /**
     * Devices shown in manual mode, in discovery order; positions match the ListView rows built by
     * addDevices, so onItemClick can index this list directly.
     */
    public ArrayList<BluetoothDevice> ble_devices;
    /**
     * Devices already handled in auto mode, either connected or found in the group, so later scan
     * results for them are ignored.
     */
    public ArrayList<BluetoothDevice> auto_ble_device;
    private BluetoothAdapter mBluetoothAdapter;
    public boolean mScanning;
    private Handler mHandler;
    private static final int REQUEST_ENABLE_BT = 1;
    // Stops scanning after 10 seconds.
    private long SCAN_PERIOD = 10000;
    public ListView scanDeviceList;
    TextView textView;
    RelativeLayout relative;
    AlertDialog.Builder dlgAlert ;
    LinearLayout scanLayout;

    SimpleAdapter adapter;

    BluetoothLeUart uart = new BluetoothLeUart(this);

    /**
     * Icon name and text arrays taken from MainActivity; addDeviceToGUI uses entry 0 for dimmable
     * switches and entry 1 for the rest.
     */
    String [] switchIconName = MainActivity.blackSwitchIconNameArray;
    String [] switchIconText = MainActivity.switchIconTextArray;
    /**
     * Group index copied from ManageGroup in onCreate; every group lookup and update here targets
     * this group.
     */
    int groupToEdit;
    static boolean scanBackPressed ;

    Handler scanHandler,paramHandler;
    static SqlHandler sh;
    private ArrayAdapter<BluetoothDevice> adapter1;
    /**
     * False while the user is still choosing from the list; set true once a device is chosen in
     * manual mode, after which scan results only feed the chosen address's signal strength.
     */
    boolean dialogVisible = false;
    String macid ;
    /**
     * True from onCreate until the opening progress dialog is cancelled; selects the auto or
     * manual branch in the scan callback and decides whether the end of a scan refreshes the list.
     */
    static boolean autoConnectFlag = true;
    static BluetoothDevice Bdevice;
    int signalStrength;
    int val = 0;
    /**
     * countVal counts connect requests since the last reset; only a request made while it is 0
     * starts a connection, so repeated strong scan results do not reconnect.
     */
    int countVal = 0 ,countVal2 = 0;

    ProgressDialog progressDialog ;
    /**
     * Both timers are recreated on each start, because a cancelled Timer cannot schedule tasks
     * again.
     */
    Timer scanTimer , paramTimer;
    TimerTask scanTimerTask , paramTimerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_list);

        //instantiating layout view
        scanDeviceList = (ListView) findViewById(R.id.scanDeviceList);
        textView= (TextView) findViewById(R.id.textView);
        relative = (RelativeLayout)findViewById(R.id.relative);
        scanLayout = (LinearLayout)findViewById(R.id.scanLayout);

        // All three handlers are created here on the main thread, so Runnables posted from Timer
        // threads run on the UI thread.
        mHandler = new Handler();
        scanHandler = new Handler();
        paramHandler = new Handler();

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        ble_devices = new ArrayList<BluetoothDevice>();
        auto_ble_device = new ArrayList<BluetoothDevice>();
        groupToEdit = ManageGroup.groupIndex;

        // These static flags are reset here because static values persist across instances of the
        // activity.
        scanBackPressed = false;
        autoConnectFlag = true;

        sh = new SqlHandler(this);
        sh.openDB();
        relative.setBackgroundColor(Color.parseColor(ColorPicker.fieldColor[0]));

        // Auto mode starts scanning at once, since the first timer tick has no delay.
        startDeviceScanTimer();

        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        progressDialog.setTitle("Evlalix");
        progressDialog.setMessage("Please be very close to Smarty for pairing....     Touch anywhere to pair Manually");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        // Cancelling, by back or a touch outside, switches to manual mode: the device list is
        // shown, periodic scans stop and one 10 s scan fills the list, after which addDevices(2)
        // reports an empty result.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                autoConnectFlag = false;
                progressDialog.dismiss();
                scanLayout.setVisibility(LinearLayout.VISIBLE);
                stopDeviceScanTimerTask();
                SCAN_PERIOD = 10000;
                scanLeDevice(true);
            }
        });


        scanDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row position indexes ble_devices because addDevices builds the adapter rows
                // in the same order.
                Bdevice = ble_devices.get(position);
                macid = Bdevice.getAddress();

                mBluetoothAdapter.stopLeScan(mLeScanCallback);    // Stop the scan
                mScanning = false;
                // For a device not in the group, manual mode then opens the pairing dialog and
                // restarts periodic scans; the connection waits for the signal check in the scan
                // callback.
                checkDeviceAlreadyExist(macid, Bdevice);
            }
        });
    }

    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
        {
            // Work is moved to the UI thread, where the device lists, flags and ListView are
            // otherwise changed.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    if (autoConnectFlag == false) {

                        if (dialogVisible == false) {
                            // Only named Smarty or Smart_switch devices are added; the list is
                            // rebuilt by addDevices(1) on every result, new or not.
                            if (!ble_devices.contains(device))
                            {
                                String BLEName = device.getName();
                                if (BLEName != null && (BLEName.contentEquals("Smarty") || BLEName.contentEquals("Smart_switch")))  //only list Smarty devices
                                {
                                    ble_devices.add(device);
                                }
                                signalStrength = rssi;
                            }   addDevices(1);


                        } else {
                            if (device.getAddress().contentEquals(macid)) {
                                signalStrength = rssi;

                                // An RSSI above -55 dBm, for example -50, counts as close enough;
                                // -60 or a value of 0 is ignored and scanning keeps reporting.
                                if (signalStrength > -55 && signalStrength != 0) {
                                    connectDevice();
                                }

                            }
                        }

                    }
                    else {
                        if (!auto_ble_device.contains(device)) {
                            String BLEName = device.getName();


                            if (BLEName != null && (BLEName.contentEquals("Smarty") || BLEName.contentEquals("Smart_switch"))) {
                                signalStrength = rssi;

                                // Once a connection has started (countVal), other switches wait.
                                if (signalStrength > -55 && signalStrength != 0 && countVal == 0) {

                                    // The timer is stopped before the duplicate check so no new
                                    // scan tick runs while the check and connection are handled; a
                                    // duplicate restarts it.
                                    stopDeviceScanTimerTask();
                                    boolean result = checkDeviceAlreadyExist(device.getAddress(), device);
                                    if (!result) {
                                        auto_ble_device.add(device);
                                        connectDevice();

                                    }
                                    else {
                                        // keeps looking for a new switch
                                        startDeviceScanTimer();
                                    }
                                }
                            }
                        }
                    }

                }
            });
        }
    };

    /**
     * Returns true when the address belongs to a device already in one of the group's five slots.
     * Column 0 of the device-info row is its id, 0 if the address is unknown; columns 3 to 7 of
     * the group row hold device-instance ids, and column 1 of each instance row is compared with
     * that id. The address is also kept in macid for addDeviceToGUI.
     */
    private boolean checkDeviceAlreadyExist(String macid, BluetoothDevice dev)
    {
        boolean result = false;
        int macid_flag=0;

        this.macid = macid;

        if(this.macid!= null && this.macid.length()>0) {
            Cursor device_cursor = sh.getDeviceInfoMac(this.macid);
            if(device_cursor.moveToFirst())
            {
                macid_flag = device_cursor.getInt(0);
            }
            device_cursor.close();

            Cursor group_cursor = sh.getGroup(groupToEdit);
            if(group_cursor.moveToFirst()){

                outerloop:

                for(int k=0;k<5;k++)
                {
                    int deviceInstance = group_cursor.getInt(k+3);
                    Cursor device_inst_cursor = sh.getDeviceInstance(deviceInstance);
                    if (device_inst_cursor.moveToFirst()) {
                        if (device_inst_cursor.getInt(1) == macid_flag) {
                            result = true;
                            device_inst_cursor.close();
                            break outerloop;
                        }
                    }
                    device_inst_cursor.close();

                }
            }
            group_cursor.close();

        }

        // For a new device, manual mode shows a pairing dialog that a touch outside cannot close
        // and restarts periodic scans so the callback can watch the chosen address; countVal is
        // reset so the next strong result may connect.
        if(!result)
        {
            ControlPanel cp = new ControlPanel();
            cp.devices = new BluetoothDevice[10];
            cp.devices[0] = dev;

            if(autoConnectFlag == false) {
                progressDialog = new ProgressDialog(this);
                progressDialog.show();
                progressDialog.setTitle("Evlalix");
                progressDialog.setMessage("Please be very close to Smarty for pairing");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);

                dialogVisible = true;
            }
            countVal =0 ;

            if(autoConnectFlag == false)
                startDeviceScanTimer();

        }
        else
        {
            // A duplicate goes into auto_ble_device so auto scans skip it from now on; in auto
            // mode the scan callback restarts the scan timer.
            stopDeviceScanTimerTask();
            auto_ble_device.add(dev);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage("Device already exist !!");

            alertDialog.setTitle("Error Message...");
            alertDialog.setCancelable(true);

            alertDialog.show();
        }
        return result;
    }

    /**
     * Runs from onReceive once the switch parameters arrive. It reuses the device-info row for
     * macid or inserts one, adds a device instance for the group, then adds one switch instance
     * per switch and links it to slot i of that instance.
     */
    public void addDeviceToGUI(int numDevice,int []isDimmable, int []pIsDimmable){
        Cursor device_cursor = sh.getDeviceInfoMac(macid);

        int macFlag = 0;

        if(device_cursor.moveToFirst())
        {
            macFlag = device_cursor.getInt(0);
        }
        else {
            macFlag = (int) sh.addDevInfo(macid, numDevice, isDimmable, pIsDimmable);
        }
        device_cursor.close();

        int deviceInstanceID = (int) sh.addDevInstance(macFlag,groupToEdit);

        for(int i = 0;i<numDevice;i++) {
            int swInsID = -1;
            if (isDimmable[i] == 1) {
                swInsID = (int) sh.addSwInstance(switchIconText[0], switchIconName[0], deviceInstanceID);
            } else {
                swInsID = (int) sh.addSwInstance(switchIconText[1], switchIconName[1], deviceInstanceID);
            }
            sh.updateDevSwInstance(deviceInstanceID,i,swInsID);
        }

        // The new instance goes into the first group column from 3 to 7 that holds 0; with columns
        // 3 and 4 already used, it lands in column 5.
        Cursor group_cursor = sh.getGroup(groupToEdit);
        if(group_cursor.moveToFirst()){
            for(int k = 0; k<5;k++)
            {
                if(group_cursor.getInt(k+3)==0) {
                    sh.updateGroup(groupToEdit, k + 3, "", deviceInstanceID);
                    break;
                }
            }
        }
        group_cursor.close();

        ControlPanel.backPressed = true;
        ScanList.scanBackPressed=true;
        // A fixed frame is written before the link is closed; then the dialog is dismissed, the
        // task's activities are finished and AddEditGroup is opened.
        uart.sendbyte(new byte[]{(byte) 0x55, (byte) 0x5A, (byte)0x01,(byte)0xDC},0);
        uart.disconnect();
        if(progressDialog.isShowing())
            progressDialog.dismiss();

        finish();
        finishAffinity();
        startActivity(new Intent(getApplicationContext(), AddEditGroup.class));
    }
    @Override
    protected void onResume()
    {


        super.onResume();
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);   //system generated popup
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }



    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 0 is Activity.RESULT_CANCELED, so refusing to enable Bluetooth ends the app;
        // this check applies to any request code.
        if(resultCode == 0)
        {
            finish();
            finishAffinity();
            System.exit(0);
        }
    }
    /**
     * Leaves without adding anything; both timers are stopped first so no scan tick or parameter
     * request runs after the activity closes.
     */
    @Override
    public void onBackPressed()
    {

        if(progressDialog!=null)
            if(progressDialog.isShowing())
                progressDialog.dismiss();
        stopDeviceScanTimerTask();
        stopDeviceParamTimerTask();
        uart.disconnect();

        finish();
        finishAffinity();

        startActivity(new Intent(getApplicationContext(), AddEditGroup.class));
    }

    /**
     * With enable, starts an LE scan and posts its stop SCAN_PERIOD ms later; each call posts its
     * own stop, so with the 5 s timer and a 4 s period a scan runs 0 to 4 s, pauses, and restarts
     * at 5 s.
     */
    public void scanLeDevice(final boolean enable)
    {
        if(enable)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    invalidateOptionsMenu();
                    // At the end of a manual-mode scan, addDevices(2) refreshes the list and shows
                    // an alert if it is empty.
                    if(!autoConnectFlag) {
                        addDevices(2);
                    }
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);

        }
        else
        {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        invalidateOptionsMenu();
    }
    /**
     * closeEvent 1 is a refresh during a scan; 2 marks the end of a scan window and adds an alert
     * when nothing was found.
     */
    public void addDevices(int closeEvent)
    {
        int size = ble_devices.size();
        List<Map<String,String>> plist = new ArrayList<Map<String,String>>();

        for(int j = 0; j<size; j++)
        {
            Map<String,String> datanum=new HashMap<>(2);
            datanum.put("name", ble_devices.get(j).getName());
            // The hardware address; BluetoothDevice.toString() masks it on newer Android.
            datanum.put("macID", ble_devices.get(j).getAddress());
            plist.add(datanum);
        }
        adapter = new SimpleAdapter(this,plist,R.layout.list_item_black, new String[]{"name","macID"},new int[]{R.id.list_content1,R.id.list_content2});
        scanDeviceList.setAdapter(adapter);

        if (closeEvent == 2) {
            dlgAlert  = new AlertDialog.Builder(this);

            if (size == 0) {
                dlgAlert.setMessage("No Smarty device found nearby !!");
                dlgAlert.setTitle("Error Message...");
                dlgAlert.setCancelable(true);

                // The alert is skipped when the activity is finishing, because a dialog cannot be
                // shown on a closing window.
                if(!isFinishing())
                    dlgAlert.show();
            }
        }

    }

    /**
     * countVal 0 means no connection attempt is under way; only then are scans stopped and the
     * uart connection started with this activity as its callback. Later calls just raise the
     * count.
     */
    private void connectDevice()
    {
        if(countVal==0)
        {
            stopDeviceScanTimerTask();
            uart.registerCallback1(this);
            uart.connectFirstAvailable(0);
        }
        countVal++;
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    /**
     * The dialog text is changed through runOnUiThread so the view is only touched on the main
     * thread; parameter requests then start 1 s later.
     */
    @Override
    public void onConnected(BluetoothLeUart uart) {

        stopDeviceScanTimerTask();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    progressDialog.setMessage("Syncing Please Wait...   ");
            }
        });
        startDeviceParameterTimer();

    }

    /**
     * Left empty, as are onDeviceFound, onDeviceInfoAvailable and onConnectFailed; progress
     * depends only on onConnected and onReceive.
     */
    @Override
    public void onDisconnected(BluetoothLeUart uart) {

    }

    /**
     * Accepts frames starting 0x55 0x5A with 0x04 at index 3, the value the parameter request ends
     * with; byte 4 is the switch count, followed by two bytes per switch. For example, with a
     * count of 2 the frame needs 5 + 2*2 = 9 bytes, and bytes 5 and 7 fill isDimmable while bytes
     * 6 and 8 fill pIsDimmable.
     */
    @Override
    public void onReceive(BluetoothLeUart uart, BluetoothGattCharacteristic rx) {
        final byte[] tx = rx.getValue();
        int []isDimmable = new int[10];
        int []pIsDimmable = new int[10];
        int prefix =0;

        // Any notification, valid or not, stops the parameter requests.
        stopDeviceParamTimerTask();

        if(tx != null && tx.length > 4 && tx[0] ==(byte) 0x55 && tx[1] == (byte)0x5A && tx[3] ==(byte) 0x04)
        {
            byte data = tx[4];
            prefix = 5;
            // A count above 10 would overrun the arrays and a short frame would overrun tx, so
            // both are dropped.
            if(data > isDimmable.length || prefix + (data * 2) > tx.length)
            {
                return;
            }
            for(int i = 0;i<data;i++)
            {
                isDimmable[i] = tx[prefix+(i*2)];
                pIsDimmable[i] = tx[prefix+(i*2)+1];
            }
            addDeviceToGUI(data, isDimmable,pIsDimmable);

        }
    }

    private void writeLine(final CharSequence text)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {


            }
        });
    }

    /**
     * The first request is sent 1 s after connection, then every 20 s until
     * stopDeviceParamTimerTask runs.
     */
    private void startDeviceParameterTimer()
    {
        paramTimer = new Timer();
        //initialise devParamTimerTask

        initializeDeviceParamTimerTask();
        paramTimer.schedule(paramTimerTask,1000, 1000*20); //Request parameters every 20 seconds
    }

    public void initializeDeviceParamTimerTask()
    {

        // The task runs on the Timer's own thread; posting to paramHandler moves the write to the
        // main thread.
        paramTimerTask = new TimerTask()
        {
            public void run()
            {

                //use a handler to send the request on the main thread
                paramHandler.post(new Runnable()
                {
                    public void run()
                    {
                        // Writes parameter reading byte stream to the device
                        byte[] data = {(byte) 0x55, (byte) 0x5A, (byte)0x01,(byte)0x04};
                        uart.sendbyte(data,0);

                    }
                });
            }
        };

    }

    /**
     * Nulling the field lets this be called repeatedly, as onReceive does for every notification.
     */
    public void stopDeviceParamTimerTask()
    {
        if (paramTimer != null)
        {
            paramTimer.cancel();
            paramTimer = null;
        }
    }

    /**
     * Ticks every 5 s starting now; each tick starts a scan through scanHandler on the main
     * thread.
     */
    private void startDeviceScanTimer()
    {
        scanTimer = new Timer();
        //initialise devScanTimerTask

        initializeDeviceScanTimerTask();
        scanTimer.schedule(scanTimerTask,0, 1000*5); //Scan every 5 seconds
    }

    public void initializeDeviceScanTimerTask()
    {
        scanTimerTask = new TimerTask()
        {
            public void run()
            {

                //use a handler to start the scan on the main thread
                scanHandler.post(new Runnable()
                {
                    public void run()
                    {

                        if(autoConnectFlag)
                            SCAN_PERIOD = 4000;
                        else
                            SCAN_PERIOD = 4000;

                        scanLeDevice(true);


                    }
                });
            }
        };

    }

    /**
     * Cancels and drops the timer so startDeviceScanTimer can create a new one; a scan already
     * running still ends at its own posted stop. Always returns true.
     */
    public boolean stopDeviceScanTimerTask()
    {
        if (scanTimer != null)
        {
            scanTimer.cancel();
            scanTimer = null;
        }
        return true;
    }


    @Override
    public void onDeviceInfoAvailable() {

    }

    @Override
    public void onConnectFailed(BluetoothLeUart uart) {

    }
}
