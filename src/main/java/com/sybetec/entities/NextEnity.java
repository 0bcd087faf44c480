/*
 * Empty EventBus message; posting it makes Playbackservice play the next song.
 */
package com.sybetec.entities;

public class NextEnity {
}
