package app.swipe;

import com.welvimex.mposlib.model.TransData;

import java.util.concurrent.Callable;

/** A Callable that always yields a null result. */
class NullResultTask implements Callable<TransData> {
    final CardReaderDriver driver;
    NullResultTask(CardReaderDriver driver) {
        this.driver = driver;
    }
    /**
     * Every call yields null, so anything waiting on this task must accept a null TransData.
     */
    @Override
    public TransData call(){
        return null;
    }
}
