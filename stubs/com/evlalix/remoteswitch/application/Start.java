package com.evlalix.remoteswitch.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlalix.remoteswitch.stubs.AccountService;
import com.evlalix.remoteswitch.stubs.SwitchBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays the phone's part for the app under Robolectric, its host here. It enables the
 * Bluetooth adapter, puts a stand-in switch board in range and the stand-in account service on
 * loopback, keeps the app's database in target/phone between starts, opens Splash_screen as the
 * launcher would, lets its delay run, and prints what the screen that it opens shows.
 * Not part of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new SwitchBoard("C4:4F:33:00:00:01");
        AccountService service = AccountService.start(0);
        MySmarty.serviceUrl = service.url();

        File stored = new File("target/phone/DATA_DATABASE_INFO");
        File database = RuntimeEnvironment.getApplication().getDatabasePath("DATA_DATABASE_INFO");
        if (stored.exists()) {
            database.getParentFile().mkdirs();
            Files.copy(stored.toPath(), database.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        Activity splash = Robolectric.buildActivity(Splash_screen.class, launcherIntent()).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.findViewById(android.R.id.content), "");

        stored.getParentFile().mkdirs();
        Files.copy(database.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        service.stop();
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String line = indent + view.getClass().getSimpleName();
        if (view.getBackground() instanceof ColorDrawable) {
            line += String.format(" background #%06X", 0xFFFFFF & ((ColorDrawable) view.getBackground()).getColor());
        }
        if (view instanceof TextView) {
            line += String.format(" \"%s\" text #%06X", ((TextView) view).getText(), 0xFFFFFF & ((TextView) view).getCurrentTextColor());
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
