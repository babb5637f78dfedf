/*
 * Tests for the MySmarty screen, run against a SwitchBoard and an AccountService. The PIN tests
 * drive the first row built by pinRow and check the database, the dialogs and the frames the board
 * receives. The account tests register and log in through the logIn helper, then compare the dump
 * of six tables before a backup and after a recover. openMySmarty must run before any screen is
 * used, because it points the static MySmarty.serviceUrl at this test's service.
 */
package com.evlalix.remoteswitch.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlalix.remoteswitch.stubs.AccountService;
import com.evlalix.remoteswitch.stubs.SwitchBoard;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MySmartyTest extends AppTest {

    static final String ADDRESS = "C4:4F:33:00:00:01";
    /**
     * JUnit makes a new instance for each test, so each test gets its own server on a free
     * loopback port, with no users or backups. stopService closes it after the test.
     */
    AccountService service = AccountService.start(0);

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void theBoardPinIsListedShownCheckedStoredAndSentToTheBoard() throws Exception {
        group("Hall", ADDRESS);
        // The PIN goes in as the number 1234. A leading zero is therefore lost in storage, as the
        // check of "417" further down shows.
        db().updateDevPassword(ADDRESS, 1234);
        SwitchBoard board = new SwitchBoard(ADDRESS);
        MySmarty my = openMySmarty();
        // The row's children are the address text (0), the PIN field (1), the show toggle (2) and
        // the set button (3).
        EditText pin = pinRow(my);
        LinearLayout row = (LinearLayout) pin.getParent();
        assertEquals(ADDRESS, ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("1234", pin.getText().toString());
        // A non-null transformation method means the PIN is masked. The toggle clears it, so the
        // digits show plainly.
        assertNotNull(pin.getTransformationMethod());
        row.getChildAt(2).performClick();
        assertNull(pin.getTransformationMethod());

        pin.setText("12");
        row.getChildAt(3).performClick();
        // A two-digit PIN is refused with a dialog before anything is stored, so device index 1
        // still holds 1234.
        assertEquals("Please enter 4 digit PIN", dialogText());
        assertEquals("1234", db().getDevPassFromDevIndex(1));

        pin.setText("0417");
        row.getChildAt(3).performClick();
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The database takes the new PIN while the progress dialog still shows, before the board
        // answers. Stored as a number, "0417" becomes 417.
        assertEquals("417", db().getDevPassFromDevIndex(1));
        until(() -> !progress.isShowing());
        // The board keeps a PIN only when it gets four ASCII digits, so the leading zero must
        // reach it.
        assertEquals("0417", board.pin);

        my.onBackPressed();
        next().findViewById(R.id.mySmartyButton).performClick();
        // The database holds 417, yet a reopened screen must show all four digits "0417".
        assertEquals("0417", pinRow((MySmarty) next()).getText().toString());
    }

    @Test
    public void onlyDigitsCanBeTypedAsThePin() {
        group("Hall", ADDRESS);
        EditText pin = pinRow(openMySmarty());
        // Each key gets a down and an up event. Only KEYCODE_1 and KEYCODE_2 may land, giving
        // "12".
        for (int key : new int[]{KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_2}) {
            pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("12", pin.getText().toString());
    }

    @Test
    public void cancellingTheWaitForTheBoardEndsTheSearch() throws Exception {
        group("Hall", ADDRESS);
        MySmarty my = openMySmarty();
        pinRow(my).setText("1357");
        ((LinearLayout) pinRow(my).getParent()).getChildAt(3).performClick();
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        until(() -> my.mScanning);
        progress.cancel();
        // A SwitchBoard created later takes over any connect still pending and not closed.
        // Creating it after the cancel therefore shows whether the search really ended.
        SwitchBoard board = new SwitchBoard(ADDRESS);
        // 30 rounds advance the main looper by 3 seconds in total. The short real sleeps let work
        // on other threads catch up.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertFalse(board.isConnected());
    }

    @Test
    public void oneSetMakesOneLinkAndTheAcknowledgementEndsTheScan() throws Exception {
        group("Hall", ADDRESS);
        final SwitchBoard board = new SwitchBoard(ADDRESS);
        MySmarty my = openMySmarty();
        pinRow(my).setText("2468");
        ((LinearLayout) pinRow(my).getParent()).getChildAt(3).performClick();
        // Byte 3 of a frame is its command. When the board receives 0xDC it posts a disconnection,
        // so this waits until the app has told the board to leave.
        until(() -> board.frames.size() > 0 && board.frames.get(board.frames.size() - 1)[3] == (byte) 0xDC);
        int frames = board.frames.size();
        // 150 rounds give the app 15 seconds of looper time to reconnect or write again. Neither
        // may happen: one GATT in total, and no new frames.
        for (int i = 0; i < 150; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(1, shadowOf(board.device).getBluetoothGatts().size());
        assertEquals(frames, board.frames.size());
    }

    @Test
    public void registerThenLogInOpensBackupAndRecover() throws Exception {
        // The fields are filled but the name is not registered yet, so the service answers 0 and
        // the first toast is "Login :0".
        final MySmarty my = account("ann", "secret");
        until(() -> logIn(my, "Login :0"));
        // Backup and recover stay disabled while the login answered 0.
        assertFalse(my.findViewById(R.id.backupButton).isEnabled());
        assertFalse(my.findViewById(R.id.recoverButton).isEnabled());
        // The service gives the first registered name id 1 (ids.size() + 1), so the next login
        // toasts "Login :1" and the buttons become enabled.
        my.findViewById(R.id.textView21).performClick();
        until(() -> logIn(my, "Login :1"));
        until(() -> my.findViewById(R.id.backupButton).isEnabled() && my.findViewById(R.id.recoverButton).isEnabled());
    }

    @Test
    public void aBackupOfGroupsWithoutBoardsRecoversItsGroupsThemesAndSettings() throws Exception {
        final MySmarty my = account("cy", "pw");
        // The group has no boards, so the backup holds groups, themes and settings without any
        // device rows.
        db().addGroup("hall", "Hall");
        db().addColor("Night", "#000000", "#111111", "#222222", "#333333", "#444444", "#555555", "#666666", "#777777");
        my.findViewById(R.id.textView21).performClick();
        until(() -> logIn(my, "Login :1"));
        my.findViewById(R.id.backupButton).performClick();
        final List<String> backedUp = dump();
        // Pauses before changing the tables, so the deletions below do not overlap the backup the
        // click started.
        Thread.sleep(500);
        SqlHandler sh = db();
        sh.deleteGroup(1);
        // The two themes already stored come first, so the added "Night" theme has id 3.
        sh.deleteTheme(3);
        sh.updateSystemSettings(2);
        my.findViewById(R.id.recoverButton).performClick();
        // Recover must bring back exactly the rows dumped after the backup, in the same order.
        until(() -> dump().equals(backedUp));
    }

    @Test
    public void aRecoverWithNothingBackedUpKeepsTheDataAndSaysSo() throws Exception {
        final MySmarty my = account("dee", "pw");
        group("Hall", ADDRESS);
        my.findViewById(R.id.textView21).performClick();
        until(() -> logIn(my, "Login :1"));
        List<String> before = dump();
        my.findViewById(R.id.recoverButton).performClick();
        // With nothing saved, the service answers an empty body. The app must report the failure
        // and leave every table as it was.
        until(() -> "Toast Message : Recover failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, dump());
    }

    @Test
    public void aStartAfterTheTablesWereEmptiedOpensHomeInAStoredTheme() {
        launch();
        db().truncateAllTables();
        // The second launch has to store theme rows again: the first row's id must become the
        // active theme, and its column 2 colour the home background.
        MainActivity home = launch();
        Cursor theme = db().getAllTheme();
        theme.moveToFirst();
        assertEquals(theme.getInt(0), MainActivity.themeID);
        assertEquals(Color.parseColor(theme.getString(2)), ((ColorDrawable) home.findViewById(R.id.mainLayout).getBackground()).getColor());
        theme.close();
    }

    @Test
    public void recoverBringsBackWhatTheLastBackupHeld() throws Exception {
        final MySmarty my = account("bob", "pw");
        group("Hall", ADDRESS, "C4:4F:33:00:00:02");
        db().addColor("Night", "#000000", "#111111", "#222222", "#333333", "#444444", "#555555", "#666666", "#777777");
        my.findViewById(R.id.textView21).performClick();
        until(() -> logIn(my, "Login :1"));
        my.findViewById(R.id.backupButton).performClick();
        db().deleteTheme(2);
        final List<String> backedUp = dump();
        // A second backup replaces the first on the service, so recover must match the state after
        // theme 2 was deleted.
        my.findViewById(R.id.backupButton).performClick();

        String text = my.writeBuff;
        for (String section : new String[]{"GROUPS", "DEVICE", "COLOUR", "SWITCH", "SYSTEM", "DEVINF"}) {
            // Splitting on the marker gives 3 parts only when the marker occurs exactly twice,
            // once before and once after its section.
            assertEquals(section, 3, text.split("%" + section + "%\n", -1).length);
        }
        assertTrue(text.contains("%GROUPS%\n1,hall,Hall,1,2,0,0,0\n%GROUPS%\n"));

        Thread.sleep(500);
        SqlHandler sh = db();
        sh.deleteGroup(1);
        sh.deleteTheme(3);
        // Recover has to remove rows added after the backup, not just add the missing ones, or
        // this extra device info would break the equality below.
        sh.addDevInfo("C4:4F:33:00:00:09", 1, new int[6], new int[6]);
        my.findViewById(R.id.recoverButton).performClick();
        until(() -> dump().equals(backedUp));
    }

    @Test
    public void theFourNotificationTicksToggle() {
        MySmarty my = openMySmarty();
        for (int id : new int[]{R.id.usageNotification, R.id.softwareNotification, R.id.productNotification, R.id.supportNotification}) {
            CheckedTextView tick = my.findViewById(id);
            tick.performClick();
            assertTrue(tick.isChecked());
            tick.performClick();
            assertFalse(tick.isChecked());
        }
    }

    private static EditText pinRow(MySmarty my) {
        // The first row sits at rela, then child 0, then child 0. Its child 1 is the PIN field.
        LinearLayout row = (LinearLayout) ((LinearLayout) ((LinearLayout) my.findViewById(R.id.rela)).getChildAt(0)).getChildAt(0);
        return (EditText) row.getChildAt(1);
    }

    private MySmarty openMySmarty() {
        // The URL is static and read by the screen. Each test's service gets a new port, so it
        // must be set before every open.
        MySmarty.serviceUrl = service.url();
        launch().findViewById(R.id.mySmartyButton).performClick();
        return (MySmarty) next();
    }

    private MySmarty account(String name, String password) {
        MySmarty my = openMySmarty();
        ((EditText) my.findViewById(R.id.editText2)).setText(name);
        ((EditText) my.findViewById(R.id.editText3)).setText(password);
        return my;
    }

    private static boolean logIn(MySmarty my, String expected) throws Exception {
        // Returns true once the latest toast matches. Otherwise it clicks login again and waits
        // 100 ms for the HTTP reply, so a polling caller retries until the expected answer
        // arrives.
        if (("Toast Message : " + expected).equals(ShadowToast.getTextOfLatestToast())) return true;
        my.findViewById(R.id.button12).performClick();
        Thread.sleep(100);
        return false;
    }

    private static List<String> dump() {
        List<String> rows = new ArrayList<>();
        SqlHandler sh = db();
        for (Cursor c : new Cursor[]{sh.getAllgroups(), sh.getAllDeviceInstances(), sh.getAllSwitchInstances(),
                sh.getAllTheme(), sh.getAllSystemSettings(), sh.getAllDevicePasswords()}) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // A null column is written as "0", and every column is followed by '|', so a row
                // 1, null, "Hall" becomes "1|0|Hall|". Null and a stored "0" therefore compare
                // equal.
                for (int i = 0; i < c.getColumnCount(); i++) row.append(c.isNull(i) ? "0" : c.getString(i)).append('|');
                rows.add(row.toString());
            }
            c.close();
        }
        return rows;
    }
}
