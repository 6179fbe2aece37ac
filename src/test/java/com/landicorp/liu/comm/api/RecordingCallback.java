package com.landicorp.liu.comm.api;

import static org.junit.Assert.assertEquals;

import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records link and search events as text, in the order they arrive from any thread. */
public class RecordingCallback implements CommunicationCallBack, DeviceSearchListener {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** Waits up to 10 s for the next event and checks it. */
    public void expect(String event) throws InterruptedException {
        assertEquals(event, events.poll(10, TimeUnit.SECONDS));
    }

    public void expectNothingMore() {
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
}
