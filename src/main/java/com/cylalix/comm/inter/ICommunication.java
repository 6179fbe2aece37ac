package com.cylalix.comm.inter;

/**
 * One reader transport (audio jack, Bluetooth, BLE or USB) as the host drives it.
 *
 * @param <T> the result of init
 * @param <V> the host's context
 * @param <D> the arguments of init and connect
 */
public interface ICommunication<T, V, D> {
    T init(V context, D... params);

    /**
     * param is the transport's own target. DeviceBLEApi takes the reader's address string.
     */
    boolean connect(D param);

    boolean disConnect();

    /**
     * Stops the running exchange. Over BLE this means sending an abort message.
     */
    boolean cancel();

    /**
     * Sends one command and waits for the reader's reply; the result is the reply length, or a
     * negative error code.
     */
    int transCommand(byte[] sendBuf, int sendLen, byte[] recvBuf, long timeout);

    /**
     * Calls a driver method by name; the arguments' layout is the transport's own.
     */
    Object callMethod(Object[] params);
}
