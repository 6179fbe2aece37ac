/*
 * Callbacks of one EMV transaction. The four request callbacks and onError receive the controller,
 * so an answer can be sent back on it. onEmvFinished and onFallback carry only the transaction
 * info.
 */
package com.newland.mtype.module.common.emv;

public interface EmvControllerListener {

    void onRequestSelectApplication(EmvTransController controller, EmvTransInfo info);

    void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo info);

    void onRequestPinEntry(EmvTransController controller, EmvTransInfo info);

    void onRequestOnline(EmvTransController controller, EmvTransInfo info);

    void onEmvFinished(boolean success, EmvTransInfo info);

    void onFallback(EmvTransInfo info);

    void onError(EmvTransController controller, Exception e);
}
