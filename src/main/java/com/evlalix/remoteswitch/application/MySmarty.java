/*
 * Runs a settings screen that keeps an account with a remote service, backs up and restores the
 * local database through it, and sets a four-digit PIN on each stored Bluetooth LE device.
 * onCreate wires the buttons and builds one row per distinct MAC address read from the stored
 * device passwords. Pressing Set on a row starts a repeating scan for that address, connects once
 * its signal is stronger than -50 dBm, and then repeats a PIN frame over the UART until the board
 * answers with success. Backup turns six database sections into marked text that
 * truncateDB_and_insertData parses back on recover. HTTP calls run on new threads and report
 * through writeLine toasts, while scanning, connecting and frame sending run on the main thread
 * through handlers.
 */
package com.evlalix.remoteswitch.application;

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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The scan callback registers this activity as the uart's Callback1 just before connecting, so
 * onConnected starts the PIN timer and onReceive ends it when the board confirms.
 */
public class MySmarty extends AppCompatActivity implements BluetoothLeUart.Callback1{
    BluetoothManager bluetoothManager;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Built with this activity as its context; onCreate opens it before reading device rows, and
     * onBackPressed closes it.
     */
    SqlHandler sh = new SqlHandler(this);
    TextView text20,text22;
    CheckedTextView checkedTextView,usageNotification,softwareNotification,productNotification,supportNotification;
    Button loginButton, forgetButton, backupButton, recoverButton;
    /**
     * Guards every use of progressDialog in onReceive, because that field stays null until
     * connectAndSendPassword first runs.
     */
    boolean dialogVisible = false;
    ImageButton image1, image2;
    EditText loginEdit, passwordEdit;
    LinearLayout dynamicdeviceList,notificationLayout;
    RelativeLayout relative;
    BluetoothLeUart uart ;
    ProgressDialog progressDialog;
    /**
     * Set true when a scan starts and false when it is stopped, either directly or by the delayed
     * stop that scanLeDevice posts.
     */
    public boolean mScanning;
    Handler mHandler;
    /**
     * Created on the main thread in onCreate, so the runnables that the timer threads post to
     * these handlers run on the main thread.
     */
    Handler scanHandler,passwordHandler;
    /**
     * Each field is null whenever no timer of that kind is running; the stop methods cancel and
     * null them.
     */
    Timer scanTimer,passwordTimer;
    TimerTask scanTimerTask,passwordTimerTask;

    /**
     * Each scan stops 10 s after it starts, while the scan timer fires every 11 s, so one scan has
     * ended for 1 s before the next begins.
     */
    private long SCAN_PERIOD = 10000;//Scan duration
    /**
     * Compared with the address of every scan result; it stays empty until a row's Set button
     * copies its MAC into it.
     */
    String macId = "";//Scanned device MAC ID
    /**
     * The PIN that the password timer sends, as an integer; 0 means no PIN and sends four zero
     * bytes.
     */
    int password=0;
    /**
     * Static, so the id from the last login here outlives this activity instance; the save and
     * recover requests send it as "userid".
     */
    static int userID;
    /**
     * Built on the main thread by fetchDataBaseInfoForBackup and then read by the upload thread
     * that method starts.
     */
    String writeBuff = "";
    int signalStrength;  //BLE signal strength
    /**
     * Cleared in onCreate; onReceive sets it around the success handling and clears it again
     * before returning.
     */
    static boolean mySmartyBackPressed;
    /**
     * Base address of the account and backup service; its four calls are login, register, save
     * and recover. Runs and tests point it at a service on this machine.
     */
    static String serviceUrl = "https://api.example/config/";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_smarty);

        relative = (RelativeLayout)findViewById(R.id.relative);
        loginButton = (Button)findViewById(R.id.button12);
        forgetButton = (Button)findViewById(R.id.button16);
        backupButton = (Button)findViewById(R.id.backupButton);
        recoverButton = (Button)findViewById(R.id.recoverButton);
        image1 = (ImageButton)findViewById(R.id.imageView2);
        image2 = (ImageButton)findViewById(R.id.imageView3);
        loginEdit = (EditText)findViewById(R.id.editText2);
        passwordEdit = (EditText)findViewById(R.id.editText3);
        text20= (TextView)findViewById(R.id.textView20);
        checkedTextView = (CheckedTextView)findViewById(R.id.textView21);
        dynamicdeviceList = (LinearLayout)findViewById(R.id.rela);
        notificationLayout = (LinearLayout)findViewById(R.id.notificationLayout);
        text22= (TextView)findViewById(R.id.textView22);
        usageNotification = (CheckedTextView)findViewById(R.id.usageNotification);
        softwareNotification = (CheckedTextView)findViewById(R.id.softwareNotification);
        productNotification = (CheckedTextView)findViewById(R.id.productNotification);
        supportNotification = (CheckedTextView)findViewById(R.id.supportNotification);
        // All three handlers bind to the main thread's looper, which is the thread running
        // onCreate.
        mHandler = new Handler();
        scanHandler = new Handler();
        passwordHandler = new Handler();
        mySmartyBackPressed = false;
        // The uart is created here, but it only connects after the scan callback finds the device
        // that was asked for.
        uart = new BluetoothLeUart(MySmarty.this);
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        mBluetoothAdapter = bluetoothManager.getAdapter();

        final InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard hidden when the screen first appears, until the login field is
        // tapped.
        imm.hideSoftInputFromWindow(loginEdit.getWindowToken(), 0); //Hide keyboard on screen initialization

        loginEdit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                imm.showSoftInput(loginEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // This local password shadows the PIN field of the same name, so logging in never
                // changes the PIN that is sent to devices.
                final String userName = loginEdit.getText().toString();
                final String password = passwordEdit.getText().toString();

                // If either field is empty nothing is sent and no message is shown.
                if (userName != null && password != null && userName.length() > 0 && password.length() > 0)
                {
                    // The HTTP call runs on a new thread so the main thread is never blocked
                    // waiting for the service.
                    new Thread(new Runnable() {
                        public void run()
                        {
                            try
                            {
                                HttpClient httpclient = new DefaultHttpClient();
                                HttpPost httppost = new HttpPost(serviceUrl + "login");
                                try
                                {
                                    // The body is form-encoded with the fields "name" and
                                    // "password", which is the same shape the register call uses.
                                    List<NameValuePair>  nameValuePairs = new ArrayList<NameValuePair>(1);
                                    nameValuePairs.add(new BasicNameValuePair("name", userName));
                                    nameValuePairs.add(new BasicNameValuePair("password", password));
                                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                    HttpResponse response = httpclient.execute(httppost);
                                    // The whole response body must be a decimal integer; any other
                                    // text throws NumberFormatException, which the outer catch
                                    // turns into "Login failed". The id is stored even when it is
                                    // zero or negative.
                                    userID = (Integer.valueOf(EntityUtils.toString(response.getEntity())));
                                    writeLine("Login :"+userID);

                                    // Only a positive id enables backup and recover, for example
                                    // 17 enables them and 0 or -1 leaves them as they were.
                                    if(userID > 0)
                                    {
                                        // Views are changed on the thread that made them
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                backupButton.setEnabled(true);
                                                recoverButton.setEnabled(true);
                                            }
                                        });
                                    }
                                }
                                catch (ClientProtocolException e)
                                {
                                    writeLine("Login failed");
                                }
                                catch (IOException e)
                                {
                                    writeLine("Login failed");
                                }
                            }
                            catch(Exception e)
                            {
                                writeLine("Login failed");
                            }
                        }
                    }).start();
                }
            }
        });
        // Each click flips the check state and swaps the drawable to match; a registration request
        // is sent only on the change from unchecked to checked.
        checkedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (checkedTextView.isChecked())
                {

                    checkedTextView.setChecked(false);
                    checkedTextView.setCheckMarkDrawable(R.drawable.uncheckbox);
                }
                else {
                    checkedTextView.setChecked(true);
                    checkedTextView.setCheckMarkDrawable(R.drawable.checked);

                    final String userName = loginEdit.getText().toString();
                    final String password = passwordEdit.getText().toString();

                    // Registration needs both the login and password fields to be filled;
                    // otherwise the box is checked without any request.
                    if (userName != null && password != null && userName.length() > 0 && password.length() > 0)
                    {
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    HttpClient httpclient = new DefaultHttpClient();

                                    HttpPost httppost = new HttpPost(serviceUrl + "register");
                                    try {
                                        List<NameValuePair>  nameValuePairs = new ArrayList<NameValuePair>(1);
                                        nameValuePairs.add(new BasicNameValuePair("name", userName));
                                        nameValuePairs.add(new BasicNameValuePair("password", password));
                                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                        // The response is discarded and every failure is
                                        // swallowed, so the user sees no outcome of registering.
                                        httpclient.execute(httppost);
                                    }
                                    catch (ClientProtocolException e)
                                    {

                                    }
                                    catch (IOException e)
                                    {

                                    }
                                }
                                catch(Exception e)
                                {

                                }
                            }
                        }).start();
                    }
                }
            }
        });
        // The four notification boxes only flip their own check state and drawable; nothing else
        // in this class reads that state.
        usageNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (usageNotification.isChecked())
                {
                    usageNotification.setChecked(false);
                    usageNotification.setCheckMarkDrawable(R.drawable.uncheckbox);
                }
                else
                {
                    usageNotification.setChecked(true);
                    usageNotification.setCheckMarkDrawable(R.drawable.checked);
                }

            }
        });
        softwareNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (softwareNotification.isChecked())
                {
                    softwareNotification.setChecked(false);
                    softwareNotification.setCheckMarkDrawable(R.drawable.uncheckbox);
                }
                else
                {
                    softwareNotification.setChecked(true);
                    softwareNotification.setCheckMarkDrawable(R.drawable.checked);
                }

            }
        });
        productNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (productNotification.isChecked())
                {
                    productNotification.setChecked(false);
                    productNotification.setCheckMarkDrawable(R.drawable.uncheckbox);
                }
                else
                {
                    productNotification.setChecked(true);
                    productNotification.setCheckMarkDrawable(R.drawable.checked);
                }

            }
        });
        supportNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (supportNotification.isChecked())
                {
                    supportNotification.setChecked(false);
                    supportNotification.setCheckMarkDrawable(R.drawable.uncheckbox);
                }
                else
                {
                    supportNotification.setChecked(true);
                    supportNotification.setCheckMarkDrawable(R.drawable.checked);
                }

            }
        });
        // The backup text is built on the main thread inside fetchDataBaseInfoForBackup; only the
        // upload runs on a separate thread.
        backupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    writeLine("backup click");
                    fetchDataBaseInfoForBackup();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
        recoverButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Recover downloads the backup for the current userID and replaces the local
                // tables with it on this background thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            HttpClient httpclient = new DefaultHttpClient();
                            HttpPost httppost = new HttpPost(serviceUrl + "recover");
                            try {
                                List<NameValuePair>  nameValuePairs = new ArrayList<NameValuePair>(1);
                                writeLine("userID :" + userID);
                                // Sends whatever userID holds now, so the result depends on an
                                // earlier login having stored the right id.
                                nameValuePairs.add(new BasicNameValuePair("userid", String.valueOf(userID)));
                                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                HttpResponse response = httpclient.execute(httppost);

                                // The body is expected in the marked format written by
                                // fetchDataBaseInfoForBackup.
                                String responText = EntityUtils.toString(response.getEntity());

                                // One transaction, so a backup that can't be read leaves the tables as they were
                                SqlHandler.sqlDatabase.beginTransaction();
                                try {
                                    // Every table is emptied first, so rows that already exist
                                    // cannot clash with the restored ones.
                                    sh.truncateAllTables();

                                    // A malformed record throws out of this call, skips
                                    // setTransactionSuccessful, and reaches the outer catch, which
                                    // shows "Recover failed".
                                    truncateDB_and_insertData(responText);
                                    SqlHandler.sqlDatabase.setTransactionSuccessful();
                                } finally {
                                    SqlHandler.sqlDatabase.endTransaction();
                                }
                            }
                            catch (ClientProtocolException e)
                            {
                                writeLine("Recover failed");
                            }
                            catch (IOException e)
                            {
                                writeLine("Recover failed");
                            }
                        }
                        catch(Exception e)
                        {
                            writeLine("Recover failed");
                        }
                    }
                }).start();
            }
        });
        // The database has to be open before the cursor below is read.
        sh.openDB();
        //All device list
        Cursor cursor=sh.getAllDevicePasswords();
        // There is room for 100 device rows; column 1 of each row is read as the MAC and column 2
        // as the PIN.
        String macAddress[] = new String[100];
        int devicePassword[] = new int[100];
        int j=0;

        ArrayList<String> deviceListNew = new ArrayList<>();

        while (cursor.moveToNext())
        {
            macAddress[j] = cursor.getString(1);
            devicePassword[j++] = cursor.getInt(2);
        }
        cursor.close();

        //Remove duplicates
        Set<String> set = new HashSet<String>();
        // A HashSet keeps each MAC once and does not keep the order of the rows, so the rows on
        // screen may be in any order.
        for(j=0;j<100;j++)
        {
            if(macAddress[j]!=null)
                set.add(macAddress[j]);
        }
        // The inner hasNext test below is always true inside this loop, so every distinct MAC is
        // added once.
        Iterator it = set.iterator();

        //duplicates removed
        while (it.hasNext())
        {
            if (it.hasNext())
            {
                deviceListNew.add(it.next().toString());
            }
        }
        // One row of widgets is built for each distinct MAC: the address, a masked PIN field, a
        // Show button and a Set button.
        for(int i=0;i<deviceListNew.size();i++)
        {
            int[] pins = new int[deviceListNew.size()];

            // The first stored row with this MAC supplies the PIN, so when a MAC appears twice the
            // later rows are ignored.
            for (j=0;j<100;j++)
                if (macAddress[j] != null)
                    if (deviceListNew.get(i).contentEquals(macAddress[j]))
                    {
                        pins[i] = devicePassword[j];
                        break;
                    }

            // A set PIN is listed as the four digits that are sent; no PIN (0) stays blank
            String pinText = String.format(Locale.US, "%04d", pins[i]);

            // For example, a stored 42 shows as "0042", while a stored 0 leaves the field empty so
            // the user has to type a PIN.
            if(pins[i]==0)
                pinText="";

            LinearLayout outerLinearLayout = new LinearLayout(getApplicationContext());
            outerLinearLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout innerLinearLayout1 = new LinearLayout(getApplicationContext());
            innerLinearLayout1.setOrientation(LinearLayout.HORIZONTAL);
            // Sizes are design values scaled by the factors that Splash_screen computes, so that
            // rows fit the current screen.
            innerLinearLayout1.setPadding(0, Math.round(10*Splash_screen.scaleX),0,0);

            LinearLayout.LayoutParams myLayoutParams = new LinearLayout.LayoutParams(Math.round(250*Splash_screen.scaleX), Math.round(70*Splash_screen.scaleY),1f);

            final TextView text = new TextView(getApplicationContext());
            text.setTextColor(Color.BLACK);
            text.setTextSize(18);
            text.setText(deviceListNew.get(i));
            text.setLayoutParams(myLayoutParams);

            LinearLayout.LayoutParams myLayoutParams1 = new LinearLayout.LayoutParams(Math.round(80*Splash_screen.scaleX), Math.round(70*Splash_screen.scaleY),1f);
            final EditText pinEdit = new EditText(getApplicationContext());

            Drawable d = getApplicationContext().getResources().getDrawable(R.drawable.edittext_border);
            pinEdit.setBackgroundDrawable(d);
            pinEdit.setLayoutParams(myLayoutParams1);
            // A number keyboard with password masking, so the digits show as dots until Show is
            // pressed.
            pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            pinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            pinEdit.setPadding(0,Math.round(5*Splash_screen.scaleY),0,0);
            pinEdit.setGravity(Gravity.CENTER_HORIZONTAL);
            pinEdit.setTextColor(Color.BLACK);
            // No more than four characters can be typed, which together with the length check on
            // Set means exactly four.
            pinEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
            pinEdit.setText(pinText);

            LinearLayout.LayoutParams myLayoutParams2 = new LinearLayout.LayoutParams(Math.round(40*Splash_screen.scaleX), Math.round(90*Splash_screen.scaleY),1f);
            final Button show = new Button(getApplicationContext());
            show.setLayoutParams(myLayoutParams2);
            show.setText("Show");

            final Button enter = new Button(getApplicationContext());
            enter.setText("Set");
            enter.setLayoutParams(myLayoutParams2);

            innerLinearLayout1.addView(text);
            innerLinearLayout1.addView(pinEdit);
            innerLinearLayout1.addView(show);
            innerLinearLayout1.addView(enter);

            outerLinearLayout.addView(innerLinearLayout1);
            dynamicdeviceList.addView(outerLinearLayout);

            // Show removes the masking by switching to a plain number input; no code here masks
            // the field again.
            show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    pinEdit.setTransformationMethod(null);
                }
            });
            enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The row's label is the MAC, which becomes the target address that the scan
                    // callback looks for.
                    macId=text.getText().toString();
                    String pin = pinEdit.getText().toString();

                    // Fewer than four digits shows an error dialog and sends nothing.
                    if(pin.length()< 4)
                    {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MySmarty.this);
                        dialogBuilder.setMessage("Please enter 4 digit PIN");
                        dialogBuilder.setTitle("Error Message...");
                        dialogBuilder.setCancelable(true);
                        AlertDialog b = dialogBuilder.create();
                        b.show();
                    }
                    else
                    {
                        // For example, "0042" becomes 42; the value is saved for this MAC and
                        // formatted back to "0042" when it is sent.
                        password = Integer.parseInt(pin);
                        sh.updateDevPassword(macId,password);

                        // The new PIN is stored before any connection is tried, so it is kept even
                        // if the device is never reached.
                        connectAndSendPassword();
                    }
                }
            });
        }
        // Walks the whole view tree from the root so that touching outside a text field hides the
        // keyboard.
        setupUI(findViewById(R.id.activity_my_smarty));
    }

    /**
     * Rebuilds the tables from backup text in which each section sits between two copies of its
     * marker line, one comma-separated record per line. Sections are read in this order: groups,
     * devices, colours, switches, system settings and device info. The field order of every record
     * matches what fetchDataBaseInfoForBackup writes, and any field that fails to parse throws to
     * the caller.
     */
    private void truncateDB_and_insertData(String s)
    {
        // For example, "%GROUPS%\n1,a,b,2,3,4,5,6\n%GROUPS%\n%DEVICE%..." splits into "",
        // "1,a,b,2,3,4,5,6\n" and the rest, so element 1 holds exactly the group records.
        String[] s_split = s.split("%GROUPS%\n");
        // A missing marker leaves one element, which gives zero records; split also drops the
        // empty string after the last newline.
        String[] groups = s_split.length > 1 ? s_split[1].split("\n") : new String[0];

        for (int i = 0; i < groups.length; i++)
        {
            String[] eachRecord = groups[i].split(",");
            // A group record needs eight fields: an integer, two strings and five integers.
            if (eachRecord != null && eachRecord.length > 0)
                sh.insertGroup(Integer.valueOf(eachRecord[0]), eachRecord[1], eachRecord[2], Integer.valueOf(eachRecord[3]), Integer.valueOf(eachRecord[4]), Integer.valueOf(eachRecord[5]), Integer.valueOf(eachRecord[6]), Integer.valueOf(eachRecord[7]));
        }

        // Each section is found by splitting the whole text again on its own marker, so the
        // sections do not depend on one another's position.
        s_split = s.split("%DEVICE%\n");
        groups = s_split.length > 1 ? s_split[1].split("\n") : new String[0];

        for (int i = 0; i < groups.length; i++) {
            String[] eachRecord = groups[i].split(",");
            if (eachRecord != null && eachRecord.length > 0)
                sh.insertDevice(Integer.valueOf(eachRecord[0]), Integer.valueOf(eachRecord[1]), Integer.valueOf(eachRecord[2]), Integer.valueOf(eachRecord[3]), Integer.valueOf(eachRecord[4]), Integer.valueOf(eachRecord[5]), Integer.valueOf(eachRecord[6]), Integer.valueOf(eachRecord[7]), Integer.valueOf(eachRecord[8]));
        }
        s_split = s.split("%COLOUR%\n");
        groups = s_split.length > 1 ? s_split[1].split("\n") : new String[0];

        for (int i = 0; i < groups.length; i++) {
            String[] eachRecord = groups[i].split(",");
            if (eachRecord != null && eachRecord.length > 0)
                sh.insertColour(Integer.valueOf(eachRecord[0]), eachRecord[1], eachRecord[2], eachRecord[3], eachRecord[4], eachRecord[5], eachRecord[6], eachRecord[7], eachRecord[8], eachRecord[9]);
        }
        s_split = s.split("%SWITCH%\n");
        groups = s_split.length > 1 ? s_split[1].split("\n") : new String[0];

        for (int i = 0; i < groups.length; i++) {
            String[] eachRecord = groups[i].split(",");
            if (eachRecord != null && eachRecord.length > 0)
                sh.insertSwitch(Integer.valueOf(eachRecord[0]), Integer.valueOf(eachRecord[1]), eachRecord[2], eachRecord[3], Integer.valueOf(eachRecord[4]));
        }
        // fetchDataBaseInfoForBackup always writes this section, even when it has no settings row.
        s_split = s.split("%SYSTEM%\n");
        groups = s_split[1].split("\n");

        for (int i = 0; i < groups.length; i++) {
            String[] eachRecord = groups[i].split(",");
            if (eachRecord != null && eachRecord.length > 0)
                sh.insertSystemSettings(Integer.valueOf(eachRecord[0]), Float.valueOf(eachRecord[1]), Float.valueOf(eachRecord[2]));
        }
        // A device info record has 48 fields, with integers and strings at the same positions as
        // in the backup writer.
        s_split = s.split("%DEVINF%\n");
        groups = s_split.length > 1 ? s_split[1].split("\n") : new String[0];

        for (int i = 0; i < groups.length; i++) {
            String[] eachRecord = groups[i].split(",");
            if (eachRecord != null && eachRecord.length > 0)
                sh.insertDevInfo(Integer.valueOf(eachRecord[0]),eachRecord[1],Integer.valueOf(eachRecord[2]),Integer.valueOf(eachRecord[3]),Integer.valueOf(eachRecord[4]),Integer.valueOf(eachRecord[5]),Integer.valueOf(eachRecord[6]),Integer.valueOf(eachRecord[7]),Integer.valueOf(eachRecord[8]),
                        Integer.valueOf(eachRecord[9]),Integer.valueOf(eachRecord[10]),Integer.valueOf(eachRecord[11]),Integer.valueOf(eachRecord[12]),Integer.valueOf(eachRecord[13]),Integer.valueOf(eachRecord[14]),Integer.valueOf(eachRecord[15]),Integer.valueOf(eachRecord[16]),Integer.valueOf(eachRecord[17]),Integer.valueOf(eachRecord[18]),Integer.valueOf(eachRecord[19]),
                        Integer.valueOf(eachRecord[20]),Integer.valueOf(eachRecord[21]),Integer.valueOf(eachRecord[22]),eachRecord[23],eachRecord[24],eachRecord[25],eachRecord[26],eachRecord[27],eachRecord[28],eachRecord[29],eachRecord[30],
                        eachRecord[31],eachRecord[32],eachRecord[33],eachRecord[34],eachRecord[35],eachRecord[36],eachRecord[37],eachRecord[38],eachRecord[39],eachRecord[40],Integer.valueOf(eachRecord[41]),eachRecord[42],eachRecord[43],
                        eachRecord[44],eachRecord[45],eachRecord[46],eachRecord[47]);
        }
    }

    /**
     * With true, posts a stop for SCAN_PERIOD later and starts an LE scan with mLeScanCallback;
     * with false, stops scanning at once. Both paths refresh the options menu.
     */
    public void scanLeDevice(final boolean enable)
    {
        if (enable)
        {
            // The posted stop ends the scan even if nothing matched, so each scan lasts at most
            // SCAN_PERIOD.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    invalidateOptionsMenu();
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
     * The first PIN frame is sent 1 s after this runs and then again every 20 s, until onReceive
     * sees success or the timer is cancelled.
     */
    private void startDevicePasswordTimer()
    {
        passwordTimer = new Timer();
        initializeDevicePasswordTimerTask();
        passwordTimer.schedule(passwordTimerTask,1000 , 20000);  //20 Seconds
    }

    /**
     * Sending begins only once the link is up, which is why the password timer starts here and not
     * when Set is pressed.
     */
    @Override
    public  void	onConnected(BluetoothLeUart uart)
    {
        writeLine("connected");
        startDevicePasswordTimer();
    }

    @Override
    public void	onConnectFailed(BluetoothLeUart uart)
    {

    }

    @Override
    public  void	onDeviceFound(BluetoothDevice device)
    {

    }

    @Override
    public  void	onDeviceInfoAvailable()
    {

    }

    @Override
    public void	onDisconnected(BluetoothLeUart uart)
    {

    }

    @Override
    public void	onReceive(BluetoothLeUart uart, BluetoothGattCharacteristic rx)
    {
        byte[] recData = rx.getValue();

        // Only frames that begin 0x55 0x5A and carry 0x07 in byte 3, the value the PIN frame also
        // has in byte 3, are handled; all others are ignored.
        if ((recData[0] == 0x55) && (recData[1] == 0x5A) && (recData[3]==0x07))
        {
            // Byte 4 equal to 0x00 only changes the dialog text; the password timer keeps running
            // and resends the PIN 20 s later.
            if(recData[4] == 0x00)
            {
                if(dialogVisible==true)
                    progressDialog.setMessage("Password set Failed. Please try again");

            }
            else if(recData[4] == 0x01)
            {
                // On 0x01 the repeated PIN frames and any scanning stop, and flags in this class
                // and in two other classes are set.
                stopDevicePasswordTimerTask();
                scanLeDevice(false);
                mySmartyBackPressed = true;
                ControlPanel.backPressed = true;
                ScanList.scanBackPressed = true;

                // After success a fixed four-byte frame is sent back to the device before the
                // dialog closes.
                byte[] value = new byte[4];

                value[0] = 0x55;  value[1] = 0x5A;	value[2] = 0x01;  value[3] = (byte) 0xDC;
                this.uart.sendbyte(value, 0);

                if(dialogVisible==true)
                    progressDialog.dismiss();

                // Clears the flag that was set above, so after this call it is false again.
                mySmartyBackPressed = false;
            }
        }
    }

    /**
     * The first scan starts at once (delay 0), and another starts every 11 s until the timer is
     * cancelled.
     */
    private void startDeviceScanTimer()
    {
        scanTimer = new Timer();
        initializeDeviceScanTimerTask();
        scanTimer.schedule(scanTimerTask, 0, 11000); //Scan for every 11 sec
    }

    /**
     * A null timer is skipped, so calling this more than once does nothing after the first call.
     */
    public void stopDevicePasswordTimerTask()
    {
        if (passwordTimer != null)
        {
            passwordTimer.cancel();
            passwordTimer = null;
        }
    }

    /**
     * Cancels and clears the scan timer if there is one; it returns true in every case.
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

    public void initializeDeviceScanTimerTask()
    {
        // The TimerTask runs on the Timer's own thread and only posts to scanHandler, so the scan
        // itself starts on the main thread.
        scanTimerTask = new TimerTask()
        {
            public void run()
            {
                scanHandler.post(new Runnable()
                {
                    public void run()
                    {
                        // Puts the scan length back to 10 s before each scan.
                        SCAN_PERIOD = 10000;
                        scanLeDevice(true);
                    }
                });
            }
        };
    }

    /**
     * Builds the task that sends the current PIN; it reads the password field each time it fires,
     * so a newer PIN is picked up on the next send.
     */
    public void initializeDevicePasswordTimerTask()
    {
        passwordTimerTask = new TimerTask()
        {
            public void run()
            {
                passwordHandler.post(new Runnable()
                {
                    public void run()
                    {
                        // With no PIN (0) all four digit bytes stay zero.
                        byte a=0,b=0,c=0,d=0;

                        if (password == 0)
                        {
                            a = 0; b = 0; c = 0; d = 0;
                        }
                        else
                        {
                            // PIN as four digits, keeping leading zeros
                            char[] ch_password = String.format(Locale.US, "%04d", password).toCharArray();
                            // Each digit character becomes its ASCII byte, so 42 gives "0042" and
                            // the bytes 0x30, 0x30, 0x34, 0x32.
                            a = (byte) ch_password[0]; b = (byte) ch_password[1]; c = (byte) ch_password[2]; d = (byte) ch_password[3];
                        }
                        byte value[] = new byte[8];

                        // For PIN 42 the frame is 55 5A 05 07 30 30 34 32: a fixed four-byte
                        // header followed by the four digit bytes.
                        value[0] = 0x55;value[1] = 0x5A; value[2] = 0x05; value[3] = 0x07; value[4] = a; value[5] = b; value[6] = c; value[7] = d;
                        uart.sendbyte(value, 0);
                    }
                });
            }
        };
    }

    /**
     * Posts to the main thread, so worker threads such as the HTTP threads can call it; every
     * message is prefixed with "Toast Message : ".
     */
    private void writeLine(final CharSequence text)
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();
                Toast.makeText(context, "Toast Message : "+String.valueOf(text), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a cancellable waiting dialog and starts the repeating scan; the connection and the PIN
     * frames follow from the scan callback and onConnected.
     */
    private  void  connectAndSendPassword()
    {
        progressDialog = new ProgressDialog(MySmarty.this);
        progressDialog.show();
        progressDialog.setTitle("Switch Control");
        progressDialog.setMessage("Please be within 1ft from switch board...   ");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        // A touch outside the dialog does not dismiss it, but the back key does, and that runs the
        // cancel listener below.
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling the wait ends the search for the board and the PIN requests
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopDeviceScanTimerTask();
                stopDevicePasswordTimerTask();
                scanLeDevice(false);
            }
        });
        // Set after the dialog exists, so onReceive may then update or dismiss it.
        dialogVisible = true;

        // The first scan starts right away, because the scan timer has no initial delay.
        startDeviceScanTimer();
    }

    /**
     * Stops both timers and any running scan so no more scans or PIN frames start after the
     * activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        stopDeviceScanTimerTask();
        stopDevicePasswordTimerTask();
        scanLeDevice(false);
        super.onDestroy();
    }

    /**
     * Closes the database, ends this task's activities and opens MainActivity in place of the
     * normal back behaviour.
     */
    public void onBackPressed()
    {
        sh.close();
        finish();
        finishAffinity();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);

        startActivity(intent);
    }

    /**
     * Recursively gives every view that is not an EditText a touch listener that hides the soft
     * keyboard, so tapping anywhere outside a text field closes it.
     */
    public void setupUI(View view)
    {
        if(!(view instanceof EditText))
        {
            view.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    InputMethodManager imm = (InputMethodManager)MySmarty.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Returning false lets the touch go on to the view's normal handling, so
                    // buttons still get their clicks.
                    return false;
                }
            });
        }

        // Descends into containers so that nested children get the listener too.
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }
    /**
     * Called for each advertisement seen during a scan; the work is moved to the main thread
     * because it touches the timers and the uart.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public	void  onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only the address that Set copied into macId is acted on; other devices are
                    // ignored.
                    if(device.getAddress().contentEquals(macId))
                    {
                        signalStrength = rssi;

                        // The signal has to be stronger than -50 dBm: for example -45 connects,
                        // while -60 waits for a later scan. A reading of exactly 0 is skipped.
                        if ( (signalStrength > -50) && (signalStrength!=0))
                        {
                            // Stops further scans; the scan already running goes on until the
                            // delayed stop that scanLeDevice posted.
                            stopDeviceScanTimerTask();

                            // A fresh array of ten slots is made with the found device at index 0,
                            // then the uart is asked to connect with index 0.
                            ControlPanel.devices = new BluetoothDevice[10];
                            ControlPanel.devices[0] = device;

                            uart.registerCallback1(MySmarty.this);
                            uart.connectFirstAvailable(0);
                        }
                    }
                }
            });
        }
    };

    /**
     * Reads six sections from the database and joins them into writeBuff, each as "%MARK%\n"
     * followed by one comma-separated line per row and a closing "%MARK%\n", then uploads it
     * together with userID. truncateDB_and_insertData reads this exact layout back, so a column
     * added on either side has to be added on both.
     */
    public void fetchDataBaseInfoForBackup() throws IOException
    {
        // Collects one section's rows at a time and is cleared before the next cursor is read.
        String data = "";
        writeBuff = "";

        Cursor c = sh.getAllgroups();

        // A table with no rows gets no section at all, and the parser reads a missing section as
        // zero records.
        if (c.moveToFirst())
        {
            do
            {
                data = data + c.getInt(0) + "," + c.getString(1) + "," + c.getString(2)+ "," + c.getInt(3) + "," + c.getInt(4) + "," + c.getInt(5) + "," + c.getInt(6) + "," + c.getInt(7) + "\n";
            } while (c.moveToNext());

            // For example, one group row gives "%GROUPS%\n1,a,b,2,3,4,5,6\n%GROUPS%\n".
            writeBuff = writeBuff + "%GROUPS%"+"\n"+data+"%GROUPS%"+"\n";
        }
        c.close();
        data = "";
        c = sh.getAllDeviceInstances();

        if (c.moveToFirst())
        {
            do
            {
                data = data + c.getInt(0) + "," + c.getInt(1) + "," + c.getInt(2) + "," + c.getInt(3) + "," + c.getInt(4) + "," + c.getInt(5) + "," + c.getInt(6) + "," + c.getInt(7)+ ","+c.getInt(8)+"\n";
            } while (c.moveToNext());

            writeBuff = writeBuff + "%DEVICE%"+"\n"+data+"%DEVICE%"+"\n";
        }
        c.close();
        data = "";
        c = sh.getAllTheme();

        if (c.moveToFirst())
        {
            do {
                data = data + c.getInt(0) + "," + c.getString(1) + "," + c.getString(2)+ "," + c.getString(3) + "," + c.getString(4)
                        + "," + c.getString(5) + ","+c.getString(6)+","+c.getString(7)+","+c.getString(8)+","+c.getString(9)+"\n";
            } while (c.moveToNext());

            writeBuff = writeBuff + "%COLOUR%"+"\n"+data+"%COLOUR%"+"\n";
        }
        c.close();
        data = "";
        c = sh.getAllSwitchInstances();

        if (c.moveToFirst())
        {
            do {
                data = data + c.getInt(0) + "," + c.getInt(1) + "," + c.getString(2)+ "," + c.getString(3) + "," + c.getInt(4)+"\n";
            } while (c.moveToNext());

            writeBuff = writeBuff + "%SWITCH%"+"\n"+data+"%SWITCH%"+"\n";
        }
        c.close();
        data = "";
        c = sh.getAllSystemSettings();

        // Only the first settings row is written, as an integer and two floats.
        if (c.moveToFirst())
        {
            data = data + c.getInt(0) + "," + c.getFloat(1) + "," + c.getFloat(2) + "\n";
        }
        // Unlike the other sections, this one is written even when empty, which gives
        // "%SYSTEM%\n%SYSTEM%\n".
        writeBuff = writeBuff + "%SYSTEM%"+"\n"+data+"%SYSTEM%"+"\n";
        c.close();
        data = "";
        c = sh.getAllDeviceInfo();

        if (c.moveToFirst())
        {
            do
            {
                data = data + c.getInt(0)  + "," + c.getString(1) + "," + c.getInt(2) + "," + c.getInt(3)+ "," + c.getInt(4) + ","+ c.getInt(5) + "," + c.getInt(6) + "," + c.getInt(7)+ "," + c.getInt(8)
                        + ","+ c.getInt(9) + "," + c.getInt(10) + "," + c.getInt(11)+ "," + c.getInt(12) + ","+ c.getInt(13) + "," + c.getInt(14) + "," + c.getInt(15)+ "," + c.getInt(16)
                        + ","+ c.getInt(17) + "," + c.getInt(18) + "," + c.getInt(19)+ "," + c.getInt(20) + ","+ c.getInt(21) + "," + c.getInt(22) + "," + c.getString(23)+ "," + c.getString(24)
                        + ","+ c.getString(25) + "," + c.getString(26) + "," +c.getString(27) + "," + c.getString(28) + ","+ c.getString(29) + "," + c.getString(30) + "," + c.getString(31)+ "," + c.getString(32)
                        + ","+ c.getString(33) + "," + c.getString(34) + "," + c.getString(35)+ "," + c.getString(36) + ","+ c.getString(37) + "," + c.getString(38) + "," + c.getString(39)+ "," + c.getString(40)
                        + ","+ c.getInt(41) + "," + c.getString(42) + "," + c.getString(43)+ "," + c.getString(44) + ","+ c.getString(45) + "," + c.getString(46) + "," + c.getString(47)+ "\n";
            } while (c.moveToNext());

            writeBuff = writeBuff + "%DEVINF%"+"\n"+data+"%DEVINF%"+"\n";
        }
        c.close();

        // The upload runs off the main thread and reads writeBuff, which was finished above before
        // the thread started.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpClient httpclient = new DefaultHttpClient();

                    HttpPost httppost = new HttpPost(serviceUrl + "save");
                    try {
                        List<NameValuePair>  nameValuePairs = new ArrayList<NameValuePair>(1);
                        // The whole backup text goes as one form field, "data", next to the
                        // "userid" field.
                        nameValuePairs.add(new BasicNameValuePair("data", writeBuff));
                        nameValuePairs.add(new BasicNameValuePair("userid", String.valueOf(userID)));
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        httpclient.execute(httppost);
                    }
                    catch (ClientProtocolException e)
                    {
                        writeLine("Backup failed");
                    }
                    catch (IOException e)
                    {
                        writeLine("Backup failed");
                    }
                }
                catch(Exception e)
                {
                    writeLine("Backup failed");
                }
            }
        }).start();
    }
}
