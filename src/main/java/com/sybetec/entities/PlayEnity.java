package com.sybetec.entities;

/**
 * Tells whether the player is playing.
 */
public class PlayEnity {

    private boolean playing;

    public PlayEnity(boolean playing) {
        this.playing = playing;
    }

    public boolean isPlaying() {
        return playing;
    }
}
