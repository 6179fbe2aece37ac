/*
 * Starts an EMV transaction on the owner's device, picking the controller by connection state and
 * device type. When connected, it records the device PID: an ME15B gets a controller from the
 * owner's EMV module with an EmvTlvListener, any other device one from the standard EMV module
 * with an EmvTransListener, started at once with the owner's EMV data head and tail joined. When
 * not connected, it connects first and uses the ME11 EMV module with an EmvListener. Null or empty
 * amount strings become "0" before conversion to BigDecimal.
 */
package com.newland.cswiper;

import android.util.Log;

import com.newland.me.module.emv.EmvControllerImpl;
import com.newland.me.module.emv.ME11EmvModule;
import com.newland.mtype.DeviceType;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;

class EmvStartTask implements Runnable {

	private EmvModule emvModule;
	final CSwiperImpl owner;

	EmvStartTask(CSwiperImpl son_outer) {
		owner = son_outer;
	}

	@Override
	public void run() {
		EmvTransController controller;
		BigDecimal amountDecimal;
		BigDecimal cashBackAmountDecimal;
		if (owner.connected) {

			owner.deviceType = owner.device.getDeviceInfo().getPID();

			if (owner.deviceType == DeviceType.ME15B) {
				emvModule = owner.getEmvModule();
				// The new controller replaces the owner's emvController; the not-connected path
				// below leaves that field unchanged.
				owner.emvController = emvModule.getEmvTransController(new EmvTlvListener(this));

				if (owner.cashbackAmount == null || owner.cashbackAmount.equals("")) {
					owner.cashbackAmount = "0";
				}
				if (owner.amount == null || owner.amount.equals("")) {
					owner.amount = "0";
				}
				
				Log.e("startEmv", "==startEmv");
				controller = owner.emvController;
				// A non-numeric amount string makes the BigDecimal constructor throw
				// NumberFormatException, which nothing here catches.
				amountDecimal = new BigDecimal(owner.amount);
				cashBackAmountDecimal = new BigDecimal(owner.cashbackAmount);
			} else {
				EmvModule standardModule = (EmvModule) owner.device.getStandardModule(ModuleType.COMMON_EMV);
				owner.emvController = standardModule.getEmvTransController(new EmvTransListener(this));

				if (owner.cashbackAmount == null || owner.cashbackAmount.equals("")) {
					owner.cashbackAmount = "0";
				}
				if (owner.amount == null || owner.amount.equals("")) {
					owner.amount = "0";
				}
				((EmvControllerImpl) owner.emvController).startEmvWithData(new BigDecimal(owner.amount), new BigDecimal(owner.cashbackAmount), true,
						ISOUtils.concat(owner.emvDataHead, owner.emvDataTail));
				// Returns because startEmvWithData has already started the transaction; falling
				// through would start it a second time.
				return;
			}
		} else {
			try {
				// On failure, DEVICE_CONNECT_FAILED goes out through the shared currentError, and
				// no controller is created.
				owner.connectDevice();
			} catch (Exception e) {
				e.printStackTrace();
				owner.currentError = SwiperError.DEVICE_CONNECT_FAILED;
				owner.handler.post(owner.errorNotifier);

				return;
			}
			controller = ((ME11EmvModule) owner.device.getStandardModule(ModuleType.COMMON_ME11EMV)).getEmvTransController(new EmvListener(this));
			// Empty or null amounts become "0", as in the connected branches.
			if (owner.cashbackAmount == null || owner.cashbackAmount.equals("")) {
				owner.cashbackAmount = "0";
			}
			if (owner.amount == null || owner.amount.equals("")) {
				owner.amount = "0";
			}
			amountDecimal = new BigDecimal(owner.amount);
			cashBackAmountDecimal = new BigDecimal(owner.cashbackAmount);
		}
		// Reached only on the ME15B and reconnect paths.
		controller.startEmv(amountDecimal, cashBackAmountDecimal, true);
	}
}
