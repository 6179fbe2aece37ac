/*
 * Reads samples from AudioSource in chunks of up to 44 and hands each chunk to the decoder's queue
 * while the decoder is in state 0. After a read, it pauses in a wait on AudioUtils.recordLock
 * whenever the decoder reports a resend, a retransmission, success or a timeout. Every loop pass
 * holds recordLock, and SendThread sends under the same lock, so the two threads alternate: each
 * one notifies the other, then waits.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.III.input.AudioSource;
import com.cylalix.audio.driver.core.III.media.AudioUtils;
import com.cylalix.audio.driver.core.III.reflect2.FileUtilsReflector;
import com.cylalix.audio.driver.core.III.util.AudioConfig;
import com.cylalix.audio.driver.core.III.util.DecodeTiming;
import com.cylalix.audio.driver.core.III.util.Log2;

/**
 * 有pause功能的recorder
 * 
 * 
 */
public class ReceiveThread extends Thread {
    public static final int READ_OK = 1;
    public static final int READ_ERROR = -1;
    public static final int READ_EMPTY = 0;
    private static final String THREAD_NAME = "ReceiveThread";
    private int status = READ_ERROR;
    private AudioSource reader = new AudioSource();

    private DecodeManager decoder = null;

    private boolean paused = false;
    private int bufferSize = 44;

    private int waitState = 0;

    /**
     * Reused by every read; emitSamples copies the valid part before queuing, so the next read
     * cannot overwrite an array that has already been queued.
     */
    short[] readBuffer = new short[bufferSize];

    private volatile boolean stopped = false;

    /**
     * Queues only while decoder.state is 0 and the read returned data; notify wakes a thread
     * waiting on the queue.
     */
    private void emitSamples(int l) {
        DecodeManager decoder = this.decoder;
        if (decoder.state == 0 && l > 0) {
            decoder.receivedSamples += l;
            short[] result = new short[l];
            System.arraycopy(readBuffer, 0, result, 0, l);

            if (AudioConfig.dumpMode != AudioConfig.DUMP_NONE) {
                try {
                    FileUtilsReflector.appendData(result.clone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            DecodeTiming.markEnqueue();
            synchronized (this.decoder.queue) {
                this.decoder.queue.add(result);
                this.decoder.queue.notify();
            }

        }
    }

    private boolean handleResend() {
        if (decoder.state == 2) {
            Log2.error(THREAD_NAME, "\u5904\u7406\u91cd\u53d1\u5e27,\u6682\u505c\u63a5\u6536\u7ebf\u7a0b");
            waitForDecoder();
            return true;
        }
        return false;
    }

    private boolean handleRetransmit() {
        if (decoder.getResult() == 4) {
            Log2.error(THREAD_NAME, "\u5904\u7406\u91cd\u53d1,\u6682\u505c\u63a5\u6536\u7ebf\u7a0b");
            waitForDecoder();
            return true;
        }
        return false;
    }

    private void handleTimeout() {
        if (decoder.getResult() == 3) {
            Log2.debug("ReceiveThread", "do Timeout!");
            AudioUtils.setRunning(false);

            Log2.error(THREAD_NAME, "\u901a\u8baf\u8d85\u65f6");
            DecodeTiming.endReceive();
            DecodeTiming.endTotal();
            waitForDecoder();

        }
    }

    private void handleDecodeSuccess() {
        if (decoder.state == 1) {
            Log2.debug("ReceiveThread", "decode success");
            decoder.setResult(1);
            DecodeTiming.endReceive();
            DecodeTiming.endTotal();
            waitForDecoder();
        }
    }
    /**
     * Must run while holding AudioUtils.recordLock, as Java requires for notify and wait. It wakes
     * the thread waiting on that lock, marks this thread as waiting (-1) and blocks until it is
     * notified back.
     */
    private void waitForDecoder() {
        AudioUtils.recordLock.notify();
        try {
            setWaitState(-1);
            AudioUtils.recordLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public ReceiveThread(DecodeManager decoder) {
        this.decoder = decoder;
    }

    public AudioSource getReader() {
        return reader;
    }

    public synchronized void setWaitState(int waitState) {
        this.waitState = waitState;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized int getWaitState() {
        return waitState;
    }

    public void requestStop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public int getStatus() {
        return status;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void run() {
        int l = 0;
        while (!stopped) {
            synchronized (AudioUtils.recordLock) {

                // Parks here while AudioUtils is not running; SendThread sets running and notifies
                // once its packet has been played.
                if (!AudioUtils.isRunning()) {
                    try {
                        setWaitState(-1);
                        AudioUtils.recordLock.wait();
                        setWaitState(1);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                DecodeTiming.startRead();
                // The empty block only waits until no other thread holds trackLock before reading.
                synchronized (AudioUtils.trackLock) {

                }

                l = reader.read(readBuffer, 0, bufferSize);

                if (l > 0) {
                    DecodeTiming.readCount++;
                    if (DecodeTiming.readCount % 2000 == 0)
                        Log2.debug(THREAD_NAME, "read buffer:" + l);
                } else {

                    DecodeTiming.readCount++;
                    if (DecodeTiming.readCount % 2000 == 0)
                        Log2.debug(THREAD_NAME, "read buffer:" + l);

                }
                emitSamples(l);

                // Checks run in this order: decoder state 2, then result 4, then state 1 (which
                // sets result 1), then result 3. A match on either of the first two skips the
                // rest, and every match ends in waitForDecoder.
                if (!handleResend()) {
                    if (!handleRetransmit()) {
                        handleDecodeSuccess();
                        handleTimeout();
                    }
                }

            }
        }

    }

}
