/*
 * Drives MainActivity under Robolectric against StubServer. It covers the start screen and its
 * storage permission request, the keyword strip filled from the chart page, and search across the
 * tabs. It also covers the single-tab layout under an en-IN locale, the clear button, and the info
 * and no-ads dialogs. Each test calls launch() first, then reads views, menus, dialogs and started
 * intents. waitUntil guards every check that depends on an HTTP reply.
 */
package com.free.mp3.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.TimeZone;

import stub.StubServer;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheSearchScreenAndClosesWhenStorageIsRefused() throws Exception {
        launch(false);
        // Before any search, all five search-screen views are visible and the tabs are GONE.
        for (int id : new int[]{R.id.et_search, R.id.iv_clear, R.id.iv_noads, R.id.flow, R.id.fab}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        // A PopupMenu with no anchor only supplies an empty Menu to inflate into. A return of true
        // from onCreateOptionsMenu means the menu is to be shown.
        Menu menu = new PopupMenu(activity, null).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("No ads", menu.findItem(R.id.action_no_ads).getTitle().toString());
        // This is the request the activity made on start. The test answers it by hand, first
        // granting it and then denying it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // A grant leaves the activity running, while a denial of the same request finishes it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chartKeywordsFillTheStripAndATapSearchesWithIt() throws Exception {
        launch(true);
        FlowLayout flow = activity.findViewById(R.id.flow);
        waitUntil(() -> flow.getChildCount() > 0);
        // The strip holds 20 labels, which are the first 20 chart titles in chart order, even
        // though StubServer's chart page lists up to 100.
        assertEquals(20, flow.getChildCount());
        for (int i = 0; i < 20; i++) {
            assertEquals(server.catalogue.get(i).title, ((TextView) flow.getChildAt(i)).getText().toString());
        }
        // the labels wrap: the strip is taller than one label
        assertTrue(flow.getHeight() > 2 * flow.getChildAt(0).getHeight());

        // Tapping a label copies its text into the search box, swaps the strip for the tabs and
        // searches. Tab 0's first row matching the label shows the label's text was the keyword.
        TextView label = (TextView) flow.getChildAt(3);
        label.performClick();
        assertEquals(label.getText().toString(), ((EditText) activity.findViewById(R.id.et_search)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.GONE, flow.getVisibility());
        waitUntil(() -> tabList(0).getCount() > 0);
        assertEquals(label.getText().toString(), ((Music) tabList(0).getItemAtPosition(0)).getSongname());
    }

    @Test
    public void anEmptyChartHidesTheStrip() throws Exception {
        // Every request here gets a 200 reply with an empty HTML page in place of the chart. The
        // chart therefore yields no titles and the strip ends up GONE.
        OkHttpUtils.initClient(new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.get("text/html"), "<html></html>")).build()).build());
        launch(true);
        waitUntil(() -> activity.findViewById(R.id.flow).getVisibility() == View.GONE);
    }

    @Test
    public void searchListsEveryTabsResultsAndAnEmptyBoxSearchesNothing() throws Exception {
        // a zone half an hour off must not shift the times
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Asia/Kolkata is UTC+5:30, so a duration formatted through the default zone would come
        // out 30 minutes off.
        launch(true);
        // An empty keyword starts no search, so tab 0's swipe layout is not left refreshing.
        search("");
        assertFalse(((SwipeRefreshLayout) tabs().getItem(0).getView().findViewById(R.id.swipe)).isRefreshing());

        search("love");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.flow).getVisibility());
        // These are love's matches in catalogue order. Each tab's row 1 equals love.get(1), so
        // each engine's first page starts at the first match.
        List<StubServer.Track> love = server.matches("love");
        // These are the first-page row counts the app asks for per tab. StubServer returns at most
        // that many matches per page.
        int[] pageSizes = {100, 30, 30};
        for (int tab = 0; tab < 3; tab++) {
            final int t = tab;
            waitUntil(() -> tabList(t).getCount() > 0);
            assertEquals(pageSizes[tab], tabList(tab).getCount());
            View row = tabList(tab).getAdapter().getView(1, null, tabList(tab));
            StubServer.Track track = love.get(1);
            assertEquals(track.title, text(row, R.id.tv_songname));
            assertEquals(track.artist, text(row, R.id.tv_artist));
            // Duration shows as minutes:seconds with two digits each. For example, 245 seconds
            // gives 245/60 = 4 and 245%60 = 5, which is "04:05".
            assertEquals(String.format("%02d:%02d", track.seconds / 60, track.seconds % 60), text(row, R.id.tv_time));
        }
    }

    @Test
    @Config(qualifiers = "en-rIN")
    public void anIndianDeviceSearchesTheSharedEngineWithoutTabs() throws Exception {
        launch(true);
        // With an en-IN locale the tab bar is GONE and the pager holds a single page.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_tab).getVisibility());
        assertEquals(1, tabs().getCount());
        search("love");
        waitUntil(() -> tabList(0).getCount() > 0);
        // Row 0 is the first catalogue match, the first of StubServer's 20-row shared query pages.
        assertEquals(server.matches("love").get(0).title, text(tabList(0).getAdapter().getView(0, null, tabList(0)), R.id.tv_songname));
    }

    @Test
    public void clearEmptiesTheSearchBox() throws Exception {
        launch(true);
        EditText etSearch = activity.findViewById(R.id.et_search);
        etSearch.setText("love");
        activity.findViewById(R.id.iv_clear).performClick();
        assertEquals("", etSearch.getText().toString());
    }

    @Test
    public void infoShowsHelpAndNoAdsOpensTheVipStorePage() throws Exception {
        launch(true);
        // The info icon opens a dialog. It is dismissed so that only the no-ads dialog shows after
        // the menu click.
        activity.findViewById(R.id.iv_noads).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_no_ads));
        AlertDialog noAds = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(noAds.isShowing());
        noAds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.free.mp3.downloader.vip", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
