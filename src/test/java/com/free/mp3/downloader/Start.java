package com.free.mp3.downloader;

import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;

/**
 * The README's start: launches the app against the stand-in server and prints what the screen
 * shows, the keyword strip's labels and, given -Dkeyword=..., each tab's rows for that search.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        launch(true);
        FlowLayout flow = activity.findViewById(R.id.flow);
        // The strip fills asynchronously; printing before this would show no labels.
        waitUntil(() -> flow.getChildCount() > 0);
        System.out.println("Keyword strip:");
        for (int i = 0; i < flow.getChildCount(); i++) {
            System.out.println("  " + ((TextView) flow.getChildAt(i)).getText());
        }
        String keyword = System.getProperty("keyword", "");
        if (keyword.isEmpty()) {
            return;
        }
        search(keyword);
        SectionsPagerAdapter tabs = tabs();
        for (int t = 0; t < tabs.getCount(); t++) {
            SwipeRefreshLayout swipe = tabs.getItem(t).getView().findViewById(R.id.swipe);
            // Waiting on the spinner, not on a row count, lets a search with no results finish
            // too.
            waitUntil(() -> !swipe.isRefreshing());
            ListAdapter rows = tabList(t).getAdapter();
            System.out.println(tabs.getPageTitle(t) + ": " + rows.getCount() + " rows");
            for (int i = 0; i < rows.getCount(); i++) {
                Music m = (Music) rows.getItem(i);
                System.out.println("  " + m.getSongname() + " | " + m.getArtistname() + " | " + m.getTime());
            }
        }
    }
}
