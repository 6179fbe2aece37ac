/*
 * Turns broadcasts into calls on one CSwiper: headset plug events update its devicestate flag and
 * its stateChangedListener, and the package's own STOP_RECORDING broadcasts carry a numbered stage
 * that is sent on to the matching CSwiper callback. The receiver keeps no state of its own; it
 * only reads and writes the swiper handed to its constructor. The two action checks are separate
 * if blocks, so any intent is handled by at most one of them.
 */
package com.elvotro.cswiper4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SwiperEventReceiver extends BroadcastReceiver {

    /**
     * The swiper that every broadcast is routed to. Its logger, state, devicestate and
     * stateChangedListener are read or written directly from onReceive.
     */
    final CSwiper swiper;

    SwiperEventReceiver(CSwiper swiper) {
        this.swiper = swiper;
    }

    //事件接收
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
            int state = intent.getExtras().getInt("state");//耳机拔出0  耳机插入1
            int microphone = intent.getExtras().getInt("microphone");//有麦克风1  无麦克风0
            swiper.logger.debug("----state:"+state+"microphone"+microphone);
            // The extra plug and microphone log line is written only while the swiper is in
            // STATE_RECORDING.
            if (swiper.state == CSwiperControllerState.STATE_RECORDING) {
                swiper.logger.debug("received ACTION_HEADSET_PLUG: "
                        + (state == 0 ? "Unplugged" : "Plugged") +
                        " " + ((microphone == 1) ? "Present" : "NotPresent"));
            }

            // Only 0 and 1 are acted on, so any other state value leaves devicestate and the
            // listener untouched.
            if (state == 0) {
                swiper.logger.debug("\u8033\u673a\u62d4\u51fa");
                //产品已拔出
                swiper.devicestate = false;
                swiper.stateChangedListener.onDeviceUnplugged();
            } else if (state == 1) {
                //产品已插入
                swiper.devicestate = true;

                // A headset without a microphone still sets devicestate to true, but
                // onDevicePlugged is not called.
                if (microphone == 1) {
                    swiper.logger.debug("CSwiper.this: " + swiper);
                    swiper.logger.debug("CSwiper.this.stateChangedListener: " + swiper.stateChangedListener);

                    //有麦插入
                    swiper.stateChangedListener.onDevicePlugged();
                } else {
                    //无麦克风的耳机
                    swiper.logger.debug("\u65e0\u9ea6\u514b\u98ce\u7684\u8033\u673a\u63d2\u5165");
                }
            }
        }
        if (intent.getAction().equals("com.elvotro.cswiper4.STOP_RECORDING")) {

            // Here the "state" extra holds a stage code from 2 to 11 rather than a plug state. The
            // action check above keeps it apart from the headset extra of the same name. Any other
            // code falls to default and does nothing.
            int task = intent.getExtras().getInt("state");
            
            switch (task) {
                case 2:
                    //开始读取，等待设备连接
                    swiper.onWaitingForDevice();
                    break;
                case 3:
                    //设备已连接      
                    swiper.logger.debug("\u5e7f\u64ad\u63a5\u6536\u5668,\u8bf7\u5237\u5361");
                    swiper.onWaitingForCardSwipe();
                    break;
                case 4:
                    //检测到刷卡
                    swiper.onCardSwipeDetected();
                    break;
                case 5:
                    //设备开始解码
                    swiper.onDecodingStart();
                    break;
                case 6:
                    // Cancel (6), timeout (7) and unknown error (8) call pausesCSwiper(false)
                    // before the listener-facing callback, so the swiper is paused before the
                    // caller hears of it.
                    swiper.pausesCSwiper(false);
                    //交易手动取消
                    swiper.onInterrupted();
                    break;
                case 7:
                    //交易超时
                    swiper.pausesCSwiper(false);
                    swiper.onTimeout();
                    break;
                case 8:
                    //未定义异常
                    swiper.pausesCSwiper(false);
                    // The swiper is reset before onError is called. The error code and message are
                    // still read from the intent, so the reset does not affect them.
                    swiper.resetCSwiper();
                    int errCode = intent.getExtras().getInt("errcode");
                    swiper.onError(errCode, intent.getExtras().getString("errormsg"));

                    break;
                 case 9:
                    //解码失败//磁条卡读取错误
                     int errorCode = intent.getExtras().getInt("errresult");
                    // Only a plain swipe failure (1) leaves the swiper running. Codes 2 to 4
                    // report the error first and then pause and reset. An unlisted errresult
                    // reports nothing.
                    switch (errorCode) {
                         case 1://刷卡失败
                             swiper.onDecodeError(DecodeResult.DECODE_SWIPE_FAIL);
                             break;
                         case 2://CRC 校验错误
                             swiper.onDecodeError(DecodeResult.DECODE_CRC_ERROR);
                             swiper.pausesCSwiper(false);
                             swiper.resetCSwiper();
                             break;
                         case 3://通讯错误
                             swiper.onDecodeError(DecodeResult.DECODE_COMM_ERROR);
                             swiper.pausesCSwiper(false);
                             swiper.resetCSwiper();
                                    break;
                         case 4://其他错误
                             swiper.onDecodeError(DecodeResult.DECODE_UNKNOWN_ERROR);
                             swiper.pausesCSwiper(false);
                             swiper.resetCSwiper();
                             break;
                         default:
                         break;
                     }
                 break;
                case 10:
                    //刷卡完成
                    swiper.logger.debug("\u5237\u5361\u6210\u529f");
                    // For a magnetic stripe read, the card type is passed as -1 and the three IC
                    // byte arrays as null. Case 11 fills these from the cardType, cardSeriNo, cvm
                    // and ic55Data extras.
                    swiper.onDecodeCompleted(intent.getExtras().getString("formatID"),
                            intent.getExtras().getString("ksn"),
                            intent.getExtras().getString("encTracks"),
                            intent.getExtras().getInt("track1Length"),
                            intent.getExtras().getInt("track2Length"),
                            intent.getExtras().getInt("track3Length"),
                            intent.getExtras().getString("randomNumber"),
                            intent.getExtras().getString("maskedPAN"),
                            intent.getExtras().getString("pan"),
                            intent.getExtras().getString("expiryDate"),
                            intent.getExtras().getString("cardHolderName"),
                            intent.getExtras().getString("mac"),
                            -1,
                            null,null,null);
                    break;
                case 11:
                    swiper.logger.debug("IC\u5361\u547d\u4ee4\u6210\u529f");
                    // Same extras as case 10, plus the IC card fields. After this call control
                    // runs into default, which only breaks.
                    swiper.onDecodeCompleted(intent.getExtras().getString("formatID"),
                            intent.getExtras().getString("ksn"),
                            intent.getExtras().getString("encTracks"),
                            intent.getExtras().getInt("track1Length"),
                            intent.getExtras().getInt("track2Length"),
                            intent.getExtras().getInt("track3Length"),
                            intent.getExtras().getString("randomNumber"),
                            intent.getExtras().getString("maskedPAN"),
                            intent.getExtras().getString("pan"),
                            intent.getExtras().getString("expiryDate"),
                            intent.getExtras().getString("cardHolderName"),
                            intent.getExtras().getString("mac"),
                            intent.getExtras().getInt("cardType"),
                            intent.getExtras().getByteArray("cardSeriNo"),
                            intent.getExtras().getByteArray("cvm"),
                            intent.getExtras().getByteArray("ic55Data"));
                default:
                    break;
            }
        }
    }
}
