/*
 * Drives ControlPanel end to end against SwitchBoard stubs that answer over simulated Bluetooth.
 * Each test checks the frames each board receives, the tile icons and drawable layers the panel
 * draws, and the status and usage columns it writes to the database. A test builds a group in the
 * database, opens it by tapping its tile on the home screen, then waits with until for the link
 * and reply handling to settle before asserting. Helpers read the panel's grid, the last frame
 * board A received and fixed cursor columns of the first device row; a few tests skip the link and
 * hand frames straight to onReceive.
 */
package com.evlalix.remoteswitch.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlalix.remoteswitch.stubs.SwitchBoard;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ControlPanelTest extends AppTest {

    /**
     * A group's board order decides which tiles each board owns: with A then B, tiles 0 to 3
     * belong to A and tiles 4 to 7 to B, so tile 5 is B's slot 1.
     */
    static final String A = "C4:4F:33:00:00:01", B = "C4:4F:33:00:00:02";
    /**
     * The stub at address A; last() reads its frames, so frames sent only to B are never seen
     * there.
     */
    SwitchBoard board;
    /**
     * The ControlPanel started by open; tests read its fields such as connectedArray and
     * busyUpdating directly.
     */
    ControlPanel panel;

    @Test
    public void openingConnectsTheBoardsAndTheStatusReplySetsTilesAndDatabase() throws Exception {
        board = new SwitchBoard(A);
        board.status[0] = 1;
        board.status[3] = 0x0B;
        open(group("Hall", A));
        // A tile shows the name ending in y when its status has the low bit set and the name
        // ending in b when it is clear, so 1 gives lighty, 0x0B gives fany and the zero slots give
        // lightb.
        until(() -> icon(3).equals("fany"));
        assertEquals(Arrays.asList("lighty", "lightb", "lightb", "fany"), Arrays.asList(icon(0), icon(1), icon(2), icon(3)));
        // Once the board has replied, every tile carries the iconImage2 layer; other tests see
        // iconImage instead while a board is not linked.
        for (int i = 0; i < 4; i++) assertNotNull(layer(i, R.id.iconImage2));
        // Only the first 12 bytes of the first frame the board got after connecting are compared.
        byte[] request = board.frames.get(0);
        assertArrayEquals(new byte[]{0x55, 0x5A, 0x0D, 0x02, 0x3F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0},
                Arrays.copyOf(request, 12));
        // The reply also lands in columns 16 to 19 of the first device row, matching the stub's 1,
        // 0, 0, 0x0B.
        assertEquals(Arrays.asList(1, 0, 0, 0x0B), statuses());
    }

    @Test
    public void aTapTogglesThatSwitch() throws Exception {
        connectedPanel();
        tile(1).performClick();
        // Byte 4 of a switch frame matches 1 << index: tile 1 gives 0x02, the sixth switch 0x20,
        // the regulated tile 3 0x08, and all-on 0x3F for bits 0 to 5.
        assertArrayEquals(new byte[]{0x55, 0x5A, 0x06, 0x01, 0x02, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00}, last());
        until(() -> icon(1).equals("lighty"));
        assertEquals(Arrays.asList(0, 1, 0, 0), statuses());
        tile(1).performClick();
        // The second tap turns the switch off again, seen both on the icon and in the stub's
        // status.
        until(() -> icon(1).equals("lightb"));
        assertEquals(0, board.status[1]);
    }

    @Test
    public void aTapOnTheSixthSwitchOfASixSwitchBoardCarriesItsStatus() throws Exception {
        board = new SwitchBoard(A);
        SqlHandler sh = db();
        int group = (int) sh.addGroup("hall", "Hall");
        // The six-switch board is built by hand: addDevInfo gets the count 6 and two six-entry
        // arrays, then each slot is linked to its own new Light switch instance.
        int instance = (int) sh.addDevInstance((int) sh.addDevInfo(A, 6, new int[]{1, 1, 1, 1, 1, 1}, new int[6]), group);
        for (int i = 0; i < 6; i++) sh.updateDevSwInstance(instance, i, (int) sh.addSwInstance("Light", "lightb", instance));
        sh.updateGroup(group, 3, "", instance);
        open(group);
        until(() -> layer(0, R.id.iconImage2) != null && !panel.busyUpdating);
        tile(5).performClick();
        assertArrayEquals(new byte[]{0x55, 0x5A, 0x08, 0x01, 0x20, 0, 0, 0, 0, 0, 0x01}, last());
    }

    @Test
    public void allOnAndAllOffSwitchEverySwitchOfEveryConnectedBoard() throws Exception {
        SwitchBoard second = new SwitchBoard(B);
        board = new SwitchBoard(A);
        board.status[3] = 0x0A;
        open(group("Hall", A, B));
        // connectedArray[1] == 1 shows B is linked, and 0x0A in the database shows A's reply has
        // landed before all-on is pressed.
        until(() -> panel.connectedArray[1] == 1 && statuses().get(3) == 0x0A);
        panel.findViewById(R.id.imageButton2).performClick();
        // imageButton2 is all-on: byte 4 is 0x3F, and the fourth status byte is the fan's 0x0A
        // with its low bit set, 0x0A | 1 = 0x0B.
        assertArrayEquals(new byte[]{0x55, 0x5A, 0x06, 0x01, 0x3F, 0x01, 0x01, 0x01, 0x0B, 0, 0}, last());
        until(() -> icon(7).equals("fany") && icon(0).equals("lighty"));
        // A keeps the fan's upper bits and ends at 0x0B, while B ends with 1 in every slot.
        assertArrayEquals(new byte[]{1, 1, 1, 0x0B}, board.status);
        assertArrayEquals(new byte[]{1, 1, 1, 1}, second.status);
        // imageButton is all-off; only the low bits clear, so A's fan goes from 0x0B back to 0x0A.
        panel.findViewById(R.id.imageButton).performClick();
        until(() -> icon(7).equals("fanb") && icon(0).equals("lightb"));
        assertArrayEquals(new byte[]{0, 0, 0, 0x0A}, board.status);
    }

    @Test
    public void aGroupOfTwoSendsEachTapToItsOwnBoardAndTakesEachReplyFromIt() throws Exception {
        SwitchBoard second = new SwitchBoard(B);
        board = new SwitchBoard(A);
        open(group("Hall", A, B));
        until(() -> board.frames.size() == 2 && second.frames.size() == 2 && !panel.busyUpdating);
        // Tile 5 is B's slot 1, so only B's status[1] may change; A's slot 1 and tile 1 stay off.
        tile(5).performClick();
        until(() -> icon(5).equals("lighty"));
        assertEquals(1, second.status[1]);
        assertEquals(0, board.status[1]);
        assertEquals("lightb", icon(1));
    }

    @Test
    public void eachBoardsTilesAreDrawnFromItsOwnReplyAlsoAfterAllOn() throws Exception {
        SwitchBoard second = new SwitchBoard(B);
        board = new SwitchBoard(A);
        // Traced by low bit: A's 1, 0, 0x15, 0x08 draw lighty, lightb, lighty, fanb, and B's 0, 1,
        // 0, 0x0D draw lightb, lighty, lightb, fany.
        System.arraycopy(new byte[]{1, 0, 0x15, 0x08}, 0, board.status, 0, 4);
        System.arraycopy(new byte[]{0, 1, 0, 0x0D}, 0, second.status, 0, 4);
        open(group("Hall", A, B));
        // Each board's reply, drawn as it arrives, and the spinner down once both are connected.
        until(() -> icons().equals(Arrays.asList("lighty", "lightb", "lighty", "fanb", "lightb", "lighty", "lightb", "fany"))
                && !panel.busyUpdating && panel.findViewById(R.id.imageView).getVisibility() == View.INVISIBLE);
        // Tile 2, which A reports as 0x15, carries the iconImage3 layer, and the test checks again
        // after all-on that it is still there.
        assertNotNull(layer(2, R.id.iconImage3));
        panel.findViewById(R.id.imageButton2).performClick();
        // After all-on every tile shows its y icon, and B's slot 0, which was 0, is now 1.
        until(() -> second.status[0] == 1 && !panel.busyUpdating && icons().equals(Arrays.asList(
                "lighty", "lighty", "lighty", "fany", "lighty", "lighty", "lighty", "fany")));
        assertNotNull(layer(2, R.id.iconImage3));
        assertNotNull(layer(6, R.id.iconImage2));
    }

    @Test
    public void aBoardThatComesIntoRangeAfterThePanelOpenedGetsConnected() throws Exception {
        board = new SwitchBoard(A);
        // Only A exists when the panel opens, so B's tiles 4 to 7 keep the iconImage layer until B
        // appears.
        open(group("Hall", A, B));
        until(() -> panel.connectedArray[0] == 1 && !panel.busyUpdating);
        for (int i = 4; i < 8; i++) assertNotNull(layer(i, R.id.iconImage));
        // Creating the stub now puts B in range after the panel has started, and the panel must
        // link it without being reopened.
        SwitchBoard second = new SwitchBoard(B);
        System.arraycopy(new byte[]{0, 1, 1, 0x0D}, 0, second.status, 0, 4);
        until(() -> icons().subList(4, 8).equals(Arrays.asList("lightb", "lighty", "lighty", "fany"))
                && !panel.busyUpdating && panel.findViewById(R.id.imageView).getVisibility() == View.INVISIBLE);
        // A's tiles keep their off icons while B connects.
        assertEquals(Arrays.asList("lightb", "lightb", "lightb", "fanb"), icons().subList(0, 4));
        assertNotNull(layer(5, R.id.iconImage2));
    }

    @Test
    public void aHeldPressOnATimerSwitchOpensTheTimerWithoutTogglingIt() throws Exception {
        connectedPanel();
        ImageButton tile = tile(1);
        float x = tile.getWidth() / 2f, y = tile.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idles the main looper 100 ms past the long-press timeout, so the press counts as held
        // before the release.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        tile.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.seekBar) != null);
        // The release must not toggle: slot 1 stays 0, and byte 3 of the last frame is 0x02 as in
        // the opening frame, not the 0x01 of a tap.
        assertEquals(0, board.status[1]);
        assertEquals(0x02, last()[3]);
    }

    @Test
    public void aLongPressOnATimerSwitchAsksItsStatusAndSetsTheTimer() throws Exception {
        connectedPanel();
        tile(0).performLongClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.seekBar) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(0x02, last()[3]);
        assertEquals("Timer: OFF", ((TextView) dialog.findViewById(R.id.textView14)).getText().toString());
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(30);
        // Progress 30 goes out as 61 in byte 5, which equals (30 << 1) | 1; the stub then holds
        // 61, which is odd, so tile 0 shows lighty with the iconImage3 layer.
        dialog.findViewById(R.id.setButton).performClick();
        assertEquals(0x01, last()[4]);
        assertEquals(61, last()[5]);
        until(() -> layer(0, R.id.iconImage3) != null);
        assertEquals("lighty", icon(0));
        assertEquals(61, board.status[0]);
    }

    @Test
    public void aLongPressOnTheRegulatedSwitchOpensTheRegulatorAndADragSendsTheLevel() throws Exception {
        connectedPanel();
        tile(3).performLongClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The touch points below come from the regulator's width, so the test waits until the
        // dialog has laid it out.
        until(() -> dialog.findViewById(R.id.bottom).getWidth() > 0);
        View regulator = dialog.findViewById(R.id.bottom);
        ControlPanel.LogOutTimerTask before = panel.logOutTimerTask;
        // The point lies 0.3 widths right of centre on the horizontal through it, which gives
        // level 9, sent in byte 8 as (9 << 1) | 1 = 19.
        float x = regulator.getWidth() / 2f + regulator.getWidth() * 0.3f, y = regulator.getHeight() / 2f;
        regulator.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        regulator.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(0x08, last()[4]);
        assertEquals((9 << 1) | 1, last()[8]);
        until(() -> board.status[3] == 19);
        // A release where the sweep's end gap turns to its start sends level 0, not 13.
        double gap = Math.toRadians(-105.5);
        // Screen y grows downward, so y subtracts the sine; this release must send 1, that is (0
        // << 1) | 1.
        x = (float) (regulator.getWidth() / 2f + regulator.getWidth() * 0.3f * Math.cos(gap));
        y = (float) (regulator.getHeight() / 2f - regulator.getWidth() * 0.3f * Math.sin(gap));
        regulator.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(1, last()[8]);

        // The touch restarted the running panel's 60 s countdown, which ends in the home screen.
        assertNotSame(before, panel.logOutTimerTask);
        // The head of the static executor's queue is taken as the logout task and run at once
        // instead of waiting out its delay.
        RunnableScheduledFuture<?> logout = (RunnableScheduledFuture<?>) ControlPanel.logOutExecutor.getQueue().peek();
        assertTrue(logout.getDelay(TimeUnit.SECONDS) > 55);
        logout.run();
        assertTrue(panel.isFinishing());
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void theUsageReplyLandsInTheBoardsUsageColumns() throws Exception {
        board = new SwitchBoard(A);
        // The stub's usage counters 3, 0, 300 and 7 must show up as strings in columns 42 to 45.
        System.arraycopy(new int[]{3, 0, 300, 7}, 0, board.usage, 0, 4);
        open(group("Hall", A));
        until(() -> Arrays.asList("3", "0", "300", "7").equals(usage()));
    }

    @Test
    public void aLongPressOnTheGroupIconShowsTheVersion() throws Exception {
        connectedPanel();
        // button3 is the group icon; a long press shows the board's version string in a dialog.
        panel.findViewById(R.id.button3).performLongClick();
        until(() -> "SB-2.1".equals(dialogText()));
    }

    @Test
    public void tenQuickTapsOnAllOffThenOkResetTheBoardAndReturnHome() throws Exception {
        connectedPanel();
        // The pin is set so the test can check that the reset clears it to an empty string.
        board.pin = "1234";
        // Ten taps in a row on all-off open a confirmation; OK sends a frame whose byte 3 is 0xFA
        // and then returns to the home screen.
        for (int i = 0; i < 10; i++) panel.findViewById(R.id.imageButton).performClick();
        clickOk();
        assertEquals((byte) 0xFA, last()[3]);
        until(() -> panel.isFinishing());
        assertEquals("", board.pin);
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void tenQuickTapsOnTheGroupIconOfferTheBootloaderOrTheStorePage() throws Exception {
        connectedPanel();
        // In the first round no activity is registered for the package named in the store link, so
        // OK opens its market page.
        tapGroupIcon(10);
        clickOk();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=no.nordicsemi.android.mcp", store.getDataString());

        // Registers a launcher activity for that package, so the second round finds it installed.
        ComponentName nrf = new ComponentName("no.nordicsemi.android.mcp", "no.nordicsemi.android.mcp.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(nrf);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(nrf, launcher);
        // The pause of over a second keeps the two rounds of taps apart.
        Thread.sleep(1100);
        tapGroupIcon(10);
        clickOk();
        // The second OK sends byte 3 0xB0, puts the stub into its bootloader and launches the
        // registered activity.
        assertEquals((byte) 0xB0, last()[3]);
        assertTrue(board.inBootloader);
        assertEquals(nrf, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void aStatusReplyThatRefusesThePinAsksToChangeItAndOkReturnsHome() throws Exception {
        board = new SwitchBoard(A);
        board.pin = "9999";
        int group = group("Hall", A);
        // The password is stored as the int 123 parsed from "0123", yet bytes 8 to 11 of the
        // opening frame carry the four characters '0', '1', '2', '3', with the leading zero
        // restored.
        db().updateDevPassword(A, Integer.parseInt("0123"));
        open(group);
        until(() -> "Please change password in 'MySmarty'".equals(dialogText()));
        assertArrayEquals(new byte[]{'0', '1', '2', '3'}, Arrays.copyOfRange(board.frames.get(0), 8, 12));
        clickOk();
        assertTrue(panel.isFinishing());
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void backSendsTheLeaveFrameAndReturnsHome() throws Exception {
        connectedPanel();
        panel.onBackPressed();
        // Back sends a four-byte frame, unlinks the board and opens the home screen, and it also
        // shuts down the static logout executor.
        assertArrayEquals(new byte[]{0x55, 0x5A, 0x01, (byte) 0xDC}, last());
        until(() -> !board.isConnected());
        assertTrue(next() instanceof MainActivity);
        assertTrue(ControlPanel.logOutExecutor.isShutdown());
    }

    @Test
    public void backEndsTheConnectStillPendingToABoardOutOfRange() throws Exception {
        board = new SwitchBoard(A);
        open(group("Hall", A, B));
        until(() -> panel.connectedArray[0] == 1 && !panel.busyUpdating);
        // Back is pressed while B is still out of range; B appears only afterwards and must stay
        // unlinked after three idle seconds.
        panel.onBackPressed();
        SwitchBoard second = new SwitchBoard(B);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(second.isConnected());
    }

    @Test
    public void aBoardsTimeRequestGetsTheSecondsSinceMidnight() throws Exception {
        connectedPanel();
        board.requestTime();
        Calendar now = Calendar.getInstance();
        // Seconds since midnight, for example 14:30:05 gives 50400 + 1800 + 5 = 52205; the delta
        // of 2 allows for the clock ticking between the reply and this read.
        long expected = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        until(() -> last()[3] == 0x03);
        assertEquals(expected, board.clock, 2);
    }

    @Test
    public void aDroppedLinkDrawsTheBoardsTilesDisconnectedAgain() throws Exception {
        connectedPanel();
        // Disconnects the most recent GATT opened to the board's device, as a dropped link would.
        List<BluetoothGatt> links = shadowOf(board.device).getBluetoothGatts();
        shadowOf(links.get(links.size() - 1)).notifyDisconnection(A);
        until(() -> layer(0, R.id.iconImage) != null);
        // connectedArray[0] goes from 1 to 2, and the spinner imageView becomes visible again.
        assertEquals(2, panel.connectedArray[0]);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void theStatusCountIsCappedByTheLengthByteAndByTheBytesPresent() throws Exception {
        connectedPanel();
        // Four 0x01 bytes follow byte 4, yet only slots 0 and 1 become 1; the next frame has three
        // bytes after byte 4, giving 0, 0, 1.
        receive(0x55, 0x5A, 0x05, 0x02, 0x01, 0x01, 0x01, 0x01, 0x01);
        assertEquals(Arrays.asList(1, 1, 0, 0), statuses());
        receive(0x55, 0x5A, 0x07, 0x01, 0x04, 0x00, 0x00, 0x01);
        assertEquals(Arrays.asList(0, 0, 1, 0), statuses());
    }

    @Test
    public void usageCountersAreBigEndianAndAShortReplyIsIgnored() throws Exception {
        connectedPanel();
        until(() -> usage().get(0) != null);
        // Each counter is four big-endian bytes: 0, 0, 1, 0x2C is 256 + 44 = 300, and 0, 1, 0, 0
        // is 65536.
        receive(0x55, 0x5A, 0x11, 0x05, 0, 0, 1, 0x2C, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9);
        assertEquals(Arrays.asList("300", "65536", "0", "9"), usage());
        // This reply has only four bytes after byte 3, so counter 0 keeps 300.
        receive(0x55, 0x5A, 0x05, 0x05, 0, 0, 0, 1);
        assertEquals("300", usage().get(0));
    }

    @Test
    public void theDatabaseFindsASwitchsPositionSlotAndStatus() {
        launch();
        group("Hall", A, B);
        SqlHandler sh = db();
        sh.updateSwitchState(2, 3, 0x0B);
        // With Hall holding A then B, switch instance 7 is found at switch position 3 on device
        // position 1, and it reads the 0x0B written through updateSwitchState(2, 3, ...).
        assertEquals(3, sh.getSwPosFromSwInstance(7));
        assertEquals(1, sh.getDevPosFromSwInstance(7));
        assertEquals(0x0B, sh.getSwStatusFromSwInstance(7));
        assertEquals(2, sh.getSwTypeFromSwInstance(8));
        sh.updateDevSwInstance(2, 2, 0);
        // Once its slot is cleared, instance 7 gives position 7; an instance no slot holds, such
        // as 99, gives 11 and status 0xFF.
        assertEquals(7, sh.getSwPosFromSwInstance(7));
        assertEquals(11, sh.getSwPosFromSwInstance(99));
        assertEquals(0xFF, sh.getSwStatusFromSwInstance(99));
        // After updateGroup(1, 4, "", 0), instance 7 is found at device position 5.
        sh.updateGroup(1, 4, "", 0);
        assertEquals(5, sh.getDevPosFromSwInstance(7));
    }

    /**
     * The home grid shows groups in id order, so group n is child n - 1, and that child's first
     * view is the icon button; next() yields the ControlPanel the tap started.
     */
    private void open(int group) {
        MainActivity home = launch();
        ((LinearLayout) ((GridLayout) home.findViewById(R.id.groupGrid)).getChildAt(group - 1)).getChildAt(0).performClick();
        panel = (ControlPanel) next();
    }

    /**
     * Waits for A's usage counters and connected layer, the state most tests start from.
     */
    private void connectedPanel() throws Exception {
        board = new SwitchBoard(A);
        open(group("Hall", A));
        until(() -> usage().get(0) != null && layer(0, R.id.iconImage2) != null);
    }

    private void tapGroupIcon(int times) {
        for (int i = 0; i < times; i++) panel.findViewById(R.id.button3).performClick();
    }

    /**
     * Builds a characteristic with a random UUID and hands it to onReceive with no gatt, bypassing
     * the stub board.
     */
    private void receive(int... frame) {
        byte[] value = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) value[i] = (byte) frame[i];
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        rx.setValue(value);
        panel.onReceive(null, rx);
    }

    private byte[] last() {
        return board.frames.get(board.frames.size() - 1);
    }

    /**
     * Each grid cell is a LinearLayout whose first child is the tile button.
     */
    private ImageButton tile(int i) {
        return (ImageButton) ((LinearLayout) ((GridLayout) panel.findViewById(R.id.grid)).getChildAt(i)).getChildAt(0);
    }

    private List<String> icons() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 8; i++) out.add(icon(i));
        return out;
    }

    /**
     * A tile's drawn icon is read from its content description.
     */
    private String icon(int i) {
        return tile(i).getContentDescription().toString();
    }

    /**
     * Returns null when the tile's LayerDrawable background has no layer with that id.
     */
    private Object layer(int i, int id) {
        return ((LayerDrawable) tile(i).getBackground()).findDrawableByLayerId(id);
    }

    /**
     * Reads columns 16 to 19 of device row 1, which the tests compare with board A's statuses.
     */
    private static List<Integer> statuses() {
        Cursor c = db().getDeviceInfo(1);
        c.moveToFirst();
        List<Integer> out = Arrays.asList(c.getInt(16), c.getInt(17), c.getInt(18), c.getInt(19));
        c.close();
        return out;
    }

    /**
     * Reads columns 42 to 45 of the same row as strings; connectedPanel waits until the first of
     * them is no longer null.
     */
    private static List<String> usage() {
        Cursor c = db().getDeviceInfo(1);
        c.moveToFirst();
        List<String> out = Arrays.asList(c.getString(42), c.getString(43), c.getString(44), c.getString(45));
        c.close();
        return out;
    }
}
