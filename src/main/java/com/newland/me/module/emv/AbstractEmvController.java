/*
 * Drives an EMV transaction as a loop over the configured core steps. Each step is turned into a
 * PBOC step number on the shared request, passed to the subclass's runCoreStep, and then handled
 * by the result code the core returns. currentStep is the state shared by runFlow, secondIssuance,
 * the cancel calls and the listener threads. It is changed under the object's lock and read as a
 * volatile, so once FINISHED no path asks the core again or ends it twice. Calls go in this order:
 * the subclass sets transRequest and calls runFlow, and after an online request the caller calls
 * secondIssuance; cancelEmv or doEmvFinish may end it at any point.
 */
package com.newland.me.module.emv;

import com.newland.mtype.Device;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.EmvTransferException;
import com.newland.mtype.module.common.emv.ProcessEmvStepException;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs an EMV transaction through a list of core steps, with the step logic of
 * EmvTransFlowController, and leaves to its subclass how a core step, the second issuance and the
 * end reach the EMV core. The subclass builds transRequest and calls runFlow. The end, the
 * fallback, the online request and errors reach the listener on a shared executor.
 */
public abstract class AbstractEmvController implements EmvTransController {
    /**
     * Result codes read from EmvTransInfo.getExecuteRslt; 0 means the step passed and the loop
     * goes on to the next step.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_APPROVED = 1;
    private static final int RESULT_DECLINED = 2;
    private static final int RESULT_REQUEST_ONLINE = 3;
    private static final int RESULT_TERMINATED = 4;
    private static final int RESULT_RETRY = 254;
    private static final int RESULT_ABORT = 255;
    /**
     * Gives the PBOC step number written into tag DF71 for each core step; a step missing here,
     * such as ONLINE, makes runFlow throw before the core is called.
     */
    private static final Map<EmvStep, Integer> stepToPbocCode = new EnumMap<EmvStep, Integer>(EmvStep.class);
    /**
     * Shared by every controller; the cached pool makes threads as needed and reuses idle ones, so
     * notices run off the caller's thread.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final DeviceLogger logger = DeviceLoggerFactory.getLogger(AbstractEmvController.class);
    /**
     * The tags of the transaction info, which a request asks back.
     */
    protected static final byte[] transContext = EmvCoreModule.encodeTags(EmvTransInfo.getRelativeTags(EmvTransInfo.class));

    static {
        stepToPbocCode.put(EmvStep.SELECT_APPLICATION, 0);
        stepToPbocCode.put(EmvStep.TRANSFER_CONFIRM, 1);
        stepToPbocCode.put(EmvStep.PIN_ENTRY, 4);
        stepToPbocCode.put(EmvStep.PROCESSING, 6);
    }

    protected final Device device;
    protected EmvTransRequest transRequest;
    private final EmvControllerListener listener;
    private final List<EmvStep> steps;
    /**
     * Volatile so runFlow sees a FINISHED set by cancelEmv on another thread once runCoreStep
     * returns.
     */
    private volatile EmvStep currentStep = EmvStep.IDLE;
    /**
     * Carries the core's answer from one step into the next; null makes the first core step start
     * a new transaction.
     */
    private EmvTransInfo transInfo;

    protected AbstractEmvController(Device device, EmvControllerListener listener) {
        // The default list is SELECT_APPLICATION, TRANSFER_CONFIRM, PIN_ENTRY, PROCESSING.
        this(device, listener, EmvTransConfig.getDefault().getSteps());
    }

    /**
     * The list is used as given and its order is the run order; every entry must have a code in
     * stepToPbocCode or runFlow fails at that step.
     */
    protected AbstractEmvController(Device device, EmvControllerListener listener, List<EmvStep> steps) {
        this.device = device;
        this.listener = listener;
        this.steps = steps;
    }

    protected Device getDevice() {
        return device;
    }

    protected abstract EmvModule getEmvModule();

    protected abstract EmvTransInfo runCoreStep(EmvTransRequest request, EmvTransInfo transInfo);

    protected abstract EmvTransInfo runSecondIssuance(EmvTransRequest request, SecondIssuanceRequest secondIssuanceRequest,
            EmvTransInfo transInfo);

    protected abstract void finishCoreStep(EmvTransRequest request, boolean success);

    protected abstract void onFlowEnd();

    /**
     * Starts with data for the reader, such as what the card's block is sealed with.
     */
    public abstract void startEmv(BigDecimal amt, BigDecimal cashback, boolean issuerAuthFlag, byte[] data);

    @Override
    public void startEmv(BigDecimal amt, BigDecimal cashback, boolean issuerAuthFlag) {
        startEmv(amt, cashback, issuerAuthFlag, null);
    }

    @Override
    public void startEmv(int channel, int showRLPaySign, BigDecimal payTotal, boolean isOnline) {
        throw new UnsupportedOperationException("not support this application yet!");
    }

    @Override
    public void selectApplication(byte[] selectData) {
        throw new UnsupportedOperationException("not support this application yet!");
    }

    @Override
    public void transferConfirm(boolean isConfirmed) {
        throw new UnsupportedOperationException("not support this application yet!");
    }

    @Override
    public void sendPinInputResult(int pinInputStatus, byte[] pin) {
    }

    /**
     * Runs transRequest through the steps and acts on each result: an online request while
     * processing hands over to the listener; declined or aborted ends unsuccessfully; approved while
     * processing ends successfully; retry falls back; another code but 0 is an error. After the
     * last step the transaction ends successfully.
     */
    protected void runFlow() {
        // Cleared so a new run starts a new core transaction instead of continuing the last one.
        transInfo = null;
        try {
            // With the default list, IDLE is not in it (indexOf -1, plus 1 gives 0), so
            // SELECT_APPLICATION comes first; after PROCESSING the index 4 equals the size, so
            // FINISHED stops the loop.
            for (EmvStep step = EmvStep.IDLE.next(steps); step != EmvStep.FINISHED; step = step.next(steps)) {
                Integer pbocStep = stepToPbocCode.get(step);
                if (pbocStep == null) {
                    throw new EmvTransferException("unknown step translate to pboc step:" + step);
                }
                // The check and the set share the lock so a cancel between steps is seen. The
                // transInfo test lets the first step run even when FINISHED is left over from an
                // earlier run.
                synchronized (this) {
                    if (transInfo != null && currentStep == EmvStep.FINISHED) {
                        return;
                    }
                    currentStep = step;
                }
                transRequest.setPbocStep(pbocStep);
                transInfo = runCoreStep(transRequest, transInfo);
                // A cancel during the core call sets FINISHED; the result is then dropped and the
                // listener hears nothing.
                if (currentStep == EmvStep.FINISHED) {
                    return;
                }
                int result = resultOf(transInfo);
                // PROCESSING answering 3 moves to ONLINE and returns, leaving the core open until
                // secondIssuance or a cancel ends it.
                if (step == EmvStep.PROCESSING && result == RESULT_REQUEST_ONLINE) {
                    synchronized (this) {
                        if (currentStep == EmvStep.FINISHED) {
                            return;
                        }
                        currentStep = EmvStep.ONLINE;
                    }
                    // Fixes the info the listener gets, since secondIssuance may replace transInfo
                    // before the pool runs the notice.
                    final EmvTransInfo onlineInfo = transInfo;
                    notifyListener(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRequestOnline(AbstractEmvController.this, onlineInfo);
                        }
                    });
                    return;
                }
                // Declined (2) or aborted (255) ends unsuccessfully at any step. Approved (1) ends
                // successfully only at PROCESSING; at TRANSFER_CONFIRM it is not 0, so it falls
                // through to the error below.
                if (result == RESULT_DECLINED || result == RESULT_ABORT || step == EmvStep.PROCESSING && result == RESULT_APPROVED) {
                    end(result != RESULT_DECLINED && result != RESULT_ABORT);
                    return;
                }
                // Retry (254) closes the core unsuccessfully and asks the listener to fall back;
                // onEmvFinished is not called.
                if (result == RESULT_RETRY) {
                    endCoreStep(false);
                    final EmvTransInfo fallbackInfo = transInfo;
                    notifyListener(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFallback(fallbackInfo);
                        }
                    });
                    return;
                }
                // Catches codes such as 3 before PROCESSING, or 4 anywhere in this loop.
                if (result != RESULT_OK) {
                    throw new ProcessEmvStepException(result, "unknown processingCode:" + result + ",currentStep:" + step);
                }
            }
            // Reached only when every step answered 0.
            end(true);
        } catch (Exception e) {
            // Any exception, including a missing step code or a null result, closes the core and
            // reaches the listener's onError.
            fail(e);
        }
    }

    /**
     * Only after the online request: approved ends successfully, declined or terminated
     * unsuccessfully, any other code is an error.
     */
    @Override
    public EmvTransInfo secondIssuance(SecondIssuanceRequest request) {
        // Only one call can pass from ONLINE; a second call, or one after a cancel, throws before
        // the core is touched.
        synchronized (this) {
            if (currentStep != EmvStep.ONLINE) {
                throw new EmvTransferException("not accepted step:" + currentStep);
            }
            currentStep = EmvStep.SECOND_ISSUANCE;
        }
        try {
            transInfo = runSecondIssuance(transRequest, request, transInfo);
            int result = resultOf(transInfo);
            // Terminated (4) ends unsuccessfully like declined; 0 or 3 here count as errors.
            if (result != RESULT_APPROVED && result != RESULT_DECLINED && result != RESULT_TERMINATED) {
                throw new ProcessEmvStepException(result, "unknown processingCode:" + result + ",currentStep:" + currentStep);
            }
            end(result == RESULT_APPROVED);
        } catch (Exception e) {
            // The error reaches the listener asynchronously; the method still returns transInfo,
            // which is the earlier step's info if runSecondIssuance threw.
            fail(e);
        }
        return transInfo;
    }

    @Override
    public void secondIssuanceMe11(SecondIssuanceRequest request) {
        secondIssuance(request);
    }

    /**
     * Ends the transaction on the core at once; the listener isn't told.
     */
    @Override
    public void cancelEmv() {
        endCoreStep(false);
    }

    @Override
    public void cancelEmv(boolean auto) {
        cancelEmv();
    }

    @Override
    public void doEmvFinish(boolean success) {
        // Closes the core with the caller's flag, without a listener notice, and does nothing once
        // FINISHED.
        endCoreStep(success);
    }

    private int resultOf(EmvTransInfo info) {
        // A missing info or code becomes a ProcessEmvStepException with code -1, which runFlow and
        // secondIssuance send to fail.
        if (info == null || info.getExecuteRslt() == null) {
            throw new ProcessEmvStepException(-1, "processing meet unknown rslt:"
                    + (info == null ? "transInfo == null" : "processCode == null"));
        }
        return info.getExecuteRslt();
    }

    private void end(final boolean success) {
        // The core is closed before the notice is queued, so the listener never sees a transaction
        // still open on the core.
        endCoreStep(success);
        final EmvTransInfo finishedInfo = transInfo;
        notifyListener(new Runnable() {
            @Override
            public void run() {
                listener.onEmvFinished(success, finishedInfo);
            }
        });
    }

    /**
     * Once FINISHED the core isn't asked again.
     */
    private void endCoreStep(boolean success) {
        synchronized (this) {
            if (currentStep == EmvStep.FINISHED) {
                return;
            }
            currentStep = EmvStep.FINISHED;
        }
        try {
            // onFlowEnd runs even when finishCoreStep throws; the exception still goes on to the
            // caller.
            finishCoreStep(transRequest, success);
        } finally {
            onFlowEnd();
        }
    }

    private void fail(final Exception e) {
        try {
            // A failure while closing is only logged, so the first error still reaches the
            // listener.
            endCoreStep(false);
        } catch (Exception finishError) {
            logger.error("invoke emv finish command failed!", finishError);
        }
        // Runs directly rather than through notifyListener, so a failing onError is only logged
        // and cannot call fail again in a loop.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onError(AbstractEmvController.this, e);
                } catch (Exception listenerError) {
                    logger.error("do listener onEmvError meeting error!", listenerError);
                }
            }
        });
    }

    /**
     * A listener that fails ends the transaction with an error.
     */
    private void notifyListener(final Runnable notice) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    notice.run();
                } catch (Exception e) {
                    // fail closes the core first; since it is already FINISHED, a listener
                    // throwing in onEmvFinished or onFallback only adds an onError notice.
                    fail(e);
                }
            }
        });
    }
}
