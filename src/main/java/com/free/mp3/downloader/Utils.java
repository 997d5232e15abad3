package com.free.mp3.downloader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    /**
     * Renaming PREFS or SCORE_STATUS drops the stored score status back to 0.
     */
    private static final String PREFS = "settings";
    private static final String SCORE_STATUS = "score_status";

    /**
     * Formats a length in milliseconds, e.g. "mm:ss" of 245000 gives "04:05". The clock is UTC, so
     * a zone with a half-hour offset does not shift the minutes.
     */
    public static String formatTime(String pattern, long millis) {
        // Locale.US keeps the digits ASCII whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Minutes wrap at an hour with "mm:ss": 3725000 ms gives "02:05".
        return format.format(new Date(millis));
    }

    /**
     * The folder on external storage that downloads are saved to and the downloaded-files screen
     * lists.
     */
    public static String getSongDir() {
        // The folder is not created here. Callers that write into it must make it first.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3Downloader";
    }

    /**
     * Opens the store page of the given package.
     */
    public static void launchAppDetail(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // NEW_TASK lets a context that is not an Activity start the store screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 0 until setScoreStatus records that the user was sent to rate the app, 1 after.
     */
    public static int getScoreStatus(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(SCORE_STATUS, 0);
    }

    public static void setScoreStatus(Context context) {
        // apply writes to disk later, but getScoreStatus already reads 1 right after this call.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(SCORE_STATUS, 1).apply();
    }
}
