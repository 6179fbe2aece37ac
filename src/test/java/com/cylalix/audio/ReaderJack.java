package com.cylalix.audio;

import com.cylalix.audio.reader.AudioJackReader;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Joins the stand-in reader to the phone's audio: what the AudioTrack plays reaches the reader,
 * and the AudioRecord reads what the reader answers.
 */
final class ReaderJack {
    private ReaderJack() {
    }

    static AudioJackReader plug(String pn) {
        AudioJackReader reader = new AudioJackReader(pn);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> reader.hear(data));
        microphone(reader);
        return reader;
    }

    /**
     * Only the microphone line: the reader never hears a command, so it never answers.
     */
    static void microphone(AudioJackReader reader) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                return reader.record(buffer, offset, size);
            }
        });
    }
}
