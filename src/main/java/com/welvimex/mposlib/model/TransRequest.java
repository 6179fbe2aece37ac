/*
 * Bundles an outgoing Frame with its ResultListener, state and send count; timeoutMs defaults to
 * 1000.
 */
package com.welvimex.mposlib.model;

public class TransRequest {

    // 响应监听器
    public ResultListener listener;
    // 发送的数据帧
    public Frame packet;
    // 请求状态
    public int state;
    // 请求次数.表示该条请求发送了几次
    public int retries = 0;
    // 请求超时时间
    public int timeoutMs = 1 * 1000;
}
