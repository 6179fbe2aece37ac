package app.mpos.core.api;

import com.welvimex.mposlib.callback.SwiperCallback;

/**
 * The app's listener of a SwipeController; it receives the same outcomes as a CardSwiper callback.
 */
public interface SwipeListener extends SwiperCallback {
}
