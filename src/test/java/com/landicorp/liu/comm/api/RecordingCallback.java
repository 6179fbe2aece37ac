/*
 * Turns each callback from the link, search, download and calibration interfaces into a short text
 * event on one shared queue. Tests then take events off the queue with expect or expectInAnyOrder
 * and end with expectNothingMore. Callbacks may run on any thread, so the queue is the only state
 * they share with the test thread, apart from the calibrated field.
 */
package com.landicorp.liu.comm.api;

import static org.junit.Assert.assertEquals;

import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records link, search, download and calibration events as text, in the order they arrive from any thread. */
public class RecordingCallback implements CommunicationCallBack, DeviceSearchListener, DownloadCallback,
        CalibrateParamCallback {
    /**
     * The queue is unbounded and thread-safe. Callback threads add to it without blocking, and the
     * test thread polls it.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** Waits up to 10 s for the next event and checks it. */
    public void expect(String event) throws InterruptedException {
        // poll returns null after the 10 s wait, so an event that never comes fails as a mismatch
        // against null and does not hang the test.
        assertEquals(event, events.poll(10, TimeUnit.SECONDS));
    }

    /** Waits for the next events, which may come in any order (each on a thread of its own). */
    public void expectInAnyOrder(String... expected) throws InterruptedException {
        // The method takes exactly as many events as were asked for. Sorting both lists removes
        // order from the check, but the number of each event must still match.
        List<String> got = new ArrayList<>();
        for (int i = 0; i < expected.length; i++) {
            got.add(events.poll(10, TimeUnit.SECONDS));
        }
        List<String> wanted = new ArrayList<>(Arrays.asList(expected));
        Collections.sort(wanted);
        got.sort(null);
        assertEquals(wanted, got);
    }

    public void expectNothingMore() {
        // The poll does not wait, so this checks only events already queued. A late callback that
        // comes after the call goes unnoticed.
        assertEquals(null, events.poll());
    }

    @Override
    public void onSendOK() {
        events.add("sendOK");
    }

    @Override
    public void onProgress(byte[] message) {
        events.add("progress:" + StringUtil.byte2HexStr(message));
    }

    @Override
    public void onReceive(byte[] data) {
        events.add("receive:" + StringUtil.byte2HexStr(data));
    }

    @Override
    public void onTimeout() {
        events.add("timeout");
    }

    @Override
    public void onError(int code, String details) {
        // Only the code is recorded. The details text is dropped, so tests compare error codes
        // alone.
        events.add("error:" + code);
    }

    @Override
    public void onHealthDataChange(byte[] data) {
        events.add("health:" + StringUtil.byte2HexStr(data));
    }

    @Override
    public void discoverOneDevice(DeviceInfo info) {
        events.add("found:" + info.getName() + "/" + info.getIdentifier() + "/" + info.getRSSI());
    }

    @Override
    public void discoverComplete() {
        events.add("complete");
    }

    @Override
    public void onDownloadProgress(int current, int total) {
        events.add("download:" + current + "/" + total);
    }

    @Override
    public void onDownloadError(int errorCode) {
        events.add("download error:" + errorCode);
    }

    @Override
    public void onDownloadComplete() {
        events.add("download complete");
    }

    @Override
    public void onInformation(String information) {
        // The text itself is not kept, only the fact that information arrived.
        events.add("information");
    }

    @Override
    public void onProgress(double progress) {
        // The progress is rounded to a whole number, so 49.6 is recorded as calibrate:50.
        events.add("calibrate:" + Math.round(progress));
    }

    /** The parameter of the last calibration that completed. */
    public volatile CommParameter calibrated;

    @Override
    public void onComplete(int result, CommParameter parameter) {
        // The parameter is stored before the event is queued. A test that has taken "calibrate
        // complete" from the queue then reads this parameter, and volatile makes the write visible
        // across threads.
        calibrated = parameter;
        events.add("calibrate complete:" + result);
    }
}
