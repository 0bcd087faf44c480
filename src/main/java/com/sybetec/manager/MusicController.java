package com.sybetec.manager;

import com.sybetec.entities.SongsData;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist that the app hands to Playbackservice, and the song it is playing.
 */
public class MusicController {

    public static List<SongsData> mPlayList = new ArrayList<>();

    public static SongsData playingSongDetail = null;
}
