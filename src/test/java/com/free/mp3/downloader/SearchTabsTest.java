/*
 * Covers how a search's tabs load rows over time. Scrolling to the last row fetches the next page,
 * and pulling down reruns the query and keeps only its first page. The en-IN shared engine follows
 * page tokens until the server gives none, and a failed first page empties the list. Every test
 * starts from a search for "love" and waits until every tab shows rows.
 */
package com.free.mp3.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import okhttp3.OkHttpClient;
import stub.StubServer;

public class SearchTabsTest extends AppTest {

    /**
     * Selecting the last row stands for reaching the end. The helper returns only once the count
     * has grown, so it suits only cases where a further page has rows.
     */
    private void scrollToEnd(ListView list) throws InterruptedException {
        int count = list.getCount();
        list.setSelection(count - 1);
        waitUntil(() -> list.getCount() > count);
    }

    /**
     * Pulls the tab's list down, as the swipe gesture does once it passes its trigger.
     */
    private SwipeRefreshLayout pull(int tab) throws Exception {
        SwipeRefreshLayout swipe = tabs().getItem(tab).getView().findViewById(R.id.swipe);
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener. The field
        // is read by reflection and the listener called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    private void searchLove() throws Exception {
        launch(true);
        search("love");
        for (int tab = 0; tab < tabs().getCount(); tab++) {
            ListView list = tabList(tab);
            waitUntil(() -> list.getCount() > 0);
        }
    }

    @Test
    public void pullingDownRunsTheLastQueryAgainAndReplacesTheRows() throws Exception {
        searchLove();
        scrollToEnd(tabList(0));
        // The count of 120 is the first page of 100 plus the 20 matches left for the second page.
        assertEquals(120, tabList(0).getCount());
        // a list is pulled down from its top
        tabList(0).setSelection(0);
        // The selection change is let settle before the pull, so the pull starts from the top.
        idle();
        SwipeRefreshLayout swipe = pull(0);
        waitUntil(() -> !swipe.isRefreshing());
        // The count is back to 100, so the refresh replaced the 120 rows with the first page
        // instead of appending to them.
        assertEquals(100, tabList(0).getCount());
    }

    @Test
    public void scrollingToTheEndAppendsEachTabsNextPage() throws Exception {
        searchLove();
        List<StubServer.Track> love = server.matches("love");
        // Kuwo asks page 1 first, then counts from 0 (its second page is pn=1); VK and Kugou
        // count from 1
        int[] firstPage = {100, 30, 30};
        // These are the totals after one scroll: 100+20 for tab 0, and 30+30 for tabs 1 and 2.
        int[] total = {120, 60, 60};
        for (int tab = 0; tab < 3; tab++) {
            ListView list = tabList(tab);
            scrollToEnd(list);
            assertEquals(total[tab], list.getCount());
            // Row firstPage[tab] is the first row of page two, so it must be match number
            // firstPage[tab]; for example, tab 0 gives love.get(100). A wrong page number would
            // repeat rows or skip them.
            assertEquals(love.get(firstPage[tab]).title, ((Music) list.getItemAtPosition(firstPage[tab])).getSongname());
        }
    }

    @Test
    @Config(qualifiers = "en-rIN")
    public void theSharedEnginePagesByTokenUntilTheServerHasNoNextPage() throws Exception {
        searchLove();
        ListView list = tabList(0);
        // The count of 20 is StubServer's SHARED_PAGE. Reaching 120 takes five more pages with
        // tokens "1" to "5". After token 5, (5+1)*20 = 120 is not below 120, so nextPageToken is
        // null.
        assertEquals(20, list.getCount());
        while (list.getCount() < 120) {
            scrollToEnd(list);
        }
        // past the last page the list asks again, and nothing more comes
        list.setSelection(0);
        idle();
        list.setSelection(119);
        // Fifty rounds of 10 ms give about half a second for any further request to come back
        // before the count is checked.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(120, list.getCount());
    }

    @Test
    public void aFailedFirstPageClearsTheRows() throws Exception {
        searchLove();
        // From here on every request throws, so pulling tab 1 makes its fresh first page fail.
        OkHttpUtils.initClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build());
        SwipeRefreshLayout swipe = pull(1);
        waitUntil(() -> !swipe.isRefreshing());
        // The failed reload leaves tab 1 with no rows and its spinner stopped.
        assertEquals(0, tabList(1).getCount());
        assertFalse(swipe.isRefreshing());
    }
}
