/*
 * Stand-in for the phone's own Nokia UI API class, which no registry serves: the tone player. A
 * plain stand-in for the device's speaker; it keeps the tune and its state but makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int state;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        state = SOUND_STOPPED;
    }

    /** Plays the tune; 0 loops for ever. */
    public void play(int loops) {
        // Never returns to stopped on its own, unlike the real player.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
