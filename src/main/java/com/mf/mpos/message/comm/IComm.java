package com.mf.mpos.message.comm;

import android.content.Context;

/**
 * One link to the reader. send and recv never block for long: recv hands over the bytes already
 * received, up to len, and returns their count.
 */
public interface IComm {
	void init(Context ctx);

	boolean connect(String addr);

	boolean isConnected();

	void disconnect();

	/**
	 * Controler calls this before it drops or replaces this link.
	 */
	void destory();

	int recv(byte[] cache, int offset, int len);

	int send(byte[] data, int offset, int data_len);

	int available();

	void clear();
}
