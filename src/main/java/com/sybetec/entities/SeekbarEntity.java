package com.sybetec.entities;

/**
 * The playback position and the song's duration (ms), for the seek bar.
 */
public class SeekbarEntity {

    private int position;
    private int duration;

    public SeekbarEntity(int position, int duration) {
        this.position = position;
        this.duration = duration;
    }

    public int getPosition() {
        return position;
    }

    public int getDuration() {
        return duration;
    }
}
