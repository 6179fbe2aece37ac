/*
 * Drives Bluetooth pairing for BluetoothManager from pairing-request and bond-state broadcasts,
 * and acts only on the device held in the static btDeviceCmp. A pairing request sets
 * manager.pairing and, for confirmation variants, forwards a passkey to passkeyCb through a helper
 * thread. When an explicit PIN is configured or the default PIN is enabled, it also answers the
 * request through ClsUtils. Bond-state changes record bondState and open mSetupBondCondition to
 * release whoever waits on it once bonding succeeds, is broken off or runs out of retries. While
 * no pairing request has been seen, a BOND_NONE first retries createBond while creabBondCount is
 * below 6.
 */
package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PairingReceiver extends BroadcastReceiver {
    final BluetoothManager manager;

    PairingReceiver(BluetoothManager outer) {
        manager = outer;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothLog.e("BluetoothCommManager", "receive PairingRequest Broadcast:" + intent.getAction());
        BluetoothDevice device;
        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Both handled broadcasts carry the device in EXTRA_DEVICE; without it nothing can be
        // matched, so the broadcast is dropped.
        if (device == null) {
            BluetoothLog.w("BluetoothCommManager", "device is null");
            return;
        }
        BluetoothLog.e("BluetoothCommManager", "BluetoothDevice=" + device);
        BluetoothLog.e("BluetoothCommManager", "btDeviceCmp=" + BluetoothManager.btDeviceCmp);
        // A null btDeviceCmp means no connection attempt is being tracked, so the broadcast is
        // ignored; any device other than the tracked one is also ignored, since pairing broadcasts
        // cover every device.
        if (BluetoothManager.btDeviceCmp == null) {
            BluetoothLog.e("BluetoothCommManager", "btDeviceCmp==null,user close, so exit");
            return;
        }
        if (!BluetoothManager.btDeviceCmp.equals(device)) {
            BluetoothLog.e("BluetoothCommManager", "BluetoothDevice is not equal last,exit");
            return;
        }
        BluetoothLog.w("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");
        if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            BluetoothLog.w("BluetoothCommManager", "PairingRequest");
            // Set before any answer is sent; the BOND_NONE branch reads it to decide between
            // retrying createBond and releasing the waiter.
            manager.pairing = true;
            // Integer.MIN_VALUE marks a missing variant extra and matches none of the branches
            // below, so with a PIN configured it ends in the incorrect-type log.
            int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
            BluetoothLog.w("BluetoothCommManager", "Pair type=" + type);
            // The confirmation variant and raw variant value 4 are the only two whose passkey is
            // forwarded to passkeyCb.
            if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION ||
                    type == 4) {
                int confirmationPasskey = intent.getIntExtra("android.bluetooth.device.extra.PASSKEY", Integer.MIN_VALUE);
                // The passkey is looked up first under a literal extra name and then under
                // EXTRA_PAIRING_KEY, with MIN_VALUE marking each as absent; when both are absent
                // nothing is forwarded.
                if (confirmationPasskey == Integer.MIN_VALUE) {
                    BluetoothLog.w("BluetoothCommManager", "android.bluetooth.device.extra.PASSKEY--Invalid ConfirmationPasskey received");
                    confirmationPasskey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, Integer.MIN_VALUE);
                    if (confirmationPasskey == Integer.MIN_VALUE) {
                        BluetoothLog.w("BluetoothCommManager", BluetoothDevice.EXTRA_PAIRING_KEY + "--Invalid ConfirmationPasskey received");
                    } else {
                        // %06d zero-pads to six digits for the log only, so 1234 logs as 001234;
                        // the int itself is what gets stored.
                        String strPasskey = String.format("%06d", confirmationPasskey);
                        BluetoothLog.w("BluetoothCommManager", "strPasskey=" + strPasskey);
                        if (BluetoothManager.passkeyCb == null) {
                            BluetoothLog.w("BluetoothCommManager", "passkeyCb=null");
                        } else {
                            // Stored in the static mPassKey before the thread starts; the fallback
                            // path starts PasskeyPairingThread, while the direct path below starts
                            // PasskeyConfirmThread.
                            BluetoothManager.mPassKey = confirmationPasskey;
                            new PasskeyPairingThread(this).start();
                        }
                    }
                } else {
                    String strPasskey = String.format("%06d", confirmationPasskey);
                    BluetoothLog.w("BluetoothCommManager", "strPasskey=" + strPasskey);
                    if (BluetoothManager.passkeyCb == null) {
                        BluetoothLog.w("BluetoothCommManager", "passkeyCb=null");
                    } else {
                        BluetoothManager.mPassKey = confirmationPasskey;
                        new PasskeyConfirmThread(this).start();
                    }
                }
            }
            try {

                // An explicit pinCode under needSetpin takes precedence over the default PIN; the
                // two branches answer the same variants in the same way and differ only in where
                // the PIN comes from.
                if (manager.needSetpin) {
                    String strpin = manager.pinCode;
                    BluetoothLog.w("BluetoothCommManager", "needSetpin=true--user ready setpin");
                    // Each ClsUtils call reports success as a boolean, and a false result is only
                    // logged; raw variant 4 gets no answer in this block, since its passkey was
                    // handed to passkeyCb above when one was found.
                    if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
                        boolean ret = ClsUtils.setPin(device.getClass(), device, strpin);
                        if (ret) {
                        } else {
                            BluetoothLog.e("BluetoothCommManager", "setPin fail");
                        }
                    } else if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                        boolean ret = ClsUtils.setPairingConfirmation(device.getClass(), device, true);
                        if (ret) {
                        } else {
                            BluetoothLog.e("BluetoothCommManager", "setPairingConfirmation fail");
                        }

                    } else if (type == 1) {
                        boolean ret = ClsUtils.setPasskey(device.getClass(), device, strpin);
                        if (ret) {
                        } else {
                            BluetoothLog.e("BluetoothCommManager", "setPasskey fail");
                        }
                    } else if (type == 3) {
                        boolean ret = ClsUtils.setPairingConfirmation(device.getClass(), device, true);
                        if (ret) {
                        } else {
                            BluetoothLog.e("BluetoothCommManager", "setPairingConfirmation fail");
                        }
                    } else if (type == 4) {
                    } else if (type == 5) {
                        boolean ret = ClsUtils.setRemoteOutOfBandData(device.getClass(), device, strpin);
                        if (ret) {
                        } else {
                            BluetoothLog.e("BluetoothCommManager", "setRemoteOutOfBandData fail");
                        }
                    } else {
                        BluetoothLog.e("BluetoothCommManager", "Incorrect pairing type received");
                    }
                } else if (manager.defaultNeedSetpin) {
                    // The default PIN is the last four characters of the device name, so a device
                    // named DEV-5678 gets 5678; a null name or one shorter than four characters
                    // throws, and the catch below logs PAIRING failed.
                    String strpin = device.getName().substring(device.getName().length() - 4);
                    BluetoothLog.w("BluetoothCommManager", "defaultNeedSetpin=true--ready setpin");
                    if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
                        boolean ret = ClsUtils.setPin(device.getClass(), device, strpin);
                        if (ret) {
                        } else {
                            BluetoothLog.e("BluetoothCommManager", "setPin fail");
                        }
                    } else if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                        boolean ret = ClsUtils.setPairingConfirmation(device.getClass(), device, true);
                        if (ret) {
                        } else {
                            BluetoothLog.e("BluetoothCommManager", "setPairingConfirmation fail");
                        }

                    } else if (type == 1) {
                        boolean ret = ClsUtils.setPasskey(device.getClass(), device, strpin);
                        if (ret) {
                        } else {
                            BluetoothLog.e("BluetoothCommManager", "setPasskey fail");
                        }
                    } else if (type == 3) {
                        boolean ret = ClsUtils.setPairingConfirmation(device.getClass(), device, true);
                        if (ret) {
                        } else {
                            BluetoothLog.e("BluetoothCommManager", "setPairingConfirmation fail");
                        }
                    } else if (type == 4) {
                    } else if (type == 5) {
                        boolean ret = ClsUtils.setRemoteOutOfBandData(device.getClass(), device, strpin);
                        if (ret) {
                        } else {
                            BluetoothLog.e("BluetoothCommManager", "setRemoteOutOfBandData fail");
                        }
                    } else {
                        BluetoothLog.e("BluetoothCommManager", "Incorrect pairing type received");
                    }
                } else {
                    BluetoothLog.w("BluetoothCommManager", "defaultNeedSetpin=false--not setpin");
                }
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "PAIRING failed");
                e.printStackTrace();
            }
        } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            BluetoothLog.w("BluetoothCommManager", "ACTION_BOND_STATE_CHANGED--device.getBondState()=" + device.getBondState());
            // The state is read from the device rather than from the broadcast's extras.
            int state = device.getBondState();
            switch (state) {
                case BluetoothDevice.BOND_NONE:
                    BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded");
                    manager.bondState = BluetoothDevice.BOND_NONE;
                    // While the open process is being broken off, the waiter is released at once
                    // with bondState at BOND_NONE and no retry is made.
                    if (manager.isBreakOpenProcess)
                    {
                        BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--isBreakOpenProcess=" + manager.isBreakOpenProcess);

                        if (manager.mSetupBondCondition != null) {
                            manager.mSetupBondCondition.open();
                            BluetoothLog.w("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
                        }
                    } else {
                        BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--isBreakOpenProcess=" + manager.isBreakOpenProcess);
                        try {
                            // Blocks the thread delivering this broadcast for one second before
                            // pairing is checked; an interrupt is printed and only ends the wait
                            // early.
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--pairing=" + manager.pairing);
                        if (!manager.pairing)
                        {
                            BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--creatBondCount=" + manager.creabBondCount);
                            // If creabBondCount starts at 0, BOND_NONE broadcasts with no pairing
                            // request seen retry createBond six times (counts 0 to 5); the next
                            // one opens the condition instead, and the waiter finds bondState at
                            // BOND_NONE.
                            if (manager.creabBondCount < 6)
                            {
                                try {
                                    BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--createBond again...");
                                    manager.creabBondCount++;
                                    // The retry bonds manager.btDevice, not the broadcast's
                                    // device; a false result or an exception is only logged.
                                    if (!ClsUtils.createBond(manager.btDevice.getClass(), manager.btDevice)) {
                                        BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    BluetoothLog.e("BluetoothCommManager", "BOND_NONE--no bonded--ClsUtils.createBond Exception e");
                                }
                            } else {
                                if (manager.mSetupBondCondition != null) {
                                    manager.mSetupBondCondition.open();
                                    BluetoothLog.w("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
                                }
                            }
                        } else {
                            // Once a pairing request has been seen, falling back to BOND_NONE is
                            // treated as final and the waiter is released without a retry.
                            BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--pairing, no createBond again");
                            if (manager.mSetupBondCondition != null) {
                                manager.mSetupBondCondition.open();
                                BluetoothLog.w("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
                            }
                        }
                    }
                    break;
                case BluetoothDevice.BOND_BONDING:
                    BluetoothLog.w("BluetoothCommManager", "BOND_BONDING--is bonding......");
                    // BONDING only records the state; the condition stays closed until BONDED or
                    // BOND_NONE arrives.
                    manager.bondState = BluetoothDevice.BOND_BONDING;
                    break;
                case BluetoothDevice.BOND_BONDED:
                    BluetoothLog.w("BluetoothCommManager", "BOND_BONDED--finish bonding");
                    manager.bondState = BluetoothDevice.BOND_BONDED;
                    // bondState is written before the condition opens, so the released waiter
                    // already sees BONDED.
                    if (manager.mSetupBondCondition != null) {
                        manager.mSetupBondCondition.open();
                        BluetoothLog.w("BluetoothCommManager", "BOND_BONDED--mSetupBondCondition.open");
                    }
                    break;
            }
        }
    }

}
