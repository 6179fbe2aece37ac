/*
 * Reports download error -11 to the raw manager's dlCallback_temp, reached through the handler's
 * rawRef, on a new thread; a null callback means nothing is reported.
 */
package com.landicorp.liu.comm.api;

class ChannelDownloadErrorMinus11Thread extends Thread {
    final CtrlMessageHandler channelHolder;

    ChannelDownloadErrorMinus11Thread(CtrlMessageHandler outer) {
        channelHolder = outer;
    }

    public void run() {
        if (channelHolder.rawRef.rawManager.dlCallback_temp != null) {
            channelHolder.rawRef.rawManager.dlCallback_temp.onDownloadError(-11);
        }
    }
}
