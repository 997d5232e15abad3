/*
 * Runs the music search screen: a tab pager of search fragments, a search box, and a row of
 * suggested keywords scraped from a web chart page. onCreate wires the views and starts the
 * keyword fetch. It then picks which fragments go into the pager based on the configuration
 * country, and on API 23 and up it asks for storage permission. A search from the keyboard action
 * or from a tapped keyword goes through search(), which forwards the text to all four fragments.
 * It also shows the tabs and hides the keyword row. One MediaPlayer is created lazily for callers
 * and released in onDestroy.
 */
package com.free.mp3.downloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.free.mp3.downloader.fragments.SearchKGFragment;
import com.free.mp3.downloader.fragments.SearchKWFragment_flac;
import com.free.mp3.downloader.fragments.SearchSharedFragment;
import com.free.mp3.downloader.fragments.SearchVKFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity {

    private SectionsPagerAdapter sectionsPagerAdapter;
    private TabLayout tabs;
    private LinearLayout ll_tab;

    /**
     * The four fragment instances are created with the activity and kept for its lifetime, so
     * search() can reach each one directly even though only some of them are handed to the pager.
     */
    private SearchKGFragment kgFragment = new SearchKGFragment();
    private SearchVKFragment vkFragment = new SearchVKFragment();
    private SearchKWFragment_flac kwFragment = new SearchKWFragment_flac();

    private SearchSharedFragment sharedFragment = new SearchSharedFragment();
    private EditText etSearch;
    private ImageView iv_clear;
    private ImageView iv_noads;
    private FlowLayout flow;
    private LayoutInflater mInflater;

    /**
     * Only external storage write is checked; missing permissions are gathered and requested
     * together under code 1024, which onRequestPermissionsResult checks. If nothing is missing, no
     * request is made and no result callback follows.
     */
    private void checkAndRequestPermission() {
        List<String> lackedPermission = new ArrayList<String>();
        if (!(checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (lackedPermission.size() != 0) {
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, 1024);
        }
    }

    /**
     * Returns false at the first PERMISSION_DENIED entry; an empty array, as delivered when the
     * request is interrupted, yields true.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The app cannot work without storage access, so it closes
        if (requestCode != 1024 || !hasAllPermissionsGranted(grantResults)) {
            // With code 1024 and results [DENIED] the activity finishes, and any other request
            // code finishes it too; code 1024 with [GRANTED] or an empty result keeps it open.
            finish();
        }
    }

    public void loadAD() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The adapter starts with whatever its static fragment list already holds; the real list
        // is supplied later in this method through addFragments.
        sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        // A limit of 3 keeps up to three pages on each side alive, so with at most three fragments
        // none is destroyed when switching tabs and each keeps its results.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(sectionsPagerAdapter);
       // Filled after the country check below and only then passed to the adapter.
       final List<Fragment> fragments = new ArrayList<>();
        tabs = findViewById(R.id.tabs);
        ll_tab = findViewById(R.id.ll_tab);
        // The tab labels are read from the adapter's getPageTitle for each page.
        tabs.setupWithViewPager(viewPager);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this , DownloadedActivity.class));
            }
        });
        mInflater  = LayoutInflater.from(this);
        flow  =findViewById(R.id.flow);
        etSearch = findViewById(R.id.et_search);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only for the search action so the keyboard treats it as handled;
                // other actions fall through to default handling.
                boolean r = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // search() ignores empty text, but the tabs are still shown and the keyword
                    // row hidden in that case.
                    search(etSearch.getText().toString());
                    hideKeyboard(etSearch);
                    tabs.setVisibility(View.VISIBLE);
                    flow.setVisibility(View.GONE);
                    loadAD();
                    r = true;
                }
                return r;
            }
        });
        iv_clear = findViewById(R.id.iv_clear);
        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
            }
        });
        iv_noads = findViewById(R.id.iv_noads);
        iv_noads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Справка")
                        .setMessage("1. Kuwo Music                                                    - MP3 320kbps                                                  - FLAC 2000kbps                                  *FLAC \u0442\u043e\u043b\u044c\u043a\u043e \u0434\u043b\u044f \u043e\u0442\u043a\u0440\u043e\u0432\u0435\u043d\u043d\u043e \u043a\u0438\u0442\u0430\u0439\u0441\u043a\u0438\u0445 \u043f\u0435\u0441\u0435\u043d \u2003\u2009\u2009\u2003\u2009\u2009\u200c\u200c\u200d\u200d\u2009\u2009\u200c\u200c\u200d\u200d\u2003\u2003\u2009\u2009\u200c\u200c\u200d\u200d\u2003\u2003\u2009\u2009\u200c\u200c\u200d\u200d\u2003   \u2003\u2009\u2009\u200c\u200c\u200d\u200d\u2003\u2003\u2009\u2009\u200c\u200c\u200d\u200d\u2003\u2003\u2009\u2009\u200c\u200c                                               2. \u0412\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u0435                                                     - MP3 320kbps                                                          *\u041a\u0430\u0447\u0435\u0441\u0442\u0432\u043e \u043c\u043e\u0436\u0435\u0442 \u0432\u0430\u0440\u044c\u0438\u0440\u043e\u0432\u0430\u0442\u044c\u0441\u044f, \u0438 \u0431\u044b\u0442\u044c \u043c\u0435\u043d\u044c\u0448\u0435 320kbps\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800 3. Kugou Music                                                 - MP3 125-128kbps          \u2003\u2003\u2009\u2009\u200c\u200c\u200d\u200d\u2003\u2003\u2009\u2009\u200c\u200c\u200d\u200d\u2003\u2003\u2003\u2009   \u2009\u200c\u200c\u200d\u200d\u2003\u2009\u200c\u200c\u200d\u200d\u2003\u2009\u200c\u200c\u200d\u200d\u2003\u2009\u200c\u2009\u200c\u200c\u200d\u200d\u2003\u2009\u200c\u200c\u200d\u200d\u2003\u2009\u200c\u200c\u200d\u200d\u2003\u2009\u200c\u200c\u200d\u200d\u2003\u2009\u200c\u200c\u200d\u200d\u2003\u2009\u200c\u200c\u200d\u200d\u2003\u2009\u200c\u200c\u200d\u200d\u2003\u2009\u200c\u200c\u200d\u200d\u2003\u2009\u200c\u200c\u200d\u200d\u2003\u2009\u200c\u200c\u2009\u200c\u0414\u043b\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430 \u0441\u043a\u0430\u0447\u0430\u043d\u043d\u044b\u0445 \u0444\u0430\u0439\u043b\u043e\u0432, \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043d\u0430 \u043f\u043b\u0430\u0432\u0430\u044e\u0449\u0443\u044e \u043a\u043d\u043e\u043f\u043a\u0443 \u0432 \u043f\u0440\u0430\u0432\u043e\u043c \u043d\u0438\u0436\u043d\u0435\u043c \u0443\u0433\u043b\u0443 \u2009\u2009\u200c\u200c\u200d\u200d\u2003\u2003\u2009\u2009\u2009\u2009\u200c\u200c\u2009\u200c\u200c\u200d\u200d\u2003\u2009\u200c\u200c\u200d\u200d\u2003\u2009\u200c\u200c\u200d\u200d\u2003\u2009\u200c\u200c\u200d\u200d\u2003\u2009\u2009\u200c\u2009\u200c\u200c    \u2009\u200c\u2003\u2009\u200c\u200c\u200d\u200d\u2003             \u2003                          Mod by Ivanov :)")
                        .setPositiveButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The target is the current package name with ".vip" appended,
                                // opened through Utils.launchAppDetail.
                                Utils.launchAppDetail(MainActivity.this,  getPackageName()+".vip");
                            }
                        })
                        .setNegativeButton("Закрыть",null)
                        .create().show();
            }
        });
        // The fetch is asynchronous, so the keyword row is filled by its callback after the rest
        // of onCreate has run.
        getKeyword();
        String country = getResources().getConfiguration().locale.getCountry();
        // Devices whose country is IN or CN get the single shared engine and no tab strip; all
        // others get three engine tabs. The country comes from the resource configuration.
        if (!"IN".equalsIgnoreCase(country) && !"CN".equalsIgnoreCase(country)) {
            fragments.add(kwFragment);
            fragments.add(vkFragment);
            fragments.add(kgFragment);
            ll_tab.setVisibility(View.VISIBLE);
        } else {
            fragments.add(sharedFragment);
            ll_tab.setVisibility(View.GONE);
        }
        sectionsPagerAdapter.addFragments(fragments);
        // checkSelfPermission and requestPermissions only exist from API 23, hence the version
        // guard.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) {

            checkAndRequestPermission();
        }
    }

    /**
     * Null until getMediaPlayer first builds it, and null again after onDestroy releases it.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Every caller shares the same instance; after onDestroy clears the field, a later call would
     * create a fresh player.
     */
    public MediaPlayer getMediaPlayer() {
        if(mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
        }
        return mediaPlayer;
    }

    /**
     * Downloads the chart page; parseNetworkResponse turns it into a list of song titles, and
     * onResponse or onError then update the keyword row.
     */
    private void getKeyword() {

        OkHttpUtils
                .get()
                .url("https://www.billboard.com/charts/hot-100")
                .build()
                .execute(new Callback<List<String>>() {



                    @Override
                    public void onError(Call call, Exception e, int id) {
                        flow.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(final List<String> response, int id) {

                        // An empty list, for example when no element matches the selectors, hides
                        // the row instead of leaving it blank.
                        if (response == null || response.size() <= 0) {
                            flow.setVisibility(View.GONE);
                        } else {
                            for (int i = 0; i < response.size(); i++) {
                                TextView label = (TextView) mInflater.inflate(
                                        R.layout.search_label_tv, flow, false);
                                label.setText(response.get(i));
                                // The index is copied to a final local so the click listener can
                                // capture it; each label searches for its own title.
                                final int position = i;
                                label.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        etSearch.setText(response.get(position));
                                        search(etSearch.getText().toString());
                                        hideKeyboard(etSearch);
                                        tabs.setVisibility(View.VISIBLE);
                                        flow.setVisibility(View.GONE);
                                    }
                                });
                                // Labels are appended without clearing the row, so each call to
                                // this callback adds another set.
                                flow.addView(label);
                            }
                        }
                    }

                    @Override
                    public List<String> parseNetworkResponse(Response response, int id) throws Exception {
                        Document document = Jsoup.parse(response.body().string());

                        // Each chart entry is an li under the chart list; the loop keeps only
                        // indices 0 to 19, so a 100-entry chart yields 20 titles.
                        Elements list = document.select("ol.chart-list__elements li");
                        List<String> kwSearchs = new ArrayList<>();
                        if (list != null && list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                if (i < 20) {
                                    // The song title is taken from the first matching span inside
                                    // the entry's button, trimmed of surrounding whitespace.
                                    String text = list.get(i).select("button.chart-element__wrapper.display--flex.flex--grow.sort--default span.chart-element__information span.chart-element__information__song.text--truncate.color--primary").first().text().trim();
                                    kwSearchs.add(text);
                                }
                            }
                        }
                        return kwSearchs;
                    }
                });

    }

    /**
     * Uses the view's window token, so the view must be attached; flag 0 hides the keyboard
     * however it was shown.
     */
    public void hideKeyboard(View v) {
        InputMethodManager mInputMethodManager = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
        mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }



    /**
     * TextUtils.isEmpty is true for both null and "", so neither reaches the fragments; non-empty
     * text goes to all four, including those not shown in the pager.
     */
    public void search(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            kgFragment.search(keyword);
            vkFragment.search(keyword);
            kwFragment.search(keyword);
            sharedFragment.search(keyword);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Инфлейтинг (добавление) пунктов меню из ресурса menu_main
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the player frees its native resources, and clearing the field stops callers
        // from getting a released instance.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the no-ads item is handled here; every other item goes to the superclass.
        if (id == R.id.action_no_ads) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("VIP - MP3 Music Downloader (No Ads)")
                    .setPositiveButton("Go to Play store", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.launchAppDetail(MainActivity.this,  getPackageName()+".vip");
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .create().show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
