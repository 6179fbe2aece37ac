/*
 * Adapts the flow driven by AbstractEmvController to the device's EMV module. It builds an
 * EmvTransRequest from the card reader's last read state, the amounts and the online flag, then
 * calls runFlow. The core-step, second-issuance and finish hooks that runFlow uses are forwarded
 * to the EmvCoreModule registered under COMMON_EMV. prepareTransfer must complete before runFlow
 * starts, since it fills the inherited transRequest field that the flow reads.
 */
package com.newland.me.module.emv;

import com.newland.me.module.cardreader.CardReaderModule;
import com.newland.me.module.emv.level2.EmvLevel2Logger;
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
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;

public class DefaultEmvTransController extends AbstractEmvController implements EmvTransController {

    private DeviceLogger logger = DeviceLoggerFactory.getLogger(EmvLevel2Logger.class);

    public DefaultEmvTransController(Device device, EmvControllerListener listener) {
        super(device, listener);
    }

    public DefaultEmvTransController(Device device, EmvControllerListener listener, List<EmvStep> steps) {
        super(device, listener, steps);
    }

    /**
     * Converts a decimal amount to a whole number of minor units as a digit string. It rounds
     * half-up to two places, then scales by 100; for example 12.345 becomes 12.35, then 1235.00,
     * then "1235".
     */
    private String formatAmount(BigDecimal amt) {
        BigInteger intVal = amt.setScale(2, RoundingMode.HALF_UP).multiply(new BigDecimal("100"))
                .toBigInteger();
        // The ceiling of 999999999999 minor units allows at most twelve digits, which is
        // 9999999999.99 in major units. Larger amounts are rejected before any request is built.
        // Negative values are not caught by this check.
        if (intVal.compareTo(BigInteger.valueOf(999999999999L)) > 0) {
            throw new IllegalArgumentException("amt out of range:" + intVal);
        }
        return intVal.toString();
    }
    
    /**
     * The order matters: the request is built first, so a missing card state or an out-of-range
     * amount throws before runFlow starts any core step.
     */
    private void startTransfer(int transType, int mp,
			BigDecimal amt, BigDecimal cashback, boolean issuerAuthFlag, byte[] dataField55) {
		this.prepareTransfer(transType, mp, amt, cashback, issuerAuthFlag, dataField55);
		runFlow();
	}
    
    /**
     * Compares by identity, which is enough for enum constants; an empty array yields false.
     * Callers check the array for null before calling.
     */
    private boolean containsModuleType(ModuleType[] lastSrcState, ModuleType icCard) {
        for (ModuleType moduleType : lastSrcState) {
            if (icCard == moduleType) {
                return true;
            }
        }
        return false;
    }
    
    private byte [] buildPinPayload(OnlinePinConfig pinConfig){
    	byte[] rslt = new byte[]{};
		return rslt;
    }
    
    private void prepareTransfer(int transType, int mp,
                                 BigDecimal amt, BigDecimal cashback, boolean issuerAuthFlag, byte[] dataField55) {
        transRequest = new EmvTransRequest();
        CardReaderModule me11Module = (CardReaderModule) device.getStandardModule(ModuleType.COMMON_CARDREADER);
        ModuleType[] lastSrcState = me11Module.getLastCardReadState();
        if (lastSrcState == null) {
            throw new EmvTransferException("get last cardread state failed!");
        }
        // Contact IC is tested first, so a read state listing both IC and NCCARD selects interface
        // 0. A state with neither, such as a magnetic-stripe-only read, aborts the transfer.
        if (containsModuleType(lastSrcState, ModuleType.COMMON_ICCARD)) {
            transRequest.setCardInterface(0);
        } else if (containsModuleType(lastSrcState, ModuleType.COMMON_NCCARD)) {
            transRequest.setCardInterface(1);
        } else {
            throw new EmvTransferException("Magnetic card should not start an emv transfer flow!");
        }
        transRequest.setTransType(transType);
        transRequest.setProcessMode(mp);
        // A null amount leaves the request's amount unset rather than formatting zero.
        if (amt != null) {
        	transRequest.setAmount(formatAmount(amt));
        }
        if (cashback != null) {
        	transRequest.setCashbackAmount(formatAmount(cashback));
        }
        OnlinePinConfig pinConfig = getEmvModule().getOnlinePinConfig();
        if (issuerAuthFlag) {
            transRequest.setOnlineFlag(true);
        } else {
            transRequest.setOnlineFlag(false);
        }
        if (pinConfig != null) {
        	transRequest.setPayload(this.buildPinPayload(pinConfig));
        }
        transRequest.setPayload(dataField55);
        transRequest.setTransContext(transContext);
    }


    /**
     * Casts the module returned by getEmvModule; a device whose COMMON_EMV module is not an
     * EmvCoreModule fails here with ClassCastException.
     */
    private EmvCoreModule emvModule() {
        return (EmvCoreModule) getEmvModule();
    }

    @Override
    public EmvTransInfo runCoreStep(EmvTransRequest emvTransRequest, EmvTransInfo emvTransInfo) {
        logger.debug("=====getPbocLog over=======doEmvCoreStep");
        return emvModule().doEmvCoreStep(emvTransRequest, emvTransInfo);
    }

    @Override
    protected EmvTransInfo runSecondIssuance(EmvTransRequest emvTransRequest, SecondIssuanceRequest secondIssuanceRequest, EmvTransInfo emvTransInfo) {
        return emvModule().secondIssuance(secondIssuanceRequest, emvTransInfo);
    }

    @Override
    protected void finishCoreStep(EmvTransRequest emvTransRequest, boolean online) {
        emvModule().finishEmv(online);
    }

    @Override
    protected void onFlowEnd() {

    }

    /**
     * A strictly positive cashback selects transaction type 4 and passes the cashback on;
     * otherwise type 0 is used and the cashback is dropped. For example, a cashback of 0.00
     * compares equal to zero, so type 0 is used with a null cashback. Both paths use process mode
     * 1.
     */
    public void startEmv(BigDecimal amt, BigDecimal cashback, boolean issuerAuthFlag, byte[] dataField55) {
        if (cashback != null && cashback.compareTo(new BigDecimal("0.00")) > 0) {
            startTransfer(4, 1, amt, cashback,
                    issuerAuthFlag, dataField55);
        } else {
            startTransfer(0, 1, amt, null, issuerAuthFlag, dataField55);
        }
    }

    @Override
    public void doEmvFinish(boolean success) {

    }


    @Override
    public EmvCardInfo getCardInfo(Set<Integer> integers) {
        return emvModule().getCardInfo(integers);
    }

    @Override
    public EmvTransInfo getTransferInfo(Set<Integer> integers) {
        return emvModule().getTransferInfo(integers);
    }

    @Override
    public void secondIssuanceMe11(SecondIssuanceRequest secondIssuanceRequest) {

    }


    @Override
    protected EmvModule getEmvModule() {
        // Looks the module up on the device each time it is called rather than caching it.
        return (EmvModule)getDevice().getStandardModule(ModuleType.COMMON_EMV);
    }
}
