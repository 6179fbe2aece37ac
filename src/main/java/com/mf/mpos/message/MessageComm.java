package com.mf.mpos.message;

import android.content.Context;

import com.mf.mpos.message.comm.IComm;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.util.Misc;

/**
 * Runs one exchange at a time with the reader over the IComm of the connect mode: the command
 * goes out, then the reply is awaited until it comes, the time is up or CancelComm is called.
 */
public class MessageComm {
	static final String TAG = "MessageComm";
	public static final int DEFAULT_TIMEOUT = 5000;

	public static Context s_appcontext;
	public static volatile boolean iscancel = false;
	static IComm comm;

	public static void setcancel(boolean cancel) {
		iscancel = cancel;
	}

	public static IComm getComm() {
		return comm;
	}

	public static void setComm(IComm c) {
		comm = c;
	}

	public static MessageRecv blue_comm_prc(MessageSend send) {
		return blue_comm_prc(send, DEFAULT_TIMEOUT, null);
	}

	/**
	 * Step frames that come while waiting go to step, when given. A cancel that came before the
	 * exchange started does not end it.
	 */
	public static synchronized MessageRecv blue_comm_prc(MessageSend send, int timeoutMs,
			ReadCardParam.onStepListener step) {
		IComm c = comm;
		if (c == null || !c.isConnected())
			return new MessageRecv(CommEnum.COMMRET.CONNFAIL);
		// Cleared here, so only a CancelComm during this exchange ends it.
		iscancel = false;
		// Drops stale bytes, so an earlier reply is not taken for this one.
		c.clear();
		byte[] out = send.pack();
		Misc.traceHex(TAG, "send", out);
		if (c.send(out, 0, out.length) != out.length)
			return new MessageRecv(CommEnum.COMMRET.OTHERERR);
		byte[] buf = new byte[1024];
		int len = 0;
		// A fixed deadline: step and foreign frames do not extend it.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			if (iscancel)
				return new MessageRecv(CommEnum.COMMRET.CANCEL);
			if (System.currentTimeMillis() > end)
				return new MessageRecv(CommEnum.COMMRET.TIMEOUT);
			// Doubles when full, 1024 to 2048, so a longer reply still fits.
			if (len == buf.length)
				buf = Misc.getByteArray(buf, 0, buf.length * 2);
			int n = c.recv(buf, len, buf.length - len);
			if (n <= 0) {
				Misc.Sleep(5);
				continue;
			}
			len += n;
			int flen;
			// buf may hold several frames; each is taken before the next recv.
			while ((flen = MessageRecv.frameLength(buf, len)) != 0) {
				if (flen > 0) {
					Misc.traceHex(TAG, "recv", buf, flen);
					MessageRecv r = MessageRecv.parse(buf, flen);
					// Matched by command code alone; a frame for another command is dropped.
					if (r.getCmd() == send.getCmd())
						return r;
					if (r.getCmd() == MessageSend.CMD_STEP && step != null)
						step.onStep(r.readByte());
				} else {
					// A byte that starts no frame, or a damaged frame's first byte, is skipped
					// alone to reach the next STX.
					flen = 1;
				}
				len -= flen;
				// Moves the rest to buf[0], where frameLength expects a frame start.
				System.arraycopy(buf, flen, buf, 0, len);
			}
		}
	}
}
