package com.newland.me.module.emv.level2;

import android.content.Context;

import com.newland.me.module.emv.AbstractEmvController;
import com.newland.me.module.emv.EmvModule;
import com.newland.me.module.emv.EmvTransConfig;
import com.newland.me.module.emv.EmvTransRequest;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtypex.BaseDevice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

/**
 * Runs an EMV transaction on the level-2 kernel of the reader's InnerLevel2EmvModule: each core
 * step runs the kernel up to that step.
 */
public class InnerTransController extends AbstractEmvController {
    /**
     * Package-visible so that EmvCoreOperator can read the card slot it sends the APDUs through.
     */
    final TransHelper transHelper = new TransHelper();

    public InnerTransController(BaseDevice owner, EmvControllerListener listener) {
        super(owner, listener);
    }

    public InnerTransController(BaseDevice owner, EmvControllerListener listener, EmvTransConfig config) {
        super(owner, listener, config.getSteps());
    }

    /**
     * The extension module must be an InnerLevel2EmvModule, else this throws ClassCastException.
     */
    private InnerLevel2EmvModule module() {
        return (InnerLevel2EmvModule) getEmvModule();
    }

    @Override
    protected EmvModule getEmvModule() {
        // Looked up again on every call; null if the reader lacks the extension module.
        return (EmvModule) getDevice().getExModule(InnerLevel2EmvModule.EX_MODULE_TYPE);
    }

    /**
     * As DefaultEmvTransController: a cashback above zero makes it type 4 with the cashback, else
     * type 0 without. Amounts go in minor units; data goes to the reader as the request's payload.
     */
    @Override
    public void startEmv(BigDecimal amt, BigDecimal cashback, boolean issuerAuthFlag, byte[] data) {
        EmvTransRequest request = new EmvTransRequest();
        // The contact slot is interface 0; any other slot is 1.
        request.setCardInterface(transHelper.moduleType == ModuleType.COMMON_ICCARD ? 0 : 1);
        // A null or zero cashback counts as none, so no 9F03 is set.
        boolean withCashback = cashback != null && cashback.signum() > 0;
        request.setTransType(withCashback ? 4 : 0);
        request.setProcessMode(1);
        request.setAmount(minorUnits(amt));
        if (withCashback) {
            request.setCashbackAmount(minorUnits(cashback));
        }
        request.setOnlineFlag(issuerAuthFlag);
        request.setPayload(data);
        request.setTransContext(transContext);
        transRequest = request;
        runFlow();
    }

    private static String minorUnits(BigDecimal amount) {
        // Example: 12.345 rounds to 12.35 and gives "1235"; 5 gives "500".
        return amount.setScale(2, RoundingMode.HALF_UP).movePointRight(2).toBigInteger().toString();
    }

    @Override
    protected EmvTransInfo runCoreStep(EmvTransRequest request, EmvTransInfo transInfo) {
        // The first step has no transaction info yet, so the kernel gets a fresh EmvTransInfo to
        // fill.
        return module().runTransaction(request, transInfo == null ? new EmvTransInfo() : transInfo);
    }

    @Override
    protected EmvTransInfo runSecondIssuance(EmvTransRequest request, SecondIssuanceRequest secondIssuanceRequest,
            EmvTransInfo transInfo) {
        return module().runSecondIssuance(request, secondIssuanceRequest, transInfo);
    }

    /**
     * Suspends the kernel's transaction, as completed or not.
     */
    @Override
    protected void finishCoreStep(EmvTransRequest request, boolean success) {
        module().suspendTransaction(request, success);
    }

    @Override
    protected void onFlowEnd() {
    }

    @Override
    public EmvCardInfo getCardInfo(Set<Integer> tags) {
        // Builds a new EmvCardInfo on every call, filled only with the tags asked for.
        return module().fetchPackageByTags(EmvCardInfo.class, new EmvCardInfo(), tags);
    }

    @Override
    public EmvTransInfo getTransferInfo(Set<Integer> tags) {
        return module().fetchPackageByTags(EmvTransInfo.class, new EmvTransInfo(), tags);
    }

    /**
     * What the transaction runs with on the phone: the card slot of the reader the card is in (the
     * contact one unless set), which the kernel's APDUs go through.
     */
    static class TransHelper {
        /**
         * This default also makes startEmv send interface 0.
         */
        ModuleType moduleType = ModuleType.COMMON_ICCARD;

        /**
         * The module hands over the controller and the context the transaction starts from;
         * nothing in the transaction reads them.
         */
        void attach(InnerTransController controller, Context context) {
        }

        void setModuleType(ModuleType moduleType) {
            this.moduleType = moduleType;
        }
    }
}
