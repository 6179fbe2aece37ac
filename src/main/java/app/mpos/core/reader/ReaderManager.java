package app.mpos.core.reader;

import app.mpos.core.event.SwipeEventHandler;

import com.welvimex.mposlib.connection.ConnectionManager;

/**
 * The shared reader, reached over ConnectionManager's Bluetooth link.
 */
public class ReaderManager {
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares this
     * one reader.
     */
    private static final ReaderManager instance = new ReaderManager();

    public static ReaderManager getInstance() {
        return instance;
    }

    /**
     * The handler is set on ConnectionManager's shared instance, not on this object.
     */
    public void setEventHandler(SwipeEventHandler eventHandler) {
        ConnectionManager.getInstance().setConnectListener(eventHandler);
    }

    /**
     * Connects to the reader. SwipeCardHandler hands on startSwipe's second argument, which takes
     * the place of CardSwiper.bindDevice's address: it is the reader's Bluetooth address.
     */
    public void startRead(String address) {
        ConnectionManager.getInstance().connect(address);
    }

    /**
     * Drops ConnectionManager's shared link, whichever caller opened it.
     */
    public void stopRead() {
        ConnectionManager.getInstance().disconnect();
    }
}
