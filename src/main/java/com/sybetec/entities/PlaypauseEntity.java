/*
 * Empty EventBus message; posting it toggles Playbackservice between playing and paused.
 */
package com.sybetec.entities;

public class PlaypauseEntity {
}
