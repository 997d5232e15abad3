/*
 * Tests the download dialog from search taps and from dialogs shown directly for a catalogue
 * track, through playback, seeking, closing, downloading to the song folder, opening the file,
 * file naming, failure handling and the one-time rating prompt. The helpers use the activity
 * launched through AppTest. dialog() finds the fragment by its "download" tag, so it returns null
 * once the dialog is gone.
 */
package com.free.mp3.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.free.mp3.downloader.dialog.DownloadDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import stub.StubServer;

import static org.robolectric.shadows.util.DataSource.toDataSource;

public class DownloadDialogTest extends AppTest {

    private DownloadDialog dialog() {
        return (DownloadDialog) activity.getSupportFragmentManager().findFragmentByTag("download");
    }

    /**
     * Taps the row of the tab's list and waits until its link lookup has answered.
     */
    private void tap(int tab, int row) throws Exception {
        ListView list = tabList(tab);
        // Waits for the row to exist, since search results arrive asynchronously.
        waitUntil(() -> list.getCount() > row);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The latest dialog is the lookup's progress dialog; the wait ends when it has been
        // dismissed or the download dialog is present.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() || dialog() != null);
    }

    private View view(int id) {
        return dialog().getView().findViewById(id);
    }

    private void show(Music music) {
        DownloadDialog.newInstance(music).show(activity.getSupportFragmentManager(), "download");
        idle();
    }

    /**
     * The query suffix makes each link distinct, so media player behaviour can be set for one link
     * without touching another.
     */
    private Music music(StubServer.Track track, String query) {
        Music music = new Music();
        music.setSongname(track.title);
        music.setArtistname(track.artist);
        music.setMp3url(server.audioUrl(track) + query);
        return music;
    }

    private void download() throws Exception {
        view(R.id.bt_download).performClick();
        // Treats the progress bar turning GONE as the end of the download.
        waitUntil(() -> view(R.id.progress_download).getVisibility() == View.GONE);
    }

    @Test
    public void aTappedRowOpensTheDialogThatPlaysItsTrack() throws Exception {
        launch(true);
        search("love");
        StubServer.Track track = server.matches("love").get(0);
        // Taps the first row on each of the three tabs, and each must open a dialog naming the
        // first match for "love".
        for (int tab = 0; tab < 3; tab++) {
            tap(tab, 0);
            assertEquals(track.title, text(dialog().getView(), R.id.tv_songname));
            assertEquals(track.artist, text(dialog().getView(), R.id.tv_artist));
            // The first two dialogs are closed, and the last stays open for the playback checks.
            if (tab < 2) {
                view(R.id.iv_close).performClick();
                idle();
            }
        }
        waitUntil(() -> view(R.id.ll_play).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.progress_loading).getVisibility());
        // Expects mm:ss of the track length, so 245 seconds gives "04:05".
        assertEquals(String.format("%02d:%02d", track.seconds / 60, track.seconds % 60), text(dialog().getView(), R.id.tv_time_max));
        assertTrue(activity.getMediaPlayer().isPlaying());
        view(R.id.iv_play).performClick();
        assertFalse(activity.getMediaPlayer().isPlaying());
        view(R.id.iv_play).performClick();
        assertTrue(activity.getMediaPlayer().isPlaying());

        SeekBar seek = (SeekBar) view(R.id.seek_play);
        // 60000 ms is set on the bar and released as a user would, and the player must then sit at
        // that position.
        seek.setProgress(60000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle();
        assertEquals(60000, activity.getMediaPlayer().getCurrentPosition());
        view(R.id.iv_close).performClick();
        assertFalse(activity.getMediaPlayer().isPlaying());
    }

    @Test
    public void leavingBeforeTheLinkArrivesOpensNoDialog() throws Exception {
        launch(true);
        search("love");
        ListView list = tabList(0);
        waitUntil(() -> list.getCount() > 0);
        Music music = (Music) list.getItemAtPosition(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The progress dialog is cancelled and the activity destroyed before the link request
        // answers.
        ShadowDialog.getLatestDialog().cancel();
        controller.pause().stop().destroy();
        // The lookup writes the link onto the row's Music, so a non-null mp3url shows the answer
        // was parsed. The sleep and idle then let its onResponse run.
        waitUntil(() -> music.getMp3url() != null);
        Thread.sleep(100);
        idle();
        assertNull(dialog());
    }

    @Test
    public void aTrackThatFailsToLoadOrPlayIsNotRetried() throws Exception {
        launch(true);
        StubServer.Track track = server.catalogue.get(0);
        Music unreachable = music(track, "?unreachable");
        // Any attempt to use this link as a data source throws an IOException.
        ShadowMediaPlayer.addException(toDataSource(unreachable.getMp3url()), new IOException("unreachable"));
        show(unreachable);
        assertEquals(track.title, text(dialog().getView(), R.id.tv_songname));
        view(R.id.iv_close).performClick();
        idle();

        Music stalled = music(track, "?stalled");
        // This link reports a 60000 ms length and a preparation delay of -1.
        ShadowMediaPlayer.addMediaInfo(toDataSource(stalled.getMp3url()), new ShadowMediaPlayer.MediaInfo(60000, -1));
        show(stalled);
        shadowOf(activity.getMediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // Two minutes of main-looper time pass after the server-died error. Playback must stay
        // stopped and the loading spinner hidden, so no retry ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(activity.getMediaPlayer().isPlaying());
        assertEquals(View.GONE, view(R.id.progress_loading).getVisibility());
    }

    @Test
    public void leavingTheScreenEndsTheDialogsRefreshButNotItsDownload() throws Exception {
        launch(true);
        StubServer.Track track = server.catalogue.get(0);
        show(music(track, ""));
        view(R.id.iv_play).performClick();
        view(R.id.bt_download).performClick();
        // The activity is destroyed mid-download, and the file must still reach the full size of
        // stubs/sample.mp3.
        controller.pause().stop().destroy();
        File file = new File(Utils.getSongDir(), track.title + " - " + track.artist + ".mp3");
        waitUntil(() -> file.length() == new File("stubs/sample.mp3").length());
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A next task time of zero means nothing is left queued on the main looper, so no refresh
        // keeps running.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    @Config(qualifiers = "en-rIN")
    public void aLinkThatCantBeFoundOpensNoDialog() throws Exception {
        launch(true);
        search("love");
        ListView list = tabList(0);
        waitUntil(() -> list.getCount() > 0);
        ((Music) list.getItemAtPosition(0)).setSongid("0");
        // The first row's songid was set to "0" above, so its lookup comes back without a link.
        tap(0, 0);
        assertNull(dialog());
        assertEquals("Трек отсутствует на сервере...", ShadowToast.getTextOfLatestToast());
        // The next row must still open its dialog, so one failed lookup does not block later taps.
        tap(0, 1);
        assertEquals(server.matches("love").get(1).title, text(dialog().getView(), R.id.tv_songname));
    }

    @Test
    public void downloadSavesTheTrackAndOpensItInAPlayer() throws Exception {
        launch(true);
        search("love");
        tap(0, 0);
        StubServer.Track track = server.matches("love").get(0);
        download();
        File file = new File(Utils.getSongDir(), track.title + " - " + track.artist + ".mp3");
        // The saved file, named song - artist.mp3, must be the same size as the served sample.
        assertEquals(new File("stubs/sample.mp3").length(), file.length());
        assertEquals(100, ((ProgressBar) view(R.id.progress_download)).getProgress());
        assertEquals("Загрузка завершена!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.tv_open).getVisibility());
        // The first broadcast asks the media scanner to index the new file by its file URI.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());

        view(R.id.ll_open).performClick();
        // No activity handles the view intent yet, so a toast is expected.
        assertEquals("No app installed to play this file", ShadowToast.getTextOfLatestToast());
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Play");
        // Registers a player for audio/mpeg over content URIs, so the next tap resolves.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "audio/mpeg");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, filter);
        view(R.id.ll_open).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The file is shared through the app's provider authority with read permission granted.
        assertEquals("com.free.mp3.downloader.provider", open.getData().getAuthority());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        file.delete();
        view(R.id.ll_open).performClick();
        // Opening after the file is gone shows the missing-file toast.
        assertEquals("Mp3 files don't exist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileNamesKeepKnownExtensionsAndADownloadGoesOnAfterClosing() throws Exception {
        launch(true);
        // Each case is song name, artist and expected file name. Slashes and backslashes become
        // underscores, an empty artist leaves just the name, and a name already ending in .flac
        // keeps it with no .mp3 added.
        String[][] cases = {{"Song/Name", "A\\B", "Song_Name - A_B.mp3"}, {"Solo", "", "Solo.mp3"}, {"Live.flac", null, "Live.flac"}};
        for (String[] c : cases) {
            Music music = new Music();
            music.setSongname(c[0]);
            music.setArtistname(c[1]);
            music.setMp3url(server.audioUrl(server.catalogue.get(0)));
            show(music);
            view(R.id.bt_download).performClick();
            // Closing right after starting must report a background download, and the file still
            // completes after the dialog is gone.
            view(R.id.iv_close).performClick();
            assertEquals("Загружается в фоновом режиме...", ShadowToast.getTextOfLatestToast());
            File file = new File(Utils.getSongDir(), c[2]);
            waitUntil(() -> file.length() == new File("stubs/sample.mp3").length() && dialog() == null);
        }
    }

    @Test
    public void aUserWhoHasNotRatedIsAskedOnceAfterADownload() throws Exception {
        launch(true);
        search("love");
        tap(0, 0);
        // Downloads repeatedly, up to 200 times, until the latest dialog is an AlertDialog.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            download();
        }
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Showing the prompt alone leaves the status at 0.
        assertEquals(0, Utils.getScoreStatus(activity));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting opens the store page for the app's package and records status 1.
        assertEquals("market://details?id=com.free.mp3.downloader", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, Utils.getScoreStatus(activity));
        for (int i = 0; i < 100; i++) {
            download();
        }
        // After 100 more downloads the latest dialog is still the same prompt, so it was not shown
        // again.
        assertSame(ask, ShadowDialog.getLatestDialog());
    }
}
