/*
 * search stores the keyword and getList fetches page 1 over the list, while AutoLoadListView's
 * onLoad drives getLoad to append later pages. A row tap runs getMp3Url, which fetches that
 * track's link before opening the download dialog. Every request turns the body into Music objects
 * in parseNetworkResponse, then updates the spinner, adapter, load flag or progress dialog in
 * onResponse or onError.
 */
package com.free.mp3.downloader.fragments;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.free.mp3.downloader.AutoLoadListView;
import com.free.mp3.downloader.Music;
import com.free.mp3.downloader.PageViewModel;
import com.free.mp3.downloader.R;
import com.free.mp3.downloader.Utils;
import com.free.mp3.downloader.adapter.KGAdapter;
import com.free.mp3.downloader.dialog.DownloadDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kugou search tab (MP3 at 128 kbps). Rows are keyed by the track's hash, which also looks up its
 * link.
 */
public class SearchKGFragment extends Fragment {

    private PageViewModel pageViewModel;
    private AutoLoadListView listView;
    private SwipeRefreshLayout swipe;
    private KGAdapter adapter;
    /**
     * Becomes true in onActivityCreated, after onCreateView has set swipe, listView and adapter,
     * so search never touches them while they are null.
     */
    private boolean isLoaded = false;
    /**
     * Last keyword passed to search; refresh and paging both send it again.
     */
    private String q;

    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * For q = "a b" and page 2 this gives keyword=a%20b&page=2&pagesize=30, so each page holds up
     * to 30 rows.
     */
    private String searchUrl(String q, int page) {
        return "http://mobilecdn.kugou.com/api/v3/search/song?format=json&keyword=" + Uri.encode(q) + "&page=" + page + "&pagesize=30";
    }

    /**
     * Reads data.info; a missing field throws and ends in onError.
     */
    private static List<Music> parse(Response response) throws Exception {
        // The body string is read once here, and each entry in info becomes one Music in the same
        // order.
        JSONArray jsonArray = new JSONObject(response.body().string()).getJSONObject("data").getJSONArray("info");
        List<Music> musics = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            Music music = new Music();
            music.setSongid(object.getString("hash"));
            music.setSongname(object.getString("songname"));
            music.setArtistname(object.getString("singername"));
            music.setDuration(object.getInt("duration"));
            // duration is in seconds and formatTime takes milliseconds: 245 becomes 245000, shown
            // as "04:05".
            music.setTime(Utils.formatTime("mm:ss", music.getDuration() * 1000));
            musics.add(music);
        }
        return musics;
    }

    /**
     * Replaces the list with page 1.
     */
    private void getList(String q) {
        // The spinner is shown for a typed search as well as a pull, and both callbacks turn it
        // off.
        swipe.setRefreshing(true);
        OkHttpUtils.get()
                .url(searchUrl(q, 1))
                .addHeader("user-agent", WebSettings.getDefaultUserAgent(getActivity()))
                .build()
                .execute(new Callback<List<Music>>() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        swipe.setRefreshing(false);
                        // A failed first page empties the list, so rows from an earlier keyword
                        // are not left under the new one.
                        adapter.clear();
                    }

                    @Override
                    public void onResponse(List<Music> response, int id) {
                        swipe.setRefreshing(false);
                        // The list is cleared before adding because page 1 replaces the current
                        // rows rather than extending them.
                        adapter.clear();
                        adapter.addPage(response);
                        // Scrolls back to the top so the first new row is in view after a
                        // scrolled-down earlier search.
                        listView.smoothScrollToPosition(0);
                    }

                    @Override
                    public List<Music> parseNetworkResponse(Response response, int id) throws Exception {
                        return parse(response);
                    }
                });
    }

    /**
     * Appends the page that adapter.getPageNo() names (the next one, counted from 1).
     */
    private void getLoad() {
        // Uses the keyword of the last search, with the page number read from the adapter when the
        // request is built.
        OkHttpUtils.get()
                .url(searchUrl(q, adapter.getPageNo()))
                .addHeader("user-agent", WebSettings.getDefaultUserAgent(getActivity()))
                .build()
                .execute(new Callback<List<Music>>() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        // Clearing the load flag on failure lets the next scroll to the bottom try
                        // again; without it the list would stop asking for pages.
                        listView.onLoadComplete();
                    }

                    @Override
                    public void onResponse(List<Music> response, int id) {
                        listView.onLoadComplete();
                        // An empty page leaves the rows as they are. loading was already reset
                        // above, so a later scroll can still ask again.
                        if (response.size() > 0) {
                            adapter.addPage(response);
                        }
                    }

                    @Override
                    public List<Music> parseNetworkResponse(Response response, int id) throws Exception {
                        return parse(response);
                    }
                });
    }

    /**
     * Looks up the track's link by its hash and opens DownloadDialog when one comes back.
     */
    private void getMp3Url(final Music music) {
        // A modal progress dialog covers the lookup, and both callbacks dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Загрузка...");
        progressDialog.show();

        OkHttpUtils.get()
                .url("http://m.kugou.com/app/i/getSongInfo.php?cmd=playInfo&hash=" + music.getSongid())
                .addHeader("user-agent", WebSettings.getDefaultUserAgent(getActivity()))
                .build()
                .execute(new Callback<Music>() {
                    @Override
                    public Music parseNetworkResponse(Response response, int id) throws Exception {
                        // A body without url throws and goes to onError. The value is written onto
                        // the tapped row's own Music object.
                        String url = new JSONObject(response.body().string()).getString("url");
                        // An empty url leaves mp3url unchanged, so a row that never had a link
                        // opens no dialog in onResponse.
                        if (!TextUtils.isEmpty(url)) {
                            music.setMp3url(url);
                        }
                        return music;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResponse(Music response, int id) {
                        progressDialog.dismiss();
                        // isAdded is false once the fragment has left its activity during the
                        // request, for example after the activity was destroyed, and then no
                        // dialog is shown.
                        if (isAdded() && !TextUtils.isEmpty(music.getMp3url())) {
                            DownloadDialog.newInstance(music).show(getFragmentManager(), "download");
                        }
                    }
                });
    }

    /**
     * The index travels in the arguments bundle and is read back in onCreate.
     */
    public static SearchKGFragment newInstance(int index) {
        SearchKGFragment fragment = new SearchKGFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    public SearchKGFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isLoaded = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        // Falls back to 1 when the fragment was built without arguments.
        int index = 1;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        pageViewModel.setIndex(index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main, container, false);
        swipe = root.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh reruns the last keyword from page 1.
                getList(q);
            }
        });
        listView = root.findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getMp3Url(adapter.getItem(position));
            }
        });
        listView.setOnLoadListener(new AutoLoadListView.OnLoadListener() {
            @Override
            public void onLoad() {
                // Runs once per end-of-list hit. AutoLoadListView holds further calls until
                // getLoad's callback calls onLoadComplete.
                getLoad();
            }
        });
        adapter = new KGAdapter(getActivity());
        listView.setAdapter(adapter);
        // The observer ignores the text; observing it keeps the mapped LiveData active for this
        // fragment's lifecycle.
        pageViewModel.getText().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
            }
        });
        return root;
    }

    /**
     * Ignored until onActivityCreated has run.
     */
    public void search(final String q) {
        if (isLoaded) {
            this.q = q;
            getList(q);
        }
    }
}
