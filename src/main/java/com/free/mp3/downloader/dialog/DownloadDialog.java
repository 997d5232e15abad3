/*
 * Shows a dialog for one Music item that previews its stream, downloads it and then opens the
 * saved file in another app. newInstance stores the item in the arguments, onCreate reads it back,
 * and onCreateView calls initView, which wires the views, points the host activity's shared
 * MediaPlayer at the URL and starts a 100 ms refresh loop on mHandler. A download started from the
 * button runs through OkHttpUtils into the song directory, and its callbacks touch the views only
 * while isShow is true. isDownload records that a transfer is still running when the close button
 * is pressed.
 */
package com.free.mp3.downloader.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.free.mp3.downloader.MainActivity;
import com.free.mp3.downloader.Music;
import com.free.mp3.downloader.R;
import com.free.mp3.downloader.Utils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import okhttp3.Call;

public class DownloadDialog extends DialogFragment {
    /**
     * Read from the arguments in onCreate; initView and startDownload use it, so both need
     * onCreate to have run first.
     */
    private Music music;
    private Button btDownload;
    private ImageView ivClose;
    private ImageView iv_play;
    private ProgressBar progress_download;
    private LinearLayout ll_play;
    private ProgressBar progress_loading;
    private TextView tvArtist;
    private TextView tvSongname;
    private TextView tvTime;
    private TextView tvTimeMax;
    private SeekBar seek_play;
    /**
     * Obtained from MainActivity rather than created here, so the dialog shares it with the
     * activity and resets it instead of releasing it.
     */
    private MediaPlayer player;
    private TextView tvQuality;
    private TextView tvOpen;
    private LinearLayout llOpen;

    /**
     * Created with the fragment, so the refresh runnable runs on the main thread and can touch the
     * views directly.
     */
    private Handler mHandler = new Handler();
    /**
     * Set true in onCreate and false on close or onDestroyView; the download callbacks check it
     * before touching any view.
     */
    private boolean isShow = false;
    private boolean isDownload = false;
    /**
     * Stays null until a download succeeds and the file exists, so the open row does nothing
     * before that.
     */
    private File downloadFile;

    /**
     * Needs the host to be MainActivity, since it casts getActivity() for the player and ads; runs
     * once per inflated view.
     */
    private void initView(View view) {
        ivClose = view.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //на рандоме показать рекламу
                int ad = new Random().nextInt(4);
                // nextInt(4) yields 0 to 3, so an ad is requested on about one close in four.
                if (ad == 1) {
                    ((MainActivity)getActivity()).loadAD();
                }
                // Stops the UI refresh loop and the shared player before dismissing, so neither
                // the runnable nor the track goes on after the dialog is gone.
                mHandler.removeCallbacks(mPublishRunnable);
                // Resetting returns the shared player to the idle state, so the next dialog can
                // call setDataSource on it.
                player.reset();
                isShow = false;
                if (isDownload) {
                    Toast.makeText(getActivity(), "Загружается в фоновом режиме...", Toast.LENGTH_LONG).show();
                }
                dismiss();
            }
        });

        iv_play = view.findViewById(R.id.iv_play);
        iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles playback and swaps the icon so it always shows the action the next tap
                // will perform.
                if (player.isPlaying()) {
                    player.pause();
                    iv_play.setImageResource(R.mipmap.play_icon);
                } else {
                    player.start();
                    iv_play.setImageResource(R.mipmap.pause_icon);
                }
            }
        });
        progress_download = view.findViewById(R.id.progress_download);

        seek_play = view.findViewById(R.id.seek_play);
        seek_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar's max is the duration in milliseconds, so its progress is passed
                // straight to seekTo as a position in milliseconds.
                player.seekTo(seekBar.getProgress());
            }
        });

        ll_play = view.findViewById(R.id.ll_play);
        progress_loading = view.findViewById(R.id.progress_loading);
        tvTime = view.findViewById(R.id.tv_time);
        tvTimeMax = view.findViewById(R.id.tv_time_max);

        tvQuality = view.findViewById(R.id.tv_qulity);
        tvOpen = view.findViewById(R.id.tv_open);
        llOpen = view.findViewById(R.id.ll_open);
        llOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null file means no download has finished while this dialog was shown, so the
                // tap is ignored.
                if (downloadFile != null) {
                    if(!downloadFile.exists()){
                        Toast.makeText(getActivity(), "Mp3 files don't exist", Toast.LENGTH_LONG).show();
                        return;
                    }
                    //通过FileProvider创建一个content类型的Uri
                    Uri contentUri = FileProvider.getUriForFile(getActivity(), "com.free.mp3.downloader.provider", downloadFile);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(contentUri, "audio/mpeg");
                    //添加这一句表示对目标应用临时授权该Uri所代表的文件
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    }
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // Checks for a matching activity first, because startActivity would throw
                    // ActivityNotFoundException when no app handles audio/mpeg.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "No app installed to play this file", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });


        // The listeners set below replace any earlier ones on the shared player, so its callbacks
        // now drive this dialog's views.
        player = ((MainActivity) getActivity()).getMediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                ll_play.setVisibility(View.VISIBLE);
                progress_loading.setVisibility(View.GONE);
                iv_play.setImageResource(R.mipmap.pause_icon);
                tvTime.setText(Utils.formatTime("mm:ss", mediaPlayer.getCurrentPosition()));
                tvTimeMax.setText(Utils.formatTime("mm:ss", mediaPlayer.getDuration()));
                mediaPlayer.start();
                seek_play.setProgress(0);
                // The max equals the duration in milliseconds; for a 200000 ms track, progress
                // 100000 marks the midpoint.
                seek_play.setMax(mediaPlayer.getDuration());
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Restarting from the end makes the preview loop until it is paused or the dialog
                // is closed.
                mediaPlayer.start();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Handled here, so the completion listener does not start the player again.
                progress_loading.setVisibility(View.GONE);
                return true;
            }
        });
        tvSongname = view.findViewById(R.id.tv_songname);
        tvArtist = view.findViewById(R.id.tv_artist);

        // Without a URL nothing is prepared, so the controls stay hidden and only the song and
        // artist labels stay empty.
        if (music != null && !TextUtils.isEmpty(music.getMp3url())) {
            tvSongname.setText(music.getSongname());
            tvArtist.setText(music.getArtistname());
            // setDataSource is only legal in the idle state, so the player is reset first in case
            // it still holds an earlier track.
            player.reset();
            try {
                player.setDataSource(music.getMp3url());
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // onPrepared shows the controls and starts playback; if setDataSource throws, the
            // exception is only printed, nothing is prepared, and the loading spinner stays
            // visible.
        }

        btDownload = view.findViewById(R.id.bt_download);
        btDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
                ((MainActivity) getActivity()).loadAD();
            }
        });
        // The first post starts the self-rescheduling refresh loop.
        mHandler.post(mPublishRunnable);
    }

    /**
     * Passing the item through the arguments Bundle lets it survive fragment recreation; Music
     * must be Serializable for putSerializable.
     */
    public static DownloadDialog newInstance(Music music) {

        DownloadDialog df = new DownloadDialog();

        Bundle args = new Bundle();
        args.putSerializable("music", music);
        df.setArguments(args);

        return df;
    }

    /**
     * Replaces path separators and NUL with underscores, so "AC/DC" becomes "AC_DC" and the name
     * cannot escape the song directory.
     */
    private static String toFileNamePart(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_').replace('\0', '_');
    }

    /**
     * Hides the button and shows the progress bar at once, so a second tap cannot start a parallel
     * download.
     */
    private void startDownload() {
        btDownload.setVisibility(View.GONE);
        progress_download.setVisibility(View.VISIBLE);
        isDownload = true;
        String fileName;
        // With song "Intro" and artist "Band" the name is "Intro - Band"; with an empty artist it
        // is just "Intro".
        if (TextUtils.isEmpty(music.getArtistname())) {
            fileName = toFileNamePart(music.getSongname());
        } else {
            fileName = toFileNamePart(music.getSongname()) + " - " + toFileNamePart(music.getArtistname());
        }
        // Only the end of the combined name is checked, so "Intro - Band" becomes "Intro -
        // Band.mp3", while a bare song name "Live.flac" is kept as is.
        if (!fileName.endsWith(".mp3") && !fileName.endsWith(".m4a") && !fileName.endsWith(".flac")) {
            fileName = fileName + ".mp3";
        }
        // Sends the WebView default User-Agent with the GET and streams the body into the song
        // directory under fileName.
        OkHttpUtils.get()
                .url(music.getMp3url())
                .addHeader("User-Agent", WebSettings.getDefaultUserAgent(getActivity()))
                .build()
                .execute(new FileCallBack(Utils.getSongDir(), fileName) {
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        // Scales the reported fraction to the bar's range, so 0.37 sets the bar to
                        // 37.
                        progress_download.setProgress((int) (progress * 100));

                    }

                    @Override
                    public void onAfter(int id) {
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // isShow becomes false when the close button is pressed or the view is
                        // destroyed, so a download that finishes or fails after that leaves the
                        // views and toasts alone and runs in the background only.
                        if (isShow) {
                            isDownload = false;
                            Toast.makeText(getActivity(), "Ошибка загрузки...", Toast.LENGTH_LONG).show();
                            btDownload.setVisibility(View.VISIBLE);
                            progress_download.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        if (isShow) {
                            isDownload = false;
                            Toast.makeText(getActivity(), "Загрузка завершена!", Toast.LENGTH_LONG).show();
                            // downloadFile is set only for a file that exists, so the open row
                            // never points at a missing result.
                            if(response != null && response.exists()){
                                downloadFile = response;
                                // Asks the media scanner to index the new file so it shows up in
                                // media libraries.
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri uri = Uri.fromFile(response);
                                intent.setData(uri);
                                getActivity().sendBroadcast(intent);
                            }
                            tvOpen.setVisibility(View.VISIBLE);
                            progress_download.setVisibility(View.GONE);
                            //随机提示本地没有评分过的用户去评分
                            if (new Random().nextInt(10) == 1) {
                                if (Utils.getScoreStatus(getActivity())==0) {
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage("")
                                            .setPositiveButton("", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // setScoreStatus runs only after the positive button
                                                    // is pressed, so closing the prompt leaves the
                                                    // status unchanged.
                                                    Utils.launchAppDetail(getActivity(), getActivity().getPackageName());
                                                    Utils.setScoreStatus(getActivity());
                                                }
                                            })
                                            .setNegativeButton("Закрыть", null)
                                            .create()
                                            .show();
                                }
                            }
                        }

                    }
                });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built by newInstance; without arguments getArguments returns
        // null and this line throws.
        music = (Music) getArguments().getSerializable("music");
        isShow = true;
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Window features must be requested before content is added, which is why this happens
        // while the dialog is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallowing Back, together with no cancel on outside touch, leaves the close
                // button as the only way to dismiss, so its cleanup always runs.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with attachToRoot false lets DialogFragment attach the view to the dialog
        // itself.
        View view = inflater.inflate(R.layout.dialog_download, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the refresh loop and leaves a running download to the background, as the close
        // button does, when the dialog goes without it, e.g. on rotation.
        mHandler.removeCallbacks(mPublishRunnable);
        isShow = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


    /**
     * Sizing happens here because the dialog window exists by onStart; on a 1080 px wide screen
     * the width becomes 972 px.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay()
                    .getMetrics(metrics);

            Window window = dialog.getWindow();
            window.setLayout((int) (metrics.widthPixels * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private Runnable mPublishRunnable = new Runnable() {

        @Override
        public void run() {

            // Only while playing are the bar and labels updated, so a paused track keeps its last
            // values.
            if (player.isPlaying()) {
                // Skips updates when the reported position runs past the duration, so the bar
                // never goes beyond its max.
                if (player.getCurrentPosition() <= player.getDuration()) {
                    seek_play.setProgress(player.getCurrentPosition());
                    tvTime.setText(Utils.formatTime("mm:ss", player.getCurrentPosition()));
                    tvTimeMax.setText(Utils.formatTime("mm:ss", player.getDuration()));
                }
            }
            // Reschedules itself every 100 ms until the close button or onDestroyView removes it,
            // so the progress bar and time labels keep refreshing even while playback is paused.
            mHandler.postDelayed(this, 100);
        }
    };
}
