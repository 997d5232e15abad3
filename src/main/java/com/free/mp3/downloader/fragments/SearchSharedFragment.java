/*
 * Searches a remote file-sharing index through a query service and pages through its results with
 * a server-issued token. search() stores the query, and getList() resets the token and replaces
 * the list with the first page. load(), driven by the list's scroll-to-end callback, appends
 * further pages until the token becomes null. Both request paths parse the same reply shape, and
 * the parse step, not the UI callback, advances pageToken. Tapping a row resolves a link with
 * getMp3Url() and opens a DownloadDialog when a link was found.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.free.mp3.downloader.AutoLoadListView;
import com.free.mp3.downloader.Music;
import com.free.mp3.downloader.PageViewModel;
import com.free.mp3.downloader.R;
import com.free.mp3.downloader.adapter.SharedAdapter;
import com.free.mp3.downloader.dialog.DownloadDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchSharedFragment extends Fragment {

    private PageViewModel pageViewModel;
    private AutoLoadListView listView;
    private SwipeRefreshLayout swipe;
    private SharedAdapter adapter;
    /**
     * Becomes true in onActivityCreated, after onCreateView has created swipe and adapter.
     * search() ignores calls while it is false.
     */
    private boolean isLoaded = false;
    /**
     * Query reused by pull-to-refresh and by every load() page, so all pages belong to the last
     * accepted search.
     */
    private String q;
    /**
     * Cursor for the next page. "" asks for the first page, a non-empty string asks for that page,
     * and null means load() should stop requesting.
     */
    private String pageToken = "";


    private static final String ARG_SECTION_NUMBER = "section_number";

    private void getList(String q) {


        swipe.setRefreshing(true);
        // The token must be cleared before the URL is built so a refresh starts from the first
        // page instead of continuing an earlier query's cursor.
        pageToken = "";
        OkHttpUtils.get()

                .url("https://backend.amoyshare.com:8081/web/free-mp3-finder/query?q=" + Uri.encode(q) + "&type=4shared&pageToken=" + pageToken)
                .build()
                .execute(new Callback<List<Music>>() {


                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        swipe.setRefreshing(false);
                        // Clearing on failure leaves an empty list rather than rows from a
                        // previous query.
                        adapter.clear();
                    }

                    @Override
                    public void onResponse(List<Music> response, int id) {
                        swipe.setRefreshing(false);
                        adapter.clear();
                        adapter.addPage(response);
                        // The first page replaces everything, so the list is scrolled back to the
                        // top.
                        listView.smoothScrollToPosition(0);

                    }

                    @Override
                    public List<Music> parseNetworkResponse(Response response, int id) throws Exception {
                        String json = response.body().string();


                        JSONObject jsonObject = new JSONObject(json);

                        List<Music> musics = new ArrayList<>();
                        // Each level is checked with has(), so a reply without "data" or "items"
                        // gives an empty list instead of an exception.
                        if (jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data.has("items")) {
                                JSONArray jsonArray = data.getJSONArray("items");
                                if (jsonArray != null && jsonArray.length() > 0) {

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);

                                        Music music = new Music();
                                        // The "id" value becomes songid, which getMp3Url() sends
                                        // as rid.
                                        music.setSongid(object.getString("id"));
                                        music.setSongname(object.getString("title"));
                                        // This service supplies only an id and a title, so artist
                                        // and time are set to empty strings and duration to 0 for
                                        // the adapter.
                                        music.setArtistname("");
                                        music.setTime("");
                                        music.setDuration(0);

                                        musics.add(music);

                                    }
                                }
                            }
                            // pageToken changes only when "pageIndex" is present. Without it the
                            // previous token is left unchanged.
                            if (data.has("pageIndex")) {
                                JSONObject pageIndex = data.getJSONObject("pageIndex");
                                Object nextPageToken = pageIndex.get("nextPageToken");
                                // A JSON null prints as "null", so both that and the literal text
                                // "null" end paging. Any other value, string or number, becomes
                                // the next token through string concatenation.
                                if (!"null".equals(nextPageToken.toString())) {
                                    SearchSharedFragment.this.pageToken = nextPageToken + "";
                                } else {
                                    SearchSharedFragment.this.pageToken = null;
                                }
                            }


                        }

                        return musics;
                    }
                });
    }

    /**
     * Resolves a link by songid, the id the query service gave the row.
     */
    private void getMp3Url(final Music music) {
        // The dialog stays up until a callback dismisses it, which both onError and onResponse do.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Загрузка...");
        progressDialog.show();

        OkHttpUtils.get()
                .url("http://www.kuwo.cn/url?format=mp3&rid=" + music.getSongid() + "&response=url&type=convert_url3&br=320kmp3&from=web&t=1575964755748&reqId=f5f45551-1b22-11ea-9621-9fa471ffaaa8")
                .addHeader("user-agent", WebSettings.getDefaultUserAgent(getActivity()))
                .build()
                .execute(new Callback<Music>() {

                    @Override
                    public Music parseNetworkResponse(Response response, int id) throws Exception {
                        String json = response.body().string();
                        JSONObject jsonObject = new JSONObject(json);
                        String url = jsonObject.getString("url");
                        // The link is stored only when non-empty, and onResponse uses that as its
                        // signal to open the download dialog.
                        if (!TextUtils.isEmpty(url)) {

                            music.setMp3url(url);
                        }

                        return music;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        // getActivity() is not usable for a Toast once the fragment is detached,
                        // so the message is shown only while it is still added.
                        if (isAdded()) {
                            Toast.makeText(getActivity(), "Трек отсутствует на сервере...", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onResponse(Music response, int id) {

                            progressDialog.dismiss();
                            // The link check reads the same Music object the parser updated.
                            // isAdded() makes sure getFragmentManager() belongs to an attached
                            // fragment.
                            if (isAdded() && !TextUtils.isEmpty(music.getMp3url())) {
                                DownloadDialog.newInstance(music).show(getFragmentManager(), "download");
                            }

                    }
                });

    }


    /**
     * The index travels in the arguments bundle so onCreate can read it back after the fragment is
     * recreated.
     */
    public static SearchSharedFragment newInstance(int index) {
        SearchSharedFragment fragment = new SearchSharedFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }


    public SearchSharedFragment() {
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

        // Used when no arguments were set, for example when the public constructor is called
        // directly.
        int index = 1;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        pageViewModel.setIndex(index);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main, container, false);
        swipe = root.findViewById(R.id.swipe);

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh calls getList(), which also resets pageToken, so paging restarts from
                // the first page.
                getList(q);
            }
        });
        listView = root.findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's own Music instance is passed, so the resolved link stays on that
                // row.
                getMp3Url(adapter.getItem(position));
            }
        });
        listView.setOnLoadListener(new AutoLoadListView.OnLoadListener() {
            @Override
            public void onLoad() {
                // Fires when the list reaches its end. load() decides from pageToken whether a
                // request is made at all.
                load();
            }
        });
        adapter = new SharedAdapter(getActivity());
        listView.setAdapter(adapter);
        // The observer body is empty. It only binds the ViewModel's text to this fragment's
        // lifecycle.
        pageViewModel.getText().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
            }
        });
        return root;
    }


    /**
     * Before onActivityCreated the call is ignored entirely: q is not saved, so a refresh
     * afterwards will not repeat it.
     */
    public void search(final String q) {

        if (isLoaded) {
            this.q = q;
            getList(q);
        }
    }

    /**
     * Appends the page named by pageToken. Its parse step writes the following token, so each
     * successful call moves the cursor forward by one page.
     */
    public void load() {
        // A null token means the server reported no further pages
        if (pageToken == null) {
            // Ending the load state without a request lets the list stop showing its loading
            // indicator.
            listView.onLoadComplete();
        } else {
            OkHttpUtils.get()
                    .url("https://backend.amoyshare.com:8081/web/free-mp3-finder/query?q=" + Uri.encode(q) + "&type=4shared&pageToken=" + pageToken)
                    .build()
                    .execute(new Callback<List<Music>>() {

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            e.printStackTrace();
                            // onLoadComplete on failure keeps the list able to try loading again
                            // later. pageToken is unchanged, so a retry asks for the same page.
                            listView.onLoadComplete();
                        }

                        @Override
                        public void onResponse(List<Music> response, int id) {
                            // Unlike the first page, these rows are appended and the scroll
                            // position is kept. An empty page is passed to addPage as well.
                            adapter.addPage(response);
                            listView.onLoadComplete();
                        }

                        @Override
                        public List<Music> parseNetworkResponse(Response response, int id) throws Exception {
                            // The parsing below matches getList(): the same reply shape, the same
                            // row fields and the same token rule, so a change to one parser needs
                            // the same change in the other.
                            String json = response.body().string();


                            JSONObject jsonObject = new JSONObject(json);

                            List<Music> musics = new ArrayList<>();
                            if (jsonObject.has("data")) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                if (data.has("items")) {
                                    JSONArray jsonArray = data.getJSONArray("items");
                                    if (jsonArray != null && jsonArray.length() > 0) {

                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject object = jsonArray.getJSONObject(i);

                                            Music music = new Music();
                                            music.setSongid(object.getString("id"));
                                            music.setSongname(object.getString("title"));
                                            music.setArtistname("");
                                            music.setTime("");
                                            music.setDuration(0);

                                            musics.add(music);

                                        }
                                    }
                                }
                                if (data.has("pageIndex")) {
                                    JSONObject pageIndex = data.getJSONObject("pageIndex");
                                    Object nextPageToken = pageIndex.get("nextPageToken");
                                    // A JSON null (shown as "null") sets pageToken to null, and
                                    // the next load() then returns without a request.
                                    if (!"null".equals(nextPageToken.toString())) {
                                        SearchSharedFragment.this.pageToken = nextPageToken + "";
                                    } else {
                                        SearchSharedFragment.this.pageToken = null;
                                    }
                                }

                            }

                            return musics;
                        }
                    });
        }
    }
}
