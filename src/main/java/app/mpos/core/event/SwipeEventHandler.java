package app.mpos.core.event;

import com.welvimex.mposlib.listener.DeviceConnectListener;

/**
 * Handles the reader link's events for a SwipeController.
 */
public interface SwipeEventHandler extends DeviceConnectListener {
}
