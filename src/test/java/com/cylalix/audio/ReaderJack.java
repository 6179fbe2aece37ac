package com.cylalix.audio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cylalix.audio.reader.AudioJackReader;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Joins the stand-in reader to the phone's audio: what the AudioTrack plays reaches the reader,
 * and the AudioRecord reads what the reader answers.
 */
public final class ReaderJack {
    private ReaderJack() {
    }

    public static AudioJackReader plug(String pn) {
        AudioJackReader reader = new AudioJackReader(pn);
        // Every AudioTrack write in the process reaches this reader.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> reader.hear(data));
        microphone(reader);
        return reader;
    }

    /**
     * Only the microphone line: the reader never hears a command, so it never answers.
     */
    static void microphone(AudioJackReader reader) {
        // Every AudioRecord created from here on reads the reader's output.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                return reader.record(buffer, offset, size);
            }
        });
    }

    /**
     * Runs the blocking calls off the main thread while the clock, on which the driver's reply
     * timeouts run, moves clockStep milliseconds every 10 ms, and the main looper delivers what was
     * posted to it; gives up after two minutes.
     */
    public static <T> T drive(long clockStep, Callable<T> body) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<T> result = executor.submit(body);
        // The deadline uses wall-clock time, so advancing the shadow clock never ends the wait
        // early.
        long deadline = System.currentTimeMillis() + 120_000;
        try {
            while (!result.isDone()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("the driver did not finish");
                }
                // Each 10 ms of real time moves the shadow clock clockStep ms; a step of 10 keeps
                // reply timeouts roughly in step with real time.
                Thread.sleep(10);
                ShadowSystemClock.advanceBy(Duration.ofMillis(clockStep));
                // Without idling, anything the body waits for on the main looper would never run
                // and the body would hang.
                shadowOf(Looper.getMainLooper()).idle();
            }
            return result.get();
        } catch (ExecutionException e) {
            // AssertionErrors from the body's asserts are rethrown unchanged, so the test reports
            // the body's own failure.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            // Callable.call throws only Exception, so any cause that is not an Error is an
            // Exception.
            throw (Exception) e.getCause();
        } finally {
            // Interrupts a body still running after a failure or timeout.
            executor.shutdownNow();
        }
    }
}
