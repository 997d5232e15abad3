/*
 * Each test gets the StubServer routed before it runs, launches the launcher activity, then drives
 * it through the helpers below, which type searches, find a tab's list and read row text. HTTP
 * answers come back off the main thread, so waitUntil alternates between idling the main looper
 * and checking a condition.
 */
package com.free.mp3.downloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * Starts the app as its launcher does, against the stand-in server in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected MainActivity activity;
    protected ActivityController<? extends Activity> controller;

    @Before
    public void routeToStubServer() throws Exception {
        // Runs before each test, so the server is routed before any activity starts a request.
        server = StubServer.get();
        server.route();
    }

    /**
     * Launches the manifest's launcher activity, with the storage permission granted or not.
     */
    protected MainActivity launch(boolean grantStorage) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (grantStorage) {
            // Without the grant the app starts without storage permission, letting a test cover
            // that path.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launcher intent rather than a fixed name, and it must be a
        // MainActivity for the cast below.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(main, launcher).setup();
        activity = (MainActivity) controller.get();
        idle();
        return activity;
    }

    /**
     * Runs the main looper until the condition holds; HTTP answers arrive from another thread.
     */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Fails after 10 seconds. The 5 ms sleep lets worker threads run between checks.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types the keyword into the search box and sends the keyboard's search action.
     */
    protected void search(String keyword) {
        EditText etSearch = activity.findViewById(R.id.et_search);
        etSearch.setText(keyword);
        etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * The result list of the tab at that position.
     */
    protected ListView tabList(int position) {
        // Takes the fragment from the pager adapter and finds its list in the fragment's view, so
        // that tab's view must already exist.
        return tabs().getItem(position).getView().findViewById(R.id.listview);
    }

    protected SectionsPagerAdapter tabs() {
        return (SectionsPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter();
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
