package com.free.mp3.downloader;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.free.mp3.downloader.adapter.DownloadedAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files in the song folder; each row can delete its file.
 */
public class DownloadedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded);
        DownloadedAdapter adapter = new DownloadedAdapter(this);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);

        List<Music> musics = new ArrayList<>();
        // listFiles() gives null for a missing folder, which leaves the list empty.
        File[] files = new File(Utils.getSongDir()).listFiles();
        if (files != null) {
            // listFiles gives no set order, so rows follow whatever the file system returns.
            // Subfolders are listed as rows too.
            for (File file : files) {
                Music music = new Music();
                // The title is the file name with its extension. mp3url holds the local path here,
                // not a link.
                music.setTitle(file.getName());
                music.setMp3url(file.getAbsolutePath());
                musics.add(music);
            }
        }
        adapter.addPage(musics);
    }
}
