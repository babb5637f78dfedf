/*
 * Tests for pairing a board from ScanList, reached through openScanList from home, the groups
 * list, the first group and its add-board button. Each test sets up SwitchBoards and checks the
 * frames they receive, the dialogs and the rows that SqlHandler stores. They cover automatic
 * pairing, a board already in the group, leaving during sync, the manual list after the progress
 * dialog is cancelled, and the checks on a parameter frame fed straight to onReceive.
 */
package com.evlalix.remoteswitch.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.database.Cursor;
import android.widget.ListView;

import com.evlalix.remoteswitch.stubs.SwitchBoard;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PairingTest extends AppTest {

    static final String ADDRESS = "C4:4F:33:00:00:01";

    @Test
    public void automaticPairingStoresTheBoardInTheGroupAndReturnsToTheGroup() throws Exception {
        int group = group("Hall");
        SwitchBoard board = new SwitchBoard(ADDRESS);
        final ScanList scan = openScanList();
        until(() -> scan.isFinishing());
        assertTrue(next() instanceof AddEditGroup);
        // The first frame asks for parameters (command 0x04). The board answers with its switch
        // count, then a type and a wattage for each switch.
        assertArrayEquals(new byte[]{0x55, 0x5A, 0x01, 0x04}, board.frames.get(0));
        // Command 0xDC ends the link; the board disconnects when it receives it.
        assertArrayEquals(new byte[]{0x55, 0x5A, 0x01, (byte) 0xDC}, board.frames.get(1));

        SqlHandler sh = db();
        Cursor info = sh.getDeviceInfoMac(ADDRESS);
        assertTrue(info.moveToFirst());
        // Column 3 holds the switch count, 4. Columns 4 to 7 hold the types 1,1,1,2 and columns 10
        // to 13 the wattages 60,40,100,75, as the board sent them.
        assertEquals(4, info.getInt(3));
        assertEquals(Arrays.asList(1, 1, 1, 2, 60, 40, 100, 75),
                Arrays.asList(info.getInt(4), info.getInt(5), info.getInt(6), info.getInt(7), info.getInt(10), info.getInt(11), info.getInt(12), info.getInt(13)));
        Cursor g = sh.getGroup(group);
        g.moveToFirst();
        // Column 3 of the group row links to the device instance that pairing created.
        int instance = g.getInt(3);
        assertEquals(ADDRESS, sh.getDevMacIdFromDevInstance(instance));
        Cursor d = sh.getDeviceInstance(instance);
        d.moveToFirst();
        // Column 1 of the device instance points to the device info row. Columns 3 to 6 hold the
        // four switch ids.
        assertEquals(info.getInt(0), d.getInt(1));
        for (int i = 0; i < 4; i++) {
            Cursor s = sh.getSwitch(d.getInt(i + 3));
            assertTrue(s.moveToFirst());
            // Type 1 switches are named "lightb" and the type 2 switch "fanb".
            assertEquals(i < 3 ? "lightb" : "fanb", s.getString(2));
        }
    }

    @Test
    public void aBoardAlreadyInTheGroupIsNotPairedAgainAndTheSearchGoesOn() throws Exception {
        group("Hall", ADDRESS);
        SwitchBoard board = new SwitchBoard(ADDRESS);
        final ScanList scan = openScanList();
        until(() -> "Device already exist !!".equals(dialogText()));
        // The known board gets no frames at all, and no second instance is added.
        assertTrue(board.frames.isEmpty());
        assertEquals(1, count(db().getAllDeviceInstances()));
        // Five seconds of looper time pass before a second board appears. The scan must still be
        // running to find and pair it.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        new SwitchBoard("C4:4F:33:00:00:02");
        until(() -> scan.isFinishing());
        assertEquals(2, count(db().getAllDeviceInstances()));
    }

    @Test
    public void backWhileTheBoardSyncsEndsTheLinkAndAddsNothing() throws Exception {
        group("Hall");
        final SwitchBoard board = new SwitchBoard(ADDRESS);
        final ScanList scan = openScanList();
        // The message must match exactly, including its three trailing spaces.
        until(() -> "Syncing Please Wait...   ".equals(shadowOf(scan.progressDialog).getMessage().toString()));
        scan.onBackPressed();
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // Every link the app opened to the board must be closed, even though the board itself
        // never disconnected.
        for (BluetoothGatt link : shadowOf(board.device).getBluetoothGatts()) assertTrue(shadowOf(link).isClosed());
        assertTrue(board.frames.isEmpty());
        assertEquals(0, count(db().getAllDeviceInstances()));
    }

    @Test
    public void manualPairingListsTheBoardsFoundAndPairsTheOneTapped() throws Exception {
        group("Hall");
        new SwitchBoard(ADDRESS);
        SwitchBoard other = new SwitchBoard("C4:4F:33:00:00:02");
        // The second board advertises with a weaker signal than the default of -40.
        other.rssi = -80;
        final ScanList scan = openScanList();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).cancel();
        final ListView list = scan.findViewById(R.id.scanDeviceList);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Each row shows the advertised name and then the address.
        assertEquals(Arrays.asList("Smarty", ADDRESS, "Smarty", "C4:4F:33:00:00:02"), texts(list));
        list.performItemClick(null, 0, 0);
        until(() -> scan.isFinishing());
        assertTrue(db().getDeviceInfoMac(ADDRESS).moveToFirst());
        // Only the tapped board is contacted; the other one receives no frame.
        assertEquals(0, other.frames.size());
    }

    @Test
    public void aManualScanThatFindsNoBoardSaysSo() throws Exception {
        group("Hall");
        // No SwitchBoard exists in this test, so nothing advertises.
        ScanList scan = openScanList();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).cancel();
        until(() -> "No Smarty device found nearby !!".equals(dialogText()));
    }

    @Test
    public void aParameterFrameIsTakenOnlyWhenItsCountFitsAndItHoldsAllPairs() {
        group("Hall");
        ScanList scan = openScanList();
        // The scan timer is stopped and macid set by hand, so only the frames below reach the
        // parsing code.
        scan.stopDeviceScanTimerTask();
        scan.macid = ADDRESS;
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        // The length byte 5 and count 2 need two type/watt pairs, but the second wattage is
        // missing, so the frame is refused.
        rx.setValue(new byte[]{0x55, 0x5A, 0x05, 0x04, 0x02, 0x01, 0x3C, 0x02});
        scan.onReceive(null, rx);
        // A count of 11 pairs does not fit in the bytes present.
        rx.setValue(new byte[]{0x55, 0x5A, 0x05, 0x04, 0x0B, 0x01, 0x3C, 0x02, 0x4B});
        scan.onReceive(null, rx);
        // Command 0x02 is not the parameter command 0x04, so no row is stored from it either.
        rx.setValue(new byte[]{0x55, 0x5A, 0x05, 0x02, 0x02, 0x01, 0x3C, 0x02, 0x4B});
        scan.onReceive(null, rx);
        assertEquals(0, count(db().getAllDeviceInfo()));

        // Valid: count 2, then pairs (1, 0x3C = 60) and (2, 0x4B = 75), stored in columns 3, 4, 5,
        // 10 and 11.
        rx.setValue(new byte[]{0x55, 0x5A, 0x05, 0x04, 0x02, 0x01, 0x3C, 0x02, 0x4B});
        scan.onReceive(null, rx);
        Cursor info = db().getDeviceInfoMac(ADDRESS);
        assertTrue(info.moveToFirst());
        assertEquals(Arrays.asList(2, 1, 2, 60, 75), Arrays.asList(info.getInt(3), info.getInt(4), info.getInt(5), info.getInt(10), info.getInt(11)));
    }

    private ScanList openScanList() {
        launch().findViewById(R.id.groupsButton).performClick();
        ListView groups = next().findViewById(R.id.groupList);
        groups.performItemClick(null, 0, 0);
        // Item 0 of the dialog that opens for the group leads to the group screen, which has the
        // add-board button.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        next().findViewById(R.id.addBoard).performClick();
        return (ScanList) next();
    }
}
