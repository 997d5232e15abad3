/*
 * Searches a remote music catalogue for lossless tracks, lists the hits, and resolves a chosen
 * track into a download link. search() stores the query and runs getList() for the first page of
 * up to 100 rows. Later pages come from getLoad() when the list scrolls to its end, and a
 * pull-to-refresh re-runs the stored query. A tap on a row calls getMp3Url(), which fills the
 * row's Music with a link and opens a DownloadDialog. The views, the adapter and the query are
 * shared by all these calls, so nothing may run until onCreateView has built the views and
 * onActivityCreated has set isLoaded.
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
import com.free.mp3.downloader.adapter.KWAdapter;
import com.free.mp3.downloader.dialog.DownloadDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchKWFragment_flac extends Fragment {

    private PageViewModel pageViewModel;
    private AutoLoadListView listView;
    private SwipeRefreshLayout swipe;
    private KWAdapter adapter;
    /**
     * Set only in onActivityCreated. It stays false until then, so search() cannot reach getList()
     * before swipe and adapter exist.
     */
    private boolean isLoaded = false;
    /**
     * Last query accepted by search(). Swipe refresh and getLoad() reuse it, so both repeat
     * whatever search() last stored.
     */
    private String q;


    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Always asks for page 1, and onResponse replaces the whole adapter contents. This makes it
     * the path for both a fresh search and a pull-to-refresh.
     */
    private void getList(String q) {


        swipe.setRefreshing(true);
        OkHttpUtils.get()
                .url("https://www.kuwo.cn/api/www/search/searchMusicBykeyWord?key=" + Uri.encode(q) + "&pn=1&rn=100&httpsStatus=1&reqId=d9757fc0-54a7-11eb-8d93-6988e59b7b92")
                .addHeader("user-agent", WebSettings.getDefaultUserAgent(getActivity()))
                .build()
                .execute(new Callback<List<Music>>() {


                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        swipe.setRefreshing(false);
                        // Clearing on failure leaves an empty list instead of the results of an
                        // earlier query.
                        adapter.clear();
                    }

                    @Override
                    public void onResponse(List<Music> response, int id) {
                        swipe.setRefreshing(false);
                        adapter.clear();
                        adapter.addPage(response);
                        // New results replace old ones, so the list jumps back to the top instead
                        // of keeping the previous scroll offset.
                        listView.smoothScrollToPosition(0);

                    }

                    @Override
                    public List<Music> parseNetworkResponse(Response response, int id) throws Exception {
                        String json = response.body().string();


                        JSONObject jsonObject = new JSONObject(json);

                        List<Music> musics = new ArrayList<>();
                        // getJSONArray throws when "abslist" is absent, so a reply without it
                        // yields no list at all rather than an empty one.
                        JSONArray jsonArray = jsonObject.getJSONArray("abslist");


                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Music music = new Music();
                                JSONObject object = jsonArray.getJSONObject(i);
                                // Keeps only the part after the prefix, e.g. "MUSIC_12345" becomes
                                // "12345". getMp3Url() sends that value as rid.
                                music.setSongid(object.getString("MUSICRID").replace("MUSIC_", ""));
                                music.setSongname(object.getString("SONGNAME"));
                                music.setArtistname(object.getString("ARTIST"));
                                // DURATION arrives as a string of seconds. A non-numeric value
                                // makes parseInt throw and ends the parse for the whole page.
                                music.setDuration(Integer.parseInt(object.getString("DURATION")));
                                // Seconds are scaled to milliseconds for formatTime, e.g. 245 is
                                // passed as 245000 with the pattern mm:ss.
                                music.setTime(Utils.formatTime("mm:ss", music.getDuration() * 1000));

                                musics.add(music);

                            }}
                return musics;

            }
        });
    }

    /**
     * Fetches the next page from a second endpoint. The page number comes from
     * adapter.getPageNo(), and the rows are appended to the ones already shown.
     */
    private void getLoad() {


        OkHttpUtils.get()
                .url("http://search.kuwo.cn/r.s?client=kt&all=" + Uri.encode(q) + "&pn=" + adapter.getPageNo() + "&rn=100&uid=221260053&ver=kwplayer_ar_99.99.99.99&vipver=1&ft=music&cluster=0&strategy=2012&encoding=utf8&rformat=json&vermerge=1&mobi=1")
                .addHeader("user-agent", WebSettings.getDefaultUserAgent(getActivity()))
                .build()
                .execute(new Callback<List<Music>>() {


                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        // onLoadComplete is called on both failure and success, so the list always
                        // leaves its loading state and can trigger the next load.
                        listView.onLoadComplete();
                    }

                    @Override
                    public void onResponse(List<Music> response, int id) {
                        listView.onLoadComplete();
                        // An empty page is not added, which leaves the adapter's contents
                        // unchanged.
                        if (response.size() > 0) {
                            adapter.addPage(response);

                        }


                    }

                    @Override
                    public List<Music> parseNetworkResponse(Response response, int id) throws Exception {
                        String json = response.body().string();


                        JSONObject jsonObject = new JSONObject(json);

                        List<Music> musics = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("abslist");


                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Music music = new Music();
                                JSONObject object = jsonArray.getJSONObject(i);
                                music.setSongid(object.getString("MUSICRID").replace("MUSIC_", ""));
                                music.setSongname(object.getString("SONGNAME"));
                                music.setArtistname(object.getString("ARTIST"));
                                music.setDuration(Integer.parseInt(object.getString("DURATION")));
                                music.setTime(Utils.formatTime("mm:ss", music.getDuration() * 1000));

                                musics.add(music);

                            }}
                return musics;

            }
        });
    }
    /**
     * Asks the link endpoint for a FLAC address for this track's id, with a blocking progress
     * dialog shown meanwhile. The Music passed in is the adapter's own item, so the link is
     * written onto that row.
     */
    private void getMp3Url(final Music music) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Загрузка...");
        progressDialog.show();

        OkHttpUtils.get()
                .url("http://www.kuwo.cn/url?format=flac&rid=" + music.getSongid() + "&response=url&type=convert_url3&br=2000kmp3&from=web&t=1575964755748&reqId=f5f45551-1b22-11ea-9621-9fa471ffaaa8")
                .addHeader("user-agent", WebSettings.getDefaultUserAgent(getActivity()))
                .build()
                .execute(new Callback<Music>() {

                    @Override
                    public Music parseNetworkResponse(Response response, int id) throws Exception {
                        String json = response.body().string();
                        JSONObject jsonObject = new JSONObject(json);
                        String url = jsonObject.getString("url");
                        // An empty "url" leaves mp3url unset, and onResponse then skips the
                        // download dialog.
                        if (!TextUtils.isEmpty(url)) {

                            music.setMp3url(url);
                        }

                        return music;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        // The dialog is dismissed on failure as well, otherwise it would stay on
                        // screen.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResponse(Music response, int id) {
                        progressDialog.dismiss();
                        // The callback can arrive after the fragment is detached. isAdded() guards
                        // getFragmentManager(), and the dialog opens only when a link was stored.
                        if (isAdded() && !TextUtils.isEmpty(music.getMp3url())) {
                            DownloadDialog.newInstance(music).show(getFragmentManager(),"download");
                        }

                    }
                });

    }



    /**
     * The index is kept in the arguments bundle so it survives recreation and is read back in
     * onCreate.
     */
    public static SearchKWFragment_flac newInstance(int index) {
        SearchKWFragment_flac fragment = new SearchKWFragment_flac();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }


    public SearchKWFragment_flac() {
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

        // Falls back to 1 when the fragment was built without arguments instead of through
        // newInstance.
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
                // Refresh reuses the stored q. Before any search() it is still null.
                getList(q);
            }
        });
        listView = root.findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's Music object itself is handed over, so getMp3Url() updates the
                // adapter's copy in place.
                getMp3Url(adapter.getItem(position));
            }
        });
        listView.setOnLoadListener(new AutoLoadListView.OnLoadListener() {
            @Override
            public void onLoad() {
                getLoad();
            }
        });
        adapter = new KWAdapter(getActivity());
        listView.setAdapter(adapter);
        // The observer does nothing. It only ties the ViewModel's text to this fragment's
        // lifecycle.
        pageViewModel.getText().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
            }
        });
        return root;
    }


    /**
     * A call made before onActivityCreated is dropped entirely: q is not stored, so a later
     * refresh will not pick it up.
     */
    public void search(final String q) {

        if (isLoaded) {
            this.q = q;
            getList(q);
        }
    }
}
