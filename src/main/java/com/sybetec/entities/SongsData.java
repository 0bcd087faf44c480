/*
 * Immutable once built: the constructor sets all five strings and only getters follow.
 */
package com.sybetec.entities;

/**
 * One song of the playlist.
 */
public class SongsData {

    private String songname;
    private String movie;
    private String casting;
    /**
     * May be null; the playlist runner stores an empty poster field as null.
     */
    private String poster;
    /**
     * Used as the media player's data source; an empty link makes the service skip the song.
     */
    private String link;

    public SongsData(String songname, String movie, String casting, String poster, String link) {
        this.songname = songname;
        this.movie = movie;
        this.casting = casting;
        this.poster = poster;
        this.link = link;
    }

    public String getSongname() {
        return songname;
    }

    public String getMovie() {
        return movie;
    }

    public String getCasting() {
        return casting;
    }

    public String getPoster() {
        return poster;
    }

    public String getLink() {
        return link;
    }
}
