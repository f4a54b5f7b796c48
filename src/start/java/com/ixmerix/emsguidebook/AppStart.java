/*
 * Launches the main activity under Robolectric after starting the protocol server. It then follows
 * each activity the current screen starts, building, setting up and idling each new one in turn,
 * until no more starts are pending. Last, it prints the latest toast if there is one, the final
 * screen's class name and title, and every row of the first list view found in that screen's
 * content.
 */
package com.ixmerix.emsguidebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import protocolserver.ProtocolServer;

/**
 * Starts the app as Android does, by its launcher activity, with Robolectric as its host and the
 * protocol server stand-in serving its sample data, then prints what the app shows.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ProtocolServer.start();
        Activity top = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Each pass asks only the newest screen for its next start, so the loop ends once that
        // screen has started nothing more.
        for (Intent next = shadowOf(top).getNextStartedActivity(); next != null; next = shadowOf(top).getNextStartedActivity()) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            top = Robolectric.buildActivity(type, next).setup().get();
            // Running the main looper's queue lets work the new screen posted finish before its
            // started activities are read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("Screen: " + top.getClass().getSimpleName() + ", titled \"" + top.getTitle() + "\"");
        ListView list = findList(top.findViewById(android.R.id.content));
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            System.out.println("  row: " + list.getAdapter().getItem(i));
        }
    }

    /**
     * Depth-first search in child order that returns the first ListView found, or null when the
     * tree holds none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
