package com.evlalix.remoteswitch.application;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app from its launcher under Robolectric, as a phone would: the Bluetooth adapter on,
 * each screen built from the intent that the one before started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    final List<Activity> opened = new ArrayList<>();

    @Before
    public void freshApp() throws Exception {
        // The app's statics outlive one test in Robolectric's class loader; a phone starts with none.
        for (String name : new String[]{"dbHelper", "sqlDatabase"}) {
            Field f = SqlHandler.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        MainActivity.themeID = 1;
        MainActivity.customTheme = false;
        AddEditGroup.unsavedAddEdit = false;
        SwitchIcon.switchLayout = false;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopTimers() throws Exception {
        for (Activity a : opened) {
            if (a instanceof ControlPanel) {
                ControlPanel panel = (ControlPanel) a;
                panel.stopDeviceTimerTask();
                // Screen updates run one at a time; let the queued ones end, as a phone's looper would.
                for (int quiet = 0, i = 0; quiet < 5 && i < 300; i++) {
                    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                    Thread.sleep(20);
                    quiet = panel.busyUpdating ? 0 : quiet + 1;
                }
            }
            if (a instanceof ScanList) {
                ((ScanList) a).stopDeviceScanTimerTask();
                ((ScanList) a).stopDeviceParamTimerTask();
            }
            if (a instanceof MySmarty) {
                ((MySmarty) a).stopDeviceScanTimerTask();
                ((MySmarty) a).stopDevicePasswordTimerTask();
            }
        }
        if (ControlPanel.logOutExecutor != null) ControlPanel.logOutExecutor.shutdownNow();
    }

    /**
     * Opens the app from the launcher and returns the home screen that the splash opens.
     */
    MainActivity launch() {
        open(Splash_screen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return (MainActivity) next();
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        opened.add(activity);
        return activity;
    }

    /**
     * Builds the screen that the app started last, as Android would.
     */
    Activity next() {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = i;
        }
        assertTrue("no screen was started", last != null);
        try {
            return open(Class.forName(last.getComponent().getClassName()).asSubclass(Activity.class), last);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the main looper, the app's timers and AsyncTasks run until the condition holds.
     */
    void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static SqlHandler db() {
        return new SqlHandler(RuntimeEnvironment.getApplication()).openDB();
    }

    /**
     * A group holding the boards, stored as pairing stores them: four switches, the first three
     * of type 1 (light icon), the fourth of type 2 (fan icon).
     */
    static int group(String name, String... addresses) {
        SqlHandler sh = db();
        int group = (int) sh.addGroup("hall", name);
        for (int slot = 0; slot < addresses.length; slot++) {
            int info = (int) sh.addDevInfo(addresses[slot], 4, new int[]{1, 1, 1, 2, 0, 0}, new int[]{60, 40, 100, 75, 0, 0});
            int instance = (int) sh.addDevInstance(info, group);
            for (int i = 0; i < 4; i++) {
                sh.updateDevSwInstance(instance, i, (int) sh.addSwInstance(i < 3 ? "Light" : "Fan", i < 3 ? "lightb" : "fanb", instance));
            }
            sh.updateGroup(group, slot + 3, "", instance);
        }
        return group;
    }

    /**
     * Presses the positive button of the dialog on top; the dialog handles it on the main looper.
     */
    static void clickOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * The texts of all TextViews below the view, in order.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }
}
