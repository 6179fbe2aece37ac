package com.cylalix.audio.driver.core.dovila.audio;

/**
 * The playing side of driver D, one frame at a time: beginWrite, write while getState is 3
 * (playing), endWrite, release.
 */
public interface AudioPlayer {
    void start();

    void stop();

    /**
     * -1 once stopped: nothing is played until start.
     */
    int getWriteStatus();

    void beginWrite();

    int write(short[] samples, int offset, int length);

    void endWrite();

    /**
     * 3 is AudioTrack.PLAYSTATE_PLAYING. A write made in any other state does not play.
     */
    int getState();

    void release();
}
