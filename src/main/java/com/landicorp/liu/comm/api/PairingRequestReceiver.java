/*
 * Handles Bluetooth pairing and bonding for the no-ack manager on behalf of one target device.
 * Broadcasts for any device other than btDeviceCmp are dropped. A pairing request sets the
 * manager's pairing flag and is answered here with a PIN, passkey, confirmation or out-of-band
 * value. That value depends on the pairing variant and on whether a caller-supplied pinCode or a
 * name-derived default applies. Bond changes are copied into bondState: BOND_BONDED opens
 * mSetupBondCondition, and BOND_NONE either opens it or calls createBond again.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PairingRequestReceiver extends BroadcastReceiver {

    final BluetoothManager_noAck noAckManager;

    PairingRequestReceiver(BluetoothManager_noAck noAckManager) {
        this.noAckManager = noAckManager;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothLog.e("BluetoothCommManager_noAck", "receive PairingRequest Broadcast:" + intent.getAction());
        // The device extra is read before the action is tested, so both handled actions pass
        // through the same device filter.
        BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

        if (device == null) {
            BluetoothLog.w("BluetoothCommManager_noAck", "device is null");
            return;
        } else {
            BluetoothLog.e("BluetoothCommManager_noAck", "BluetoothDevice=" + device);
            BluetoothLog.e("BluetoothCommManager_noAck", "btDeviceCmp=" + noAckManager.btDeviceCmp);

            // The comparison uses the static btDeviceCmp, so bond changes from other devices
            // neither update bondState nor trigger retries.
            if (BluetoothManager_noAck.btDeviceCmp.equals(device)) {
                BluetoothLog.w("BluetoothCommManager_noAck", "BluetoothDevice equal last,coutinue...");
            } else {
                BluetoothLog.e("BluetoothCommManager_noAck", "BluetoothDevice is not equal last,exit");
                return;
            }

        }

        if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            BluetoothLog.w("BluetoothCommManager_noAck", "PairingRequest");
            // Set for every request from the target device before the variant is handled; the
            // BOND_NONE branch below reads it to decide against creating the bond again.
            noAckManager.pairing = true;

            int pairType = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);

            BluetoothLog.w("BluetoothCommManager_noAck", "Pair type=" + pairType);

            // pairing variants 1, 3, 4 and 5 are hidden framework values, compared as numbers
            try {


                // needSetpin takes priority over defaultNeedSetpin; with neither set the request
                // is left unanswered here and the method returns.
                if (noAckManager.needSetpin) {
                    String pin = noAckManager.pinCode;
                    BluetoothLog.w("BluetoothCommManager_noAck", "needSetpin=true--user ready setpin");
                    // Each matched variant is answered through ClsUtils and the method returns
                    // even if that call reports failure; only an unmatched variant falls through
                    // to the log after this chain.
                    if (pairType == BluetoothDevice.PAIRING_VARIANT_PIN) {


                        if (!ClsUtils.setPin(device.getClass(), device, pin)) {
                            BluetoothLog.e("BluetoothCommManager_noAck", "setPin fail");
                        }

                        return;

                    } else if (pairType == 1) {


                        if (!ClsUtils.setPasskey(device.getClass(), device, pin)) {
                            BluetoothLog.e("BluetoothCommManager_noAck", "setPasskey fail");
                        }

                        return;


                    } else if (pairType == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {

                        if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
                            BluetoothLog.e("BluetoothCommManager_noAck", "setPairingConfirmation fail");
                        }

                        return;


                    } else if (pairType == 3) {
                        if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
                            BluetoothLog.e("BluetoothCommManager_noAck", "setPairingConfirmation fail");
                        }
                        return;


                    } else if (pairType == 4) {
                        // Variant 4 is matched only to return without answering, so it does not
                        // reach the incorrect-type log.
                        return;


                    } else if (pairType == 5) {
                        // The same pin string is passed as the out-of-band data.
                        if (!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, pin)) {
                            BluetoothLog.e("BluetoothCommManager_noAck", "setRemoteOutOfBandData fail");
                        }
                        return;
                    }


                } else if (noAckManager.defaultNeedSetpin) {
                    // The default pin is the last four characters of the device name: a name of
                    // ABCD5678 gives 5678. A shorter or null name throws, and the catch below
                    // turns that into a "PAIRING failed" log.
                    String pin = device.getName().substring(device.getName().length() - 4);
                    BluetoothLog.w("BluetoothCommManager_noAck", "defaultNeedSetpin=true--ready setpin");
                    if (pairType == BluetoothDevice.PAIRING_VARIANT_PIN) {


                        if (!ClsUtils.setPin(device.getClass(), device, pin)) {
                            BluetoothLog.e("BluetoothCommManager_noAck", "setPin fail");
                        }

                        return;

                    } else if (pairType == 1) {


                        if (!ClsUtils.setPasskey(device.getClass(), device, pin)) {
                            BluetoothLog.e("BluetoothCommManager_noAck", "setPasskey fail");
                        }

                        return;


                    } else if (pairType == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {

                        if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
                            BluetoothLog.e("BluetoothCommManager_noAck", "setPairingConfirmation fail");
                        }

                        return;


                    } else if (pairType == 3) {
                        if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
                            BluetoothLog.e("BluetoothCommManager_noAck", "setPairingConfirmation fail");
                        }
                        return;


                    } else if (pairType == 4) {
                        return;


                    } else if (pairType == 5) {
                        if (!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, pin)) {
                            BluetoothLog.e("BluetoothCommManager_noAck", "setRemoteOutOfBandData fail");
                        }
                        return;
                    }

                } else {
                    BluetoothLog.w("BluetoothCommManager_noAck", "defaultNeedSetpin=false--not setpin");
                    return;
                }

                // Reached only when a pin mode is active and the variant matches none of the cases
                // above.
                BluetoothLog.e("BluetoothCommManager_noAck", "Incorrect pairing type received");

            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager_noAck", "PAIRING failed");
                e.printStackTrace();
            }

        } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {

            BluetoothLog.w("BluetoothCommManager_noAck", "ACTION_BOND_STATE_CHANGED--device.getBondState()=" + device.getBondState());

            // bondState mirrors the device's latest bond state for the manager to read.
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_BONDING:
                    BluetoothLog.w("BluetoothCommManager_noAck", "BOND_BONDING--is bonding......");
                    noAckManager.bondState = BluetoothDevice.BOND_BONDING;
                    break;
                case BluetoothDevice.BOND_BONDED:
                    BluetoothLog.w("BluetoothCommManager_noAck", "BOND_BONDED--finish bonding");
                    noAckManager.bondState = BluetoothDevice.BOND_BONDED;

                    if (noAckManager.mSetupBondCondition != null) {
                        noAckManager.mSetupBondCondition.open();
                        BluetoothLog.w("BluetoothCommManager_noAck", "BOND_BONDED--mSetupBondCondition.open");

                    }

                    break;

                case BluetoothDevice.BOND_NONE:

                    BluetoothLog.w("BluetoothCommManager_noAck", "BOND_NONE--no bonded");
                    noAckManager.bondState = BluetoothDevice.BOND_NONE;


                    // When isBreakOpenProcess is set, the condition is opened at once with no
                    // retry.
                    if (!noAckManager.isBreakOpenProcess) {
                        BluetoothLog.w("BluetoothCommManager_noAck", "BOND_NONE--no bonded--isBreakOpenProcess=" + noAckManager.isBreakOpenProcess);

                        try {
                            // Sleeps one second on the broadcast thread before reading pairing, so
                            // a pairing request that arrives in that second can set the flag
                            // first.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        BluetoothLog.w("BluetoothCommManager_noAck", "BOND_NONE--no bonded--pairing=" + noAckManager.pairing);
                        if (!noAckManager.pairing) {
                            BluetoothLog.w("BluetoothCommManager_noAck", "BOND_NONE--no bonded--creatBondCount=" + noAckManager.creabBondCount);
                            // Each BOND_NONE seen while creabBondCount is below 6 increments it
                            // and calls createBond again. Starting from 0 that allows six retries,
                            // and the seventh BOND_NONE opens the condition instead.
                            if (noAckManager.creabBondCount < 6) {

                                try {
                                    BluetoothLog.w("BluetoothCommManager_noAck", "BOND_NONE--no bonded--createBond again...");
                                    noAckManager.creabBondCount++;
                                    // The bond is requested for noAckManager.btDevice, not the
                                    // broadcast's device; a false result or an exception is only
                                    // logged.
                                    if (!ClsUtils.createBond(noAckManager.btDevice.getClass(), noAckManager.btDevice)) {
                                        BluetoothLog.e("BluetoothCommManager_noAck", "ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    BluetoothLog.e("BluetoothCommManager_noAck", "BOND_NONE--no bonded--ClsUtils.createBond Exception e");
                                }


                            } else {

                                if (noAckManager.mSetupBondCondition != null) {
                                    noAckManager.mSetupBondCondition.open();
                                    BluetoothLog.w("BluetoothCommManager_noAck", "BOND_NONE--mSetupBondCondition.open");
                                }


                            }
                        } else {
                            // A pairing request was already seen, so the failed bond is not
                            // retried and the condition is opened.
                            BluetoothLog.w("BluetoothCommManager_noAck", "BOND_NONE--no bonded--pairing, no createBond again");

                            if (noAckManager.mSetupBondCondition != null) {
                                noAckManager.mSetupBondCondition.open();
                                BluetoothLog.w("BluetoothCommManager_noAck", "BOND_NONE--mSetupBondCondition.open");
                            }


                        }

                    } else {
                        BluetoothLog.w("BluetoothCommManager_noAck", "BOND_NONE--no bonded--isBreakOpenProcess=" + noAckManager.isBreakOpenProcess);

                        if (noAckManager.mSetupBondCondition != null) {
                            noAckManager.mSetupBondCondition.open();
                            BluetoothLog.w("BluetoothCommManager_noAck", "BOND_NONE--mSetupBondCondition.open");

                        }

                    }

                    break;

                default:
                    break;
            }


        }

    }


}
