/*
 * Runs one classic Bluetooth device discovery at a time for a caller-supplied listener, switching
 * the adapter on first if it is off. startDiscovery checks its input and, if needed, enables the
 * adapter while parked on a condition variable with a state-change receiver registered. It then
 * registers the discovery receiver, arms a timeout timer and asks the adapter to scan.
 * stopDiscovery, called directly or by the timer, cancels scanning, unregisters the receiver and
 * posts a completion message to a main-looper handler. That handler calls discoverComplete at most
 * once per search. Both public methods are synchronized on the instance, while the completion flag
 * is guarded by a separate lock object.
 */
package com.landicorp.mpos.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothSearchUtil
{
    private static final String DEBUG_TAG = "BluetoothSearchUtil";
    /**
     * Value of Message.what that the completion handler reacts to; stopDiscovery posts the literal
     * 1, which equals it, and startDiscovery removes queued ones so a stop from an earlier search
     * cannot complete a new one.
     */
    private static final int MSGWHAT_SEARCH_COMPLETE = 1;
    /**
     * The code here only ever resets this to NOTSTART; stopDiscovery does its cleanup only when
     * the state is something else, and startDiscovery unregisters the old discovery receiver in
     * that case.
     */
    BluezSearchDeviceState sSearchState;
    Context sSearchDeviceContext;
    /**
     * Replaced by a fresh empty map at every startDiscovery call.
     */
    Map<String, String> sBtDevMap;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Parks startDiscovery while the adapter is being switched on; it is closed again after each
     * wait so the next wait starts closed.
     */
    ConditionVariable sOpenBluetoothCondition;
    /**
     * The constructor and startDiscovery never set this to true; its value after the wait alone
     * decides between continuing and returning -2.
     */
    boolean sOpenBluetoothSuccess;
    /**
     * At most one timer is kept; a new search cancels the previous one before scheduling its own
     * timeout.
     */
    Timer mScanTimeoutTimer;
    private Set<BluetoothDevice> bondedDevices;
    /**
     * Bound to the main looper, so discoverComplete reaches the listener on the main thread
     * whatever thread called stopDiscovery.
     */
    private SearchCompleteHandler btSearchHandler;
    DeviceSearchListener sDeviceSearchListener;
    /**
     * Read and set under btSearchObjectLock in the handler and cleared at the start of each
     * search, so the completion callback fires at most once per search.
     */
    boolean isSearchComplete;
    private Object btSearchObjectLock;

    /**
     * The default adapter is fetched last; on a device without Bluetooth it stays null and
     * startDiscovery then returns -1.
     */
    public BluetoothSearchUtil() {
        this.sSearchState = BluezSearchDeviceState.NOTSTART;
        this.sSearchDeviceContext = null;
        this.sBtDevMap = null;
        this.mBluetoothAdapter = null;
        this.sOpenBluetoothCondition = new ConditionVariable();
        this.sOpenBluetoothSuccess = false;
        this.mScanTimeoutTimer = null;
        this.bondedDevices = null;
        this.btSearchHandler = new SearchCompleteHandler(Looper.getMainLooper());
        this.sDeviceSearchListener = null;
        this.isSearchComplete = false;
        this.sReceiver = new DeviceFoundReceiver(this);
        this.sBluezStateReceiver = new BluezStateReceiver(this);
        this.btSearchObjectLock = new Object();
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    
    /**
     * Returns 0 once scanning has started, -4 for a null context or listener, -1 with no adapter,
     * -2 if the adapter could not be switched on, and -3 if a receiver could not be registered or
     * the adapter refused to scan. While enabling Bluetooth it can block the caller for about 10.2
     * s (200 ms pause plus up to 10 s wait), then pauses another 100 ms before scanning. The
     * timeout is in milliseconds and is raised to at least 2000.
     */
    public synchronized int startDiscovery(final DeviceSearchListener sDeviceSearchListener, final long timeout, final Context sSearchDeviceContext) {
        Log.d("BluetoothSearchUtil", "begin");
        if (sSearchDeviceContext == null || sDeviceSearchListener == null) {
            Log.e("BluetoothSearchUtil", "startDiscovery--ctx==null||dsl==null");
            return -4;
        }
        // A previous search is still marked active, so its state is reset and its discovery
        // receiver dropped before this search reuses that receiver.
        if (this.sSearchState != BluezSearchDeviceState.NOTSTART) {
            this.sSearchState = BluezSearchDeviceState.NOTSTART;
            if (this.sSearchDeviceContext == null) {
                Log.e("BluetoothSearchUtil", "startDiscovery()-1-sSearchDeviceContext==null");
            }
            else {
                try {
                    this.sSearchDeviceContext.unregisterReceiver(this.sReceiver);
                }
                catch (IllegalArgumentException e) {
                    Log.w("BluetoothSearchUtil", "Receiver not registered--2--");
                }
                catch (Exception e) {
                    Log.w("BluetoothSearchUtil", "--unknown Exception catched--2--");
                }
            }
        }
        this.sSearchDeviceContext = sSearchDeviceContext;
        this.sDeviceSearchListener = sDeviceSearchListener;
        // Drops a completion message still queued from an earlier stop so it cannot end this
        // search; the once-only flag is cleared for the same reason.
        this.btSearchHandler.removeMessages(MSGWHAT_SEARCH_COMPLETE);
        this.sBtDevMap = new HashMap<String, String>();
        this.isSearchComplete = false;
        if (this.mBluetoothAdapter != null) {
            if (!this.mBluetoothAdapter.isEnabled()) {
                Log.e("BluetoothSearchUtil", "Bluetooth is not open,opening now!");
                // The state-change broadcast is delivered on this dedicated thread because the
                // calling thread will be parked in block() below; if the caller were the main
                // thread, a receiver delivered there could not run during the wait.
                final HandlerThread handlerThread = new HandlerThread("BluetoothOPThread");
                handlerThread.start();
                final Handler handler = new Handler(handlerThread.getLooper());
                try {
                    Thread.sleep(200L);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    this.sSearchDeviceContext.registerReceiver(this.sBluezStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, handler);
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.e("BluetoothSearchUtil", "startDiscovery-IllegalStateException--4-1-");
                    handlerThread.quit();
                    return -3;
                } catch (Exception e) {
                	Log.e("BluetoothSearchUtil", "registerReceiver-unknow Exception catched--1--");
                	handlerThread.quit();
                    return -3;
				}
                // enable() returning false means the request was refused outright, so the state
                // receiver is removed and the helper thread stopped before returning -2.
                if (!this.mBluetoothAdapter.enable()) {
                    Log.e("BluetoothSearchUtil", "Bluetooth is opening failed !");
                    try {
                        this.sSearchDeviceContext.unregisterReceiver(this.sBluezStateReceiver);
                    }
                    catch (IllegalArgumentException e) {
                        Log.w("BluetoothSearchUtil", "IllegalArgumentException");
                    } catch (Exception e) {
                        Log.w("BluetoothSearchUtil", "--unknown Exception catched--3--");
					}
                    handlerThread.quit();
                    return -2;
                }
                // Wait up to 10 seconds for the adapter to be switched on
                this.sOpenBluetoothCondition.block(10000L);
                // close() resets the condition so a later call waits again instead of passing
                // straight through one that is already open.
                this.sOpenBluetoothCondition.close();
                handlerThread.quit();
                try {
                    this.sSearchDeviceContext.unregisterReceiver(this.sBluezStateReceiver);
                }
                catch (IllegalArgumentException e) {
                    Log.w("BluetoothSearchUtil", "IllegalArgumentException");
                }
                catch (Exception e) {
                    Log.w("BluetoothSearchUtil", "--unknown Exception catched--4--");
                }
                // A 10 s timeout and a failed switch-on both end here with -2, because only this
                // flag is checked, not whether block() returned because the condition was opened.
                if (!this.sOpenBluetoothSuccess) {
                    return -2;
                }
            }
            // Bonded devices are only logged here; they are not passed to the listener.
            this.bondedDevices = this.mBluetoothAdapter.getBondedDevices();
            for (final BluetoothDevice bluetoothDevice : this.bondedDevices) {
                Log.w("BluetoothSearchUtil", "bondedDevice:name=" + bluetoothDevice.getName() + ",address=" + bluetoothDevice.getAddress());
            }
            // A scan already in progress is cancelled so that startDiscovery below begins a new
            // one.
            if (this.mBluetoothAdapter.isDiscovering()) {
                Log.e("BluetoothSearchUtil", "startDiscovery()--is discovering, cancelDisCovery");
                this.mBluetoothAdapter.cancelDiscovery();
            }
            // Unregistering first removes any registration left from an earlier search;
            // IllegalArgumentException only means there was none.
            try {
                this.sSearchDeviceContext.unregisterReceiver(this.sReceiver);
            }
            catch (IllegalArgumentException e) {
                Log.w("BluetoothSearchUtil", "Receiver not registered--3--");
            }
            catch (Exception e) {
                Log.w("BluetoothSearchUtil", "--unknown Exception catched--5--");
            }
            // One filter per action is registered for the same receiver, and all three are removed
            // by the single unregisterReceiver call in stopDiscovery.
            try {
                this.sSearchDeviceContext.registerReceiver(this.sReceiver, new IntentFilter("android.bluetooth.device.action.FOUND"));
                this.sSearchDeviceContext.registerReceiver(this.sReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_STARTED"));
                this.sSearchDeviceContext.registerReceiver(this.sReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e("BluetoothSearchUtil", "startDiscovery-IllegalStateException--4-2-");
                return -3;
            } catch (Exception e) {
            	Log.e("BluetoothSearchUtil", "registerReceiver-unknow Exception catched--2--");
                return -3;
            }
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.w("BluetoothSearchUtil", "Scanning timeout=" + timeout);
            // Example: a timeout of 500 becomes 2000 ms, and 8000 stays 8000 ms. The timer then
            // calls stopDiscovery, which ends the search through the completion handler.
            long scanTimeout = timeout;
            if (timeout < 2000L) {
                scanTimeout = 2000L;
            }
            if (this.mScanTimeoutTimer != null) {
                Log.w("BluetoothSearchUtil", "cancel mScanTimeoutTimer--1");
                this.mScanTimeoutTimer.cancel();
                this.mScanTimeoutTimer = null;
            }
            this.mScanTimeoutTimer = new Timer();
            this.mScanTimeoutTimer.schedule(new ScanTimeoutTask(), scanTimeout);
            // If the adapter refuses to scan, the discovery receiver is removed again and -3
            // returned.
            if (!this.mBluetoothAdapter.startDiscovery()) {
                Log.e("BluetoothSearchUtil", "mBluetoothAdapter.startDiscovery() failed");
                if (this.sSearchDeviceContext == null) {
                    Log.e("BluetoothSearchUtil", "startDiscovery()-2-sSearchDeviceContext==null");
                }
                else {
                    try {
                        this.sSearchDeviceContext.unregisterReceiver(this.sReceiver);
                    }
                    catch (IllegalArgumentException e) {
                        Log.w("BluetoothSearchUtil", "Receiver not registered--4--");
                    }
                    catch (Exception e) {
                        Log.w("BluetoothSearchUtil", "--unknown Exception catched--6--");
                    }
                }
                return -3;
            }
            return 0;
        }
        return -1;
    }
    
    /**
     * Acts only when sSearchState is not NOTSTART: it cancels an ongoing scan, resets the state,
     * unregisters the discovery receiver and posts message 1 so the handler calls
     * discoverComplete. When the state is already NOTSTART nothing happens, and no completion
     * message is posted.
     */
    public synchronized void stopDiscovery() {
        Log.w("BluetoothSearchUtil", "stopDiscovery()--begin--");
        Log.w("BluetoothSearchUtil", "sSearchState=" + this.sSearchState);
        if (this.sSearchState != BluezSearchDeviceState.NOTSTART) {
            if (this.mBluetoothAdapter != null && this.mBluetoothAdapter.isDiscovering()) {
                Log.e("BluetoothSearchUtil", "stopDiscovery()--is discovering, cancelDisCovery");
                this.mBluetoothAdapter.cancelDiscovery();
            }
            this.sSearchState = BluezSearchDeviceState.NOTSTART;
            if (this.sSearchDeviceContext == null) {
                Log.e("BluetoothSearchUtil", "stopDiscovery()--sSearchDeviceContext==null");
            }
            else {
                try {
                    this.sSearchDeviceContext.unregisterReceiver(this.sReceiver);
                }
                catch (IllegalArgumentException e) {
                    Log.w("BluetoothSearchUtil", "Receiver not registered--5--");
                }
                catch (Exception e) {
                    Log.w("BluetoothSearchUtil", "--unknown Exception catched--7--");
                }
            }
            // The callback is posted rather than called, so it runs on the main thread after this
            // synchronized method has released the instance lock.
            this.btSearchHandler.obtainMessage(1).sendToTarget();
        }
    }
    
    /**
     * Registered and unregistered only through the context passed to startDiscovery, for the
     * found, discovery-started and discovery-finished actions.
     */
    final BroadcastReceiver sReceiver;
    /**
     * Registered only while startDiscovery waits for the adapter to switch on, with delivery on
     * the helper thread's handler.
     */
    private final BroadcastReceiver sBluezStateReceiver;
    
    enum BluezSearchDeviceState
    {
        NOTSTART,
        START,
        FINISHED;
    }
    
    /**
     * discoverComplete arrives on the main thread through SearchCompleteHandler and is called at
     * most once per search.
     */
    public interface DeviceSearchListener
    {
        void discoverOneDevice(final BluetoothDevice device);
        
        void discoverComplete();
    }
    
    private class SearchCompleteHandler extends Handler
    {
        @SuppressLint({ "HandlerLeak" })
        public SearchCompleteHandler(final Looper looper) {
            super(looper);
        }
        
        /**
         * Message 1 with a listener set triggers discoverComplete once; later messages for the
         * same search find isSearchComplete set and are ignored.
         */
        @Override
        public void handleMessage(final Message message) {
            synchronized (BluetoothSearchUtil.this.btSearchObjectLock) {
                if (message.what == 1 && BluetoothSearchUtil.this.sDeviceSearchListener != null) {
                    Log.w("BluetoothSearchUtil", "complete search because stopDiscovery or timeout! isSearchComplete:" + BluetoothSearchUtil.this.isSearchComplete);
                    if (!BluetoothSearchUtil.this.isSearchComplete) {
                        BluetoothSearchUtil.this.isSearchComplete = true;
                        BluetoothSearchUtil.this.sDeviceSearchListener.discoverComplete();
                    }
                }
            }
        }
    }
    
    /**
     * Runs on the Timer's own background thread; because stopDiscovery is synchronized, it waits
     * for any startDiscovery still in progress.
     */
    private class ScanTimeoutTask extends TimerTask
    {
        @Override
        public void run() {
            Log.e("BluetoothSearchUtil", "ScanTimeoutTask--run()");
            BluetoothSearchUtil.this.stopDiscovery();
        }
    }
}
