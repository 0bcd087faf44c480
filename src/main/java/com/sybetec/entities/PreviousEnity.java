/*
 * Empty EventBus message; posting it makes Playbackservice play the previous song.
 */
package com.sybetec.entities;

public class PreviousEnity {
}
