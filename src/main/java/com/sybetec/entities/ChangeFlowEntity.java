package com.sybetec.entities;

/**
 * Asks the player to seek to curPosition (ms).
 */
public class ChangeFlowEntity {

    private int curPosition;

    public ChangeFlowEntity(int curPosition) {
        this.curPosition = curPosition;
    }

    public int getCurPosition() {
        return curPosition;
    }
}
