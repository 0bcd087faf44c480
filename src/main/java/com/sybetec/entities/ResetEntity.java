/*
 * Empty EventBus message; posting it makes Playbackservice play the first song again.
 */
package com.sybetec.entities;

public class ResetEntity {
}
