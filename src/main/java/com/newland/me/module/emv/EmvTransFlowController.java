/*
 * Runs an EMV transaction as a state machine over the device's EMV core module. startTransfer
 * builds the request; advanceStep then picks the next EmvStep, maps it to a core step code, and
 * runs that core step synchronously. It passes the result to a per-step handler, which finishes,
 * falls back or calls advanceStep again. The shared state is currentStep, transInfo and
 * pbocRequest, updated by each step; an online result moves through ONLINE and SECOND_ISSUANCE.
 * Finish, fallback, error and online-request notifications are posted to a static thread pool.
 * Failures go through handleError, which finishes the kernel at most once and then reports the
 * error.
 */
package com.newland.me.module.emv;

import com.newland.me.command.pin.PinInputCommand;
import com.newland.me.command.serializer.IntegerSerializer;
import com.newland.me.external.me11.cardreader.Me11ExternalModule;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.EmvTransferException;
import com.newland.mtype.module.common.emv.OnlinePinConfig;
import com.newland.mtype.module.common.emv.ProcessEmvStepException;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class EmvTransFlowController implements EmvTransController {
    /**
     * Execute-result codes read from EmvTransInfo.getExecuteRslt(). RESULT_RETRY leads to a
     * fallback, while RESULT_ABORT and RESULT_DECLINED end the transaction unsuccessfully.
     */
    private static final int RESULT_ABORT = 255;
    private static final int RESULT_RETRY = 254;
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAX_POOL_SIZE = 64;
    private static final int KEEP_ALIVE_SECONDS = 1;
    private static final int CARD_INTERFACE_CONTACT = 0;
    private static final int CARD_INTERFACE_CONTACTLESS = 1;
    private static final int ENTER_DISABLED = 0;
    private static final int ENTER_ENABLED = 1;
    private static final int PBOC_STEP_SELECT_APPLICATION = 0;
    private static final int PBOC_STEP_TRANSFER_CONFIRM = 1;
    private static final int PBOC_STEP_PIN_ENTRY = 4;
    private static final int PBOC_STEP_PROCESSING = 6;
    private static final int RESULT_OK = 0;
    private static final int RESULT_APPROVED = 1;
    private static final int RESULT_DECLINED = 2;
    private static final int RESULT_REQUEST_ONLINE = 3;
    private static final int RESULT_TERMINATED = 4;
    /**
     * The queue is bounded at 10. Under ThreadPoolExecutor rules, threads beyond the five core
     * threads are only started once 10 tasks are waiting. With 64 threads busy and a full queue,
     * further notifications are rejected with RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "EMV EXECUTOR -" + counter.getAndIncrement());
        }
    };
    /**
     * The pool is static, so every controller instance shares it. Its threads are named "EMV
     * EXECUTOR -1", "-2" and so on, from the shared counter.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, workQueue, threadFactory);
    private static DeviceLogger logger = DeviceLoggerFactory.getLogger(DefaultEmvTransController.class);
    /**
     * Only these four steps can be sent to the core module; advanceStep throws for any other step
     * it would run.
     */
    private static Map<EmvStep, Integer> stepToPbocCode = new HashMap<EmvStep, Integer>();
    /**
     * Computed once in the static block and attached to every request built by any instance.
     */
    private static byte[] transContext;

    static {
        stepToPbocCode.put(EmvStep.SELECT_APPLICATION, PBOC_STEP_SELECT_APPLICATION);
        stepToPbocCode.put(EmvStep.TRANSFER_CONFIRM, PBOC_STEP_TRANSFER_CONFIRM);
        stepToPbocCode.put(EmvStep.PIN_ENTRY, PBOC_STEP_PIN_ENTRY);
        stepToPbocCode.put(EmvStep.PROCESSING, PBOC_STEP_PROCESSING);
        transContext = EmvCoreModule.encodeTags(EmvTransInfo.getRelativeTags(EmvTransInfo.class));
        logger.debug("trans context:" + Dump.getHexDump(transContext));
    }

    /**
     * Starts at IDLE. FINISHED is checked by finishEmv so that the kernel's finish command is sent
     * at most once per transaction.
     */
    private volatile EmvStep currentStep = EmvStep.IDLE;
    private final Map<EmvStep, StepCallback> stepHandlers = new HashMap<EmvStep, StepCallback>();
    private SecondIssuanceRequest secondIssuanceRequest;
    private EmvTransInfo transInfo = null;
    /**
     * Set when the PROCESSING step returns RESULT_REQUEST_ONLINE. It makes advanceStep go to
     * ONLINE instead of FINISHED after PROCESSING.
     */
    private boolean secondIssuancePending = false;
    /**
     * Stays empty unless the package-private constructor supplies a sequence. It is passed to
     * EmvStep.next to choose each following step.
     */
    private List<EmvStep> stepSequence = new ArrayList<EmvStep>();
    private EmvCoreModule emvModule;
    private EmvTransRequest pbocRequest;
    private Device device;
    private EmvControllerListener listener;

    /**
     * Resolves the COMMON_EMV module once and casts it to EmvCoreModule; a different module type
     * fails here with ClassCastException.
     */
    private EmvTransFlowController(Device device, EmvControllerListener listener) {
        this.listener = listener;
        this.device = device;
        this.emvModule = (EmvCoreModule) device.getStandardModule(ModuleType.COMMON_EMV);
        initStepHandlers();
    }

    EmvTransFlowController(Device device, EmvControllerListener listener, List<EmvStep> stepSequence) {
        this(device, listener);
        this.stepSequence = stepSequence;
        initStepHandlers();
    }

    /**
     * Rounds half-up to two decimals and scales by 100, so 0.005 becomes 0.01, then "1". Amounts
     * above 999999999999 minor units are rejected.
     */
    private String formatAmount(BigDecimal amt) {
        BigInteger intVal = amt.setScale(2, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).toBigInteger();
        if (intVal.compareTo(BigInteger.valueOf(999999999999L)) > 0) {
            throw new IllegalArgumentException("amt out of range:" + intVal);
        }
        return intVal.toString();
    }

    /**
     * Accepted only while in PROCESSING; any other step throws, and when reached from advanceStep
     * that exception ends in handleError. The listener is told asynchronously, after the step has
     * already moved to ONLINE.
     */
    private void requestOnline(EmvTransInfo transInfo) {
        synchronized (currentStep) {
            if (currentStep != EmvStep.PROCESSING) {
                throw new EmvTransferException("not accepted step:" + currentStep);
            }
            currentStep = EmvStep.ONLINE;
        }
        notifyOnlineRequest(transInfo);
    }

    /**
     * Finish failures are only logged, and the finally block makes sure the original error is
     * always reported. Because finishEmv is guarded by FINISHED, an error after completion sends
     * no second finish command.
     */
    private void handleError(Exception e) {
        try {
            finishEmv(false);
        } catch (Exception ee) {
            logger.error("invoke emv finish command failed!", ee);
        } finally {
            notifyError(e);
        }
    }

    /**
     * The first call marks the transaction FINISHED and sends the finish command; later calls
     * return at once. For example, if completeStep runs and then a listener error reaches
     * handleError, only one finish command goes to the module.
     */
    private void finishEmv(boolean success) {
        synchronized (currentStep) {
            if (currentStep == EmvStep.FINISHED) {
                return;
            }
            currentStep = EmvStep.FINISHED;
        }
        this.emvModule.finishEmv(success);
    }

    /**
     * Runs on the pool. If the listener throws, handleError finds the step already FINISHED, skips
     * the finish command, and reports the exception through onError.
     */
    private void notifyFinished(final boolean success, final EmvTransInfo emvTransInfo) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onEmvFinished(success, emvTransInfo);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });
    }

    private boolean containsModuleType(ModuleType[] lastSrcState, ModuleType type) {
        for (ModuleType moduleType : lastSrcState) {
            if (type == moduleType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serializes the PIN settings in a fixed order: key index, key type, a zero byte, 20 fill
     * bytes, the BCD length and bytes of the working key, max length, 10 padding bytes, the enter
     * flag, the timeout, and the BCD length and GBK bytes of the prompt. Returns null for a null
     * config. Any failure is wrapped in EmvTransferException, including a null working key, bad
     * padding, or a null prompt.
     */
    private byte[] buildPinPayload(OnlinePinConfig pinConfig) {
        try {
            byte[] pinpadMKak;
            if (pinConfig != null) {
                ByteArrayOutputStream bais = new ByteArrayOutputStream();
                WorkingKey pinEncryptionKey = pinConfig.getWorkingKey();
                if (pinEncryptionKey == null) {
                    throw new IllegalArgumentException("wk should not be null!");
                }
                int mkIndex;
                // The index is read the same way in both branches; only the key bytes differ.
                // Without an outside working key the array is empty, so the length field written
                // below is zero.
                if (pinEncryptionKey.isUsingOutWK()) {
                    mkIndex = pinEncryptionKey.getIndex();
                    pinpadMKak = pinEncryptionKey.getWk();
                } else {
                    mkIndex = pinEncryptionKey.getIndex();
                    pinpadMKak = new byte[0];
                }

                PinManageType keyType = pinConfig.getPinManageType();
                int maxInputLen = pinConfig.getInputMaxLen();
                byte[] pinPadding = pinConfig.getPinPadding();
                boolean bypassEnabled = pinConfig.isEnterEnabled();
                int timeOut = pinConfig.getTimeout();
                String promptText = pinConfig.getDisplayContent();
                IntegerSerializer qppm = new IntegerSerializer();
                //write mk index
                bais.write(qppm.pack(mkIndex));
                //write keytype
                bais.write(new PinInputCommand.PinManageTypeSerializer().pack(keyType));
                bais.write(0x00);
                //20 bytes filled with 0x46
                byte[] pinpadMK = new byte[0x14];
                Arrays.fill(pinpadMK, (byte) 0x46);
                bais.write(pinpadMK);
                //working key length and data
                bais.write(ISOUtils.intToBCD(pinpadMKak.length, 4, true));
                bais.write(pinpadMKak);
                //max input len
                bais.write(qppm.pack(maxInputLen));
                //pin padding
                if (pinPadding == null) {
                    // A missing padding defaults to ten zero bytes. Any supplied padding must be
                    // exactly ten bytes or the payload is refused.
                    pinPadding = new byte[0x0a];
                    Arrays.fill(pinPadding, (byte) 0x00);
                }
                if (pinPadding.length != 0x0a) {
                    throw new EmvTransferException("pin padding length should be " + 0x0a + "!");
                }
                bais.write(pinPadding);
                //enter enabled flag
                bais.write(bypassEnabled ? qppm.pack(1) : qppm.pack(0));
                bais.write(qppm.pack(timeOut));
                // The prompt length is counted in GBK-encoded bytes, not characters, so characters
                // outside ASCII usually add more than one byte each.
                byte[] promptData = promptText.getBytes("GBK");
                bais.write(ISOUtils.intToBCD(promptData.length, 4, true));
                bais.write(promptData);
                byte[] rslt = bais.toByteArray();
                logger.debug("pin config payload:" + Dump.getHexDump(rslt));
                return rslt;
            }
            return null;
        } catch (Exception e) {
            throw new EmvTransferException("failed to create pinconfg payload:" + e.getMessage(), e);
        }
    }

    /**
     * Builds a fresh request for each transfer. The card interface comes from the ME11 external
     * reader's last read state; contact IC is checked before RF, and a state with neither is
     * refused. A PIN payload is attached only when the core module reports an online PIN config.
     */
    private void prepareTransfer(int transType, int mp,
                                 BigDecimal amt, BigDecimal cashback, boolean issuerAuthFlag) {
        pbocRequest = new EmvTransRequest();
        Me11ExternalModule me11Module = getMe11Module();
        ModuleType[] lastSrcState = me11Module.getLastCardReadState();
        if (lastSrcState == null) {
            throw new EmvTransferException("get last cardread state failed!");
        }
        if (containsModuleType(lastSrcState, ModuleType.COMMON_ICCARD)) {
            pbocRequest.setCardInterface(0);
        } else if (containsModuleType(lastSrcState, ModuleType.COMMON_RFCARD)) {
            pbocRequest.setCardInterface(1);
        } else {
            throw new EmvTransferException("Magnetic card should not start an emv transfer flow!");
        }
        pbocRequest.setTransType(transType);
        pbocRequest.setProcessMode(mp);
        if (amt != null) {
            pbocRequest.setAmount(formatAmount(amt));
        }
        if (cashback != null) {
            pbocRequest.setCashbackAmount(formatAmount(cashback));
        }
        OnlinePinConfig pinConfig = this.emvModule.getOnlinePinConfig();
        if (issuerAuthFlag) {
            pbocRequest.setOnlineFlag(true);
        } else {
            pbocRequest.setOnlineFlag(false);
        }
        if (pinConfig != null) {
            pbocRequest.setPayload(this.buildPinPayload(pinConfig));
        }
        pbocRequest.setTransContext(transContext);
    }

    private void notifyFallback(final EmvTransInfo emvTransInfo) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onFallback(emvTransInfo);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });
    }

    /**
     * Listener exceptions here are only logged, not passed back to handleError, so a failing
     * onError cannot start an endless cycle of error reports.
     */
    private void notifyError(final Exception e) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onError(EmvTransFlowController.this, e);
                } catch (Exception e) {
                    logger.error("do listener onEmvError meeting error!", e);
                }
            }
        });
    }

    /**
     * The finally block means onEmvFinished is posted even when the finish command fails. In that
     * case the listener also receives onError from handleError.
     */
    private void completeStep(boolean success) {
        try {
            finishEmv(success);
        } catch (Exception e) {
            handleError(e);
        } finally {
            notifyFinished(success, transInfo);
        }
    }

    /**
     * Handlers are keyed by EmvStep. advanceStep looks one up after each core step; a step with no
     * entry makes it throw.
     */
    private void initStepHandlers() {
        stepHandlers.put(EmvStep.SELECT_APPLICATION, new SelectApplicationStep());
        stepHandlers.put(EmvStep.TRANSFER_CONFIRM, new TransferConfirmStep());
        stepHandlers.put(EmvStep.PIN_ENTRY, new PinEntryStep());
        stepHandlers.put(EmvStep.PROCESSING, new UnsupportedStep());
    }

    private void notifyOnlineRequest(final EmvTransInfo transInfo) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onRequestOnline(EmvTransFlowController.this, transInfo);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });
    }

    /**
     * From PROCESSING, the next step is ONLINE if an online result was seen, otherwise FINISHED.
     * Any other step asks EmvStep.next with the configured sequence. A null or FINISHED result
     * completes the transaction successfully. ONLINE and SECOND_ISSUANCE hand off to their own
     * methods. Any other step runs a core step and its handler, which may call this method again.
     * A run of OK results therefore proceeds as nested calls on the caller's thread, and any
     * exception in that chain ends in handleError.
     */
    private void advanceStep() {
        try {
            if (this.currentStep == null) {
                throw new EmvTransferException("current step should not be null!");
            }
            EmvStep nextStep;
            if (this.currentStep == EmvStep.PROCESSING) {
                if (secondIssuancePending) {
                    nextStep = EmvStep.ONLINE;
                } else {
                    nextStep = EmvStep.FINISHED;
                }
            } else {
                nextStep = this.currentStep.next(stepSequence);
            }
            if (nextStep != null) {
                if (nextStep == EmvStep.ONLINE) {
                    requestOnline(transInfo);
                    return;
                } else if (nextStep == EmvStep.SECOND_ISSUANCE) {
                    processSecondIssuance();
                    return;
                } else if (nextStep != EmvStep.FINISHED) {
                    // The step is updated before the core call, so the handler's checks against
                    // currentStep see the step that just ran.
                    currentStep = nextStep;
                    Integer pbocStep = this.stepToPbocCode.get(currentStep);
                    if (pbocStep == null) {
                        throw new EmvTransferException("unknown step translate to pboc step:" + nextStep);
                    }
                    pbocRequest.setPbocStep(pbocStep);
                    // Synchronous call to the core module; the returned info replaces transInfo
                    // and becomes the input to the next step.
                    transInfo = this.emvModule.doEmvCoreStep(this.pbocRequest, this.transInfo);
                    StepCallback stepCallback = this.stepHandlers.get(this.currentStep);
                    if (stepCallback == null) {
                        throw new EmvTransferException("unknown error!,why callback is null!");
                    }
                    stepCallback.execute();
                    return;
                }
            }
            completeStep(true);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Accepted only from ONLINE. An issuer result of approved completes the transaction
     * successfully; declined or terminated completes it unsuccessfully; any other code is reported
     * as an error. A null request throws out of this method, and when reached from advanceStep
     * that throw is caught there.
     */
    private void processSecondIssuance() {
        synchronized (currentStep) {
            if (currentStep != EmvStep.ONLINE) {
                throw new EmvTransferException("not accepted step:" + currentStep);
            }
            currentStep = EmvStep.SECOND_ISSUANCE;
        }
        if (secondIssuanceRequest != null) {
            try {
                transInfo = this.emvModule.secondIssuance(secondIssuanceRequest, transInfo);
                Integer processCode = transInfo.getExecuteRslt();
                if (processCode == null) {
                    throw new ProcessEmvStepException(-1, "processing meet unknown rslt: processCode == null");
                }
                switch (processCode) {
                    case RESULT_DECLINED:
                        completeStep(false);
                        break;
                    case RESULT_APPROVED:
                        completeStep(true);
                        break;
                    case RESULT_TERMINATED:
                        completeStep(false);
                        break;
                    default:
                        throw new ProcessEmvStepException(processCode, "unknown processingCode:" + processCode + ",currentStep:" + currentStep);
                }
            } catch (Exception e) {
                handleError(e);
            }
        } else {
            throw new EmvTransferException("second issuance request should not be null!");
        }
    }

    /**
     * The kernel is finished before the listener hears of the fallback, and onFallback is posted
     * even if the finish command fails.
     */
    private void handleFallback() {
        try {
            finishEmv(false);
        } catch (Exception e) {
            handleError(e);
        } finally {
            notifyFallback(transInfo);
        }
    }

    /**
     * Looked up by name each call and cast; a device without this module yields whatever
     * getExModule returns for an unknown name.
     */
    private Me11ExternalModule getMe11Module() {
        return (Me11ExternalModule) device.getExModule("ME11_EXTERNAL");
    }

    /**
     * Failures while building the request propagate to the caller. Failures once steps are running
     * are reported through the listener instead.
     */
    protected void startTransfer(int transType, int mp,
                                 BigDecimal amt, BigDecimal cashback, boolean issuerAuthFlag) {
        this.prepareTransfer(transType, mp, amt, cashback, issuerAuthFlag);
        advanceStep();
    }


    @Override
    public void selectApplication(byte[] selectData) {
        throw new UnsupportedOperationException("not support this application yet!");
    }

    public void rejectSelection(byte[] reason) {
        throw new UnsupportedOperationException("not support this application yet!");
    }

    @Override
    public void transferConfirm(boolean isConfirmed) {
        throw new UnsupportedOperationException("not support this application yet!");
    }

    @Override
    public void sendPinInputResult(int pinInputStatus, byte[] pin) {
        // do nothing
    }

    /**
     * The channel becomes the transaction type and showRLPaySign the process mode; no cashback is
     * sent.
     */
    @Override
    public void startEmv(int channel, int showRLPaySign, BigDecimal payTotal, boolean isOnline) {
        startTransfer(channel, showRLPaySign, payTotal, null, isOnline);
    }

    @Override
    public void startEmv(BigDecimal amt, BigDecimal cashback, boolean issuerAuthFlag) {
        // An amount of zero or less selects type 49 with mode 13; any positive amount uses type 0
        // with mode 1. For example, 0.00 compares equal to zero, so 49/13 is used. A null amount
        // throws NullPointerException here.
        if (amt.compareTo(new BigDecimal("0.00")) <= 0) {
            startTransfer(49, 13, amt,
                    cashback, issuerAuthFlag);
        } else {
            startTransfer(0, 1, amt, cashback,
                    issuerAuthFlag);
        }
    }

    @Override
    public void cancelEmv() {
        // Calls the module directly, bypassing finishEmv, so currentStep is left as it was.
        this.emvModule.finishEmv(false);
    }

    @Override
    public void cancelEmv(boolean auto) {
    }

    @Override
    public void doEmvFinish(boolean success) {
        this.emvModule.finishEmv(success);
    }

    @Override
    public EmvCardInfo getCardInfo(Set<Integer> integers) {
        return this.emvModule.getCardInfo(integers);
    }

    @Override
    public EmvTransInfo getTransferInfo(Set<Integer> integers) {
        return this.emvModule.getTransferInfo(integers);
    }

    @Override
    public EmvTransInfo secondIssuance(SecondIssuanceRequest request) {
        return null;
    }

    /**
     * Applies the issuer response to the current transInfo without checking currentStep. It maps
     * results the same way as processSecondIssuance: 1 is success, 2 or 4 is failure, and any
     * other code goes to handleError.
     */
    @Override
    public void secondIssuanceMe11(SecondIssuanceRequest request) {
        try {
            transInfo = this.emvModule.secondIssuance(request, transInfo);
            Integer processCode = transInfo.getExecuteRslt();
            if (processCode == null) {
                throw new ProcessEmvStepException(-1, "processing meet unknown rslt: processCode == null");
            }
            switch (processCode) {
                case RESULT_DECLINED:
                    completeStep(false);
                    break;
                case RESULT_APPROVED:
                    completeStep(true);
                    break;
                case RESULT_TERMINATED:
                    completeStep(false);
                    break;
                default:
                    throw new ProcessEmvStepException(processCode, "unknown processingCode:" + processCode + ",currentStep:" + currentStep);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Passes transInfo to the listener's application-selection callback; an exception from the
     * listener goes to handleError.
     */
    private class SelectApplicationStep extends StepHandler {
        @Override
        protected boolean skipsStep(int stepCode) {
            return false;
        }

        @Override
        protected void runStep(int stepCode) {
            try {
                listener.onRequestSelectApplication(EmvTransFlowController.this, transInfo);
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * Passes transInfo to the listener's confirmation callback; an exception from the listener
     * goes to handleError.
     */
    private class TransferConfirmStep extends StepHandler {
        @Override
        protected boolean skipsStep(int stepCode) {
            return false;
        }

        @Override
        protected void runStep(int stepCode) {
            try {
                listener.onRequestTransferConfirm(EmvTransFlowController.this, transInfo);
            } catch (Exception e1) {
                handleError(e1);
            }
        }
    }

    /**
     * Passes transInfo to the listener's PIN-entry callback; an exception from the listener goes
     * to handleError.
     */
    private class PinEntryStep extends StepHandler {
        @Override
        protected boolean skipsStep(int stepCode) {
            return false;
        }

        @Override
        protected void runStep(int stepCode) {
            try {
                listener.onRequestPinEntry(EmvTransFlowController.this, transInfo);
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    private class UnsupportedStep extends StepHandler {
        @Override
        protected boolean skipsStep(int stepCode) {
            return false;
        }

        @Override
        protected void runStep(int stepCode) {
            throw new UnsupportedOperationException("never be executed!");
        }
    }

    /**
     * The contract advanceStep relies on: it calls execute once after each core step to decide
     * what happens next.
     */
    private interface StepCallback {
        void execute();
    }

    private abstract class StepHandler implements StepCallback {
        protected boolean skipsStep(int i) {
            return false;
        }

        protected abstract void runStep(int i);

        private boolean isRetryResult(int pResult) {
            return pResult == RESULT_RETRY;
        }

        /**
         * Interprets the result of the core step that just ran. A missing transInfo or result code
         * is an error. For PROCESSING, RESULT_REQUEST_ONLINE marks the transaction pending and
         * advances toward ONLINE, while RESULT_APPROVED completes it successfully. A declined or
         * aborted result completes it unsuccessfully at any step. RESULT_RETRY triggers a
         * fallback. Any other non-zero code throws out to advanceStep's handler. RESULT_OK simply
         * advances: for example, a PIN_ENTRY step returning 0 moves on to the next step in the
         * sequence.
         */
        @Override
        public void execute() {
            if (transInfo == null || transInfo.getExecuteRslt() == null) {
                handleError(new ProcessEmvStepException(-1, "processing meet unknown rslt:"
                        + (transInfo == null ? "transInfo == null" : "processCode == null")));
                return;
            }
            final Integer processingCode = transInfo.getExecuteRslt();
            if (currentStep == EmvStep.PROCESSING && processingCode == RESULT_REQUEST_ONLINE) {
                secondIssuancePending = true;
            } else {
                if (processingCode == RESULT_DECLINED || processingCode == RESULT_ABORT) {
                    completeStep(false);
                    return;
                }
                if (currentStep == EmvStep.PROCESSING && processingCode == RESULT_APPROVED) {
                    completeStep(true);
                    return;
                }
                if (processingCode != RESULT_OK) {
                    if (!isRetryResult(processingCode)) {
                        throw new ProcessEmvStepException(processingCode, "unknown processingCode:" + processingCode + ",currentStep:" + currentStep);
                    }
                    handleFallback();
                    return;
                }
                if (skipsStep(processingCode)) {
                    // When a subclass opts in, runStep is handed to the pool so the listener
                    // callback does not run on the thread that ran the core step.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                runStep(processingCode);
                            } catch (Exception e) {
                                handleError(e);
                            }
                        }
                    });
                    return;
                }
            }
            advanceStep();
        }
    }
}
