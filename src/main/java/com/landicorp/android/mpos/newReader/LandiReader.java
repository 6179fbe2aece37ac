package com.landicorp.android.mpos.newReader;

import android.content.Context;

import com.landicorp.mpos.readerBase.BasicReader;

/** The Landi reader an app creates: LandiAbstractReader on the BasicReader. */
public class LandiReader extends LandiAbstractReader {
    // Set by createReaderImpl while the super constructor runs, so it takes no initializer.
    private BasicReader readerImpl;

    public LandiReader(Context context) {
        super(context);
    }

    @Override
    protected void createReaderImpl(Context context) {
        readerImpl = new BasicReader(context);
    }

    @Override
    protected BasicReader getReaderImpl() {
        // Set by the time the constructor returns, since createReaderImpl has run by then.
        return readerImpl;
    }
}
