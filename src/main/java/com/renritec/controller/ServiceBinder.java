/*
 * Gives the shared Bluetooth link to every registered listener on bind and announces its loss on
 * unbind. Unbind does nothing unless a bind came before it, while each bind hands the adapter out
 * again.
 */
package com.renritec.controller;

import android.content.Context;

import com.renritec.bluetooth.ibridge.BluetoothIBridgeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the shared Bluetooth link to the registered listeners when bound, and tells them it is
 * gone when unbound.
 */
public class ServiceBinder {

    public interface BluetoothAdapterListener {
        void onBluetoothAdapterCreated(BluetoothIBridgeAdapter adapter);
        void onBluetoothAdapterDestroyed();
    }

    private final Context context;
    private final List<BluetoothAdapterListener> listeners = new ArrayList<BluetoothAdapterListener>();
    /**
     * Set by each bind and cleared by the next unbind, so two unbinds in a row notify the
     * listeners only once.
     */
    private boolean bound;

    public ServiceBinder(Context context) {
        this.context = context;
    }

    public void registerBluetoothAdapterListener(BluetoothAdapterListener listener) {
        // Registering the same listener twice keeps one entry, so it gets one callback per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterBluetoothAdapterListener(BluetoothAdapterListener listener) {
        listeners.remove(listener);
    }

    public void doBindService() {
        bound = true;
        BluetoothIBridgeAdapter adapter = BluetoothIBridgeAdapter.sharedInstance(context);
        // Iterates a copy, so a listener that registers or unregisters inside its callback does
        // not disturb the loop with a ConcurrentModificationException.
        for (BluetoothAdapterListener listener : new ArrayList<BluetoothAdapterListener>(listeners)) {
            listener.onBluetoothAdapterCreated(adapter);
        }
    }

    public void doUnbindService() {
        if (!bound) {
            return;
        }
        bound = false;
        for (BluetoothAdapterListener listener : new ArrayList<BluetoothAdapterListener>(listeners)) {
            listener.onBluetoothAdapterDestroyed();
        }
    }
}
