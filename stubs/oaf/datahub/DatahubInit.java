package oaf.datahub;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;
import oaf.datahub.protocol.ResponseData;

/**
 * Stands in for the datahub (outside code), the SDK's link to the mPOS: once connected to the
 * mPOS's streams, it sends each RequestData posted on EventBus as a frame, and posts each frame
 * the mPOS sends back as a ResponseData, from its own reading thread.
 */
public class DatahubInit {
    private static final DatahubInit instance = new DatahubInit();
    private OutputStream out;

    public static DatahubInit getInstance() {
        return instance;
    }

    public synchronized void connect(final InputStream in, OutputStream out) {
        this.out = out;
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        byte[][] frame = PackageUtils.read(in);
                        EventBus.getDefault().post(new ResponseData(frame[0], frame[1]));
                    }
                } catch (IOException e) {
                    // The link has closed.
                }
            }
        }, "datahub");
        reader.setDaemon(true);
        reader.start();
    }

    public void onEvent(RequestData request) {
        send(request.getCmd(), request.getData());
    }

    public void requestResetMpos(byte[] cmd) {
        send(cmd, new byte[0]);
    }

    private synchronized void send(byte[] cmd, byte[] data) {
        try {
            PackageUtils.write(out, cmd, data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
