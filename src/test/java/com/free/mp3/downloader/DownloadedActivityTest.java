/*
 * Checks under Robolectric that the main screen's floating button starts DownloadedActivity. That
 * activity lists the song folder's files by name and absolute path, and confirming a row's delete
 * dialog removes both the file and its row. open() builds a fresh activity from the same intent
 * each time, so each count reflects the folder as it is at that moment.
 */
package com.free.mp3.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class DownloadedActivityTest extends AppTest {

    /**
     * Each call creates, starts and resumes a new activity for the intent. The first count of 0
     * and the later count of 1 therefore come from two separate activities reading the folder
     * before and after the file is made.
     */
    private ListView open(Intent intent) {
        return Robolectric.buildActivity(DownloadedActivity.class, intent).setup().get().findViewById(R.id.list);
    }

    @Test
    public void theFloatingButtonListsTheSongFolderAndDeletesAFile() throws Exception {
        launch(true);
        activity.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadedActivity.class.getName(), intent.getComponent().getClassName());
        // no song folder yet
        assertEquals(0, open(intent).getCount());

        // The file is created empty, because the list shows only its name and path.
        File song = new File(Utils.getSongDir(), "Love Song - Echo Valley.mp3");
        song.getParentFile().mkdirs();
        song.createNewFile();
        ListView list = open(intent);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(song.getName(), text(row, R.id.tv_title));
        assertEquals(song.getAbsolutePath(), text(row, R.id.tv_path));

        // The row's download icon opens a confirm dialog here, and the next line presses that
        // dialog's positive button.
        row.findViewById(R.id.iv_download_music).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(song.exists());
        // The list read before the delete now shows 0 rows, so the same adapter was updated in
        // place; no new activity was opened.
        assertEquals(0, list.getCount());
    }
}
