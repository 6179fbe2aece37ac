package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Pairing calls on a remote device, made through reflection on its class, so that the methods a
 * platform keeps hidden are reached where they exist. A method the platform lacks throws.
 */
final class ClsUtils {
    private ClsUtils() {
    }

    static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        // Throws NoSuchMethodException where the platform's class lacks the method.
        return call(btClass.getMethod("createBond"), btDevice);
    }

    /** Answers a PIN request with the PIN's characters (UTF-8). */
    static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception {
        // A null pin throws NullPointerException.
        return call(btClass.getMethod("setPin", byte[].class), btDevice, (Object) pin.getBytes("UTF-8"));
    }

    static boolean setPasskey(Class<?> btClass, BluetoothDevice btDevice, String passkey) throws Exception {
        // The passkey must be decimal text, e.g. "123456" becomes 123456. Anything else throws
        // NumberFormatException.
        return call(btClass.getMethod("setPasskey", int.class), btDevice, Integer.parseInt(passkey));
    }

    static boolean setPairingConfirmation(Class<?> btClass, BluetoothDevice btDevice, boolean confirm) throws Exception {
        return call(btClass.getMethod("setPairingConfirmation", boolean.class), btDevice, confirm);
    }

    static boolean setRemoteOutOfBandData(Class<?> btClass, BluetoothDevice btDevice, String data) throws Exception {
        return call(btClass.getMethod("setRemoteOutOfBandData"), btDevice);
    }

    private static boolean call(Method method, BluetoothDevice btDevice, Object... args) throws Exception {
        // True only for a Boolean.TRUE result, so null or any other result reads as false. An
        // exception thrown inside the method comes out wrapped in InvocationTargetException.
        return Boolean.TRUE.equals(method.invoke(btDevice, args));
    }
}
