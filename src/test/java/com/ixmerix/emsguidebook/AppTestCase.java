/*
 * Shared base for the app's Robolectric tests. Before each test it starts the protocol server and
 * fetches the application and its default preferences. Its helpers set up activities, read the
 * intent an activity started, tap list rows, read and click dialogs, and wait for AsyncTask work.
 * installAgency copies a sample agency into the files folder and writes the agency records and
 * preferences the tests expect after a download.
 */
package com.ixmerix.emsguidebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import protocolserver.ProtocolServer;

/**
 * Runs the app under Robolectric with the protocol server stand-in serving its sample data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * A relative path, so it resolves against the working directory the tests run from.
     */
    static final String SAMPLE_AGENCIES = "stubs/server/data/Protocols20/Agencies/";

    Application app;
    SharedPreferences prefs;

    @Before
    public void startServer() throws IOException {
        ProtocolServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Puts a sample agency in place as a finished download leaves it, and makes it active. */
    void installAgency(String name, String dir) throws IOException {
        Path source = new File(SAMPLE_AGENCIES + dir).toPath();
        Path target = new File(app.getFilesDir(), dir).toPath();
        try (Stream<Path> walk = Files.walk(source)) {
            // Files.walk yields the source folder first and each folder before its contents, so
            // every target directory exists before files are copied into it. Files.copy throws if
            // a target path already exists.
            for (Path path : (Iterable<Path>) walk::iterator) {
                Files.copy(path, target.resolve(source.relativize(path).toString()));
            }
        }
        HashMap<String, String> agencies = new Helper().getAvailableAgencies(app);
        agencies.put(name, dir);
        new Helper().saveAvailableAgencies(app, agencies);
        // commit writes synchronously, so activities started right after this see the new active
        // agency and its update time.
        prefs.edit().putString("ActiveAgency", name).putLong(name + "LastUpdateMillis", System.currentTimeMillis()).commit();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The intent the activity started last, checked to open the given screen. */
    static Intent started(Activity activity, Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Each getNextStartedActivity call consumes the intent it returns, so a second call sees a
        // different intent or null.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return intent;
    }

    /** Lets every queued AsyncTask run its background part, then runs what they post. */
    static void finishTasks() throws InterruptedException {
        // Each round queues a marker on the serial executor and waits up to 20 seconds for it to
        // run, so every task queued before it has finished. It then idles the looper to run their
        // posted results. Three rounds let a chain of up to three tasks finish, where each is
        // started from the previous one's result.
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // The boolean from await is not checked, so a timeout just falls through to idling.
            done.await(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of taking one from the list, so rows
        // that were never laid out can still be tapped.
        return list.getAdapter().getView(position, null, list);
    }

    static void tap(ListView list, int position) {
        // The position is passed as the item id as well.
        list.performItemClick(row(list, position), position, position);
    }

    static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(text + " is not listed");
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void click(Dialog dialog, int which) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
