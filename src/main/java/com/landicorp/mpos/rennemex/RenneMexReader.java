package com.landicorp.mpos.rennemex;

import android.content.Context;

import com.landicorp.mpos.readerBase.BasicReader;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.mpos.readerBase.basicCommand.GetRandomNum;
import com.landicorp.robert.comm.util.StringUtil;

/** The reader CLDSwiperController drives: the BasicReader, with the JF random-code request. */
public class RenneMexReader extends BasicReader {

    public RenneMexReader(Context context) {
        super(context);
    }

    /**
     * Hands the reader the host's random and a second input for the trade, and gets its random
     * code. The code names no bytes for it: it is the random-code command with P1 01, DF01 the
     * first input, DF02 the second (chosen here and shared with the stand-in reader).
     */
    public void getRandomCode_JF(byte[] random, byte[] extra, BasicReaderListeners.GetRandomCodeListener listener) {
        GetRandomNum cmd = new GetRandomNum();
        // P1 01 selects the JF variant of the random-code command, and it must be set before
        // execCommand builds the request.
        cmd.setP1((byte) 1);
        // random is the first input (DF01); extra is added directly as the second input (DF02).
        cmd.inputParam = random;
        cmd.addDataCell("DF02", StringUtil.byte2HexStr(extra));
        // The same listener receives both the error and the random code.
        cmd.onErrorListener = listener;
        cmd.getRandomCodeListener = listener;
        execCommand(cmd);
    }
}
