/*
 * A plain holder of one track's fields with getters and setters. Search parsing fills songid, the
 * names, duration and time, and the link lookup later writes mp3url. The downloaded-files list
 * sets only title and mp3url.
 */
package com.free.mp3.downloader;

import java.io.Serializable;

/**
 * One track: a search result row, or a downloaded file (title and path in mp3url). Serializable so
 * DownloadDialog can carry it in its arguments.
 */
public class Music implements Serializable {
    private String songid;
    private String songname;
    private String artistname;
    /**
     * Length in seconds.
     */
    private int duration;
    /**
     * Display form of duration, such as "04:05" for 245 seconds, set by the search fragments.
     */
    private String time;
    /**
     * A link to fetch, or for a downloaded file its absolute path.
     */
    private String mp3url;
    private String title;

    public String getSongid() {
        return songid;
    }

    public void setSongid(String songid) {
        this.songid = songid;
    }

    public String getSongname() {
        return songname;
    }

    public void setSongname(String songname) {
        this.songname = songname;
    }

    public String getArtistname() {
        return artistname;
    }

    public void setArtistname(String artistname) {
        this.artistname = artistname;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMp3url() {
        return mp3url;
    }

    public void setMp3url(String mp3url) {
        this.mp3url = mp3url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
