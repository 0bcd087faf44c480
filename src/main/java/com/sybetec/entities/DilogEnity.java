package com.sybetec.entities;

/**
 * Shows (true) or hides (false) the loading dialog.
 */
public class DilogEnity {

    private boolean show;

    public DilogEnity(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }
}
