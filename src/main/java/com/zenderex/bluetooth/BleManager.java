/*
 * Exposes classic Bluetooth to the JavaScript side as a native module: calls turn the adapter on
 * or off, run discovery, dial a device by address, send byte arrays and disconnect, while a
 * broadcast receiver and worker threads report back as named events. Three thread kinds share
 * mState and the three thread fields, all swapped under the module's monitor: ConnectThread dials
 * out, AcceptThread waits for inbound RFCOMM connections, and WriteThread owns the live socket. A
 * successful dial and an accepted inbound link both end in write(socket, device), which stops the
 * other threads and sets state 3. A failed dial or dropped link falls back to accept(), state 1.
 * Discovery, bond and adapter-state events reach JavaScript only after start has registered the
 * receiver.
 */
package com.zenderex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class BleManager extends ReactContextBaseJavaModule implements ActivityEventListener {

    public static final String LOG_TAG = "logs";
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult, so only the
     * enable prompt's result completes openBluetoothCallback.
     */
    private static final int ENABLE_REQUEST = 539;

    /**
     * Filled lazily by getBluetoothAdapter. closeBluetooth, the thread constructors and later
     * lines of scan and connect read the field directly, so they rely on an earlier call having
     * filled it.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The receiver is registered and unregistered through this one application context.
     */
    private Context context;
    private ReactApplicationContext reactContext;
    /**
     * Pending reply for openBluetooth, cleared after one use so it is invoked at most once. A
     * second openBluetooth call before the result arrives replaces it, and the first callback is
     * never invoked.
     */
    private Callback openBluetoothCallback;
    /**
     * At most one of each thread is referenced at a time. Threads compare themselves with these
     * fields to learn whether a newer call has superseded them.
     */
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private WriteThread mWriteThread;

    public BleManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext.getApplicationContext();
        this.reactContext = reactContext;
        // Needed so onActivityResult receives the outcome of the enable-Bluetooth prompt.
        reactContext.addActivityEventListener(this);
    }

    private BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            // Stays null on hardware without Bluetooth, which start, openBluetooth, checkState,
            // scan and connect test before going on.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }

    // 通过getJSModule来获得实例
    public void sendEvent(String eventName, @Nullable WritableMap map) {
        // The map may be null; whatever is given is emitted under eventName to JavaScript
        // listeners.
        getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class)
                .emit(eventName, map);
    }

    @Override
    public String getName() {
        // Name under which the JavaScript side looks this module up.
        return "BleManager";
    }

    /**
     * 接受所有蓝牙广播的回调方法
     */
    private boolean mReceiverTag = false;
    /**
     * Registered by start and unregistered by stop, with mReceiverTag recording whether it is
     * registered. The ACL connect and disconnect actions are in the filter but match no branch
     * here, so they emit nothing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            WritableMap map = Arguments.createMap();
            if (action.equals(BluetoothDevice.ACTION_FOUND)) { // 如果扫描到远程蓝牙设备
                BluetoothDevice peripheral = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                map.putString("name", peripheral.getName());
                map.putString("id", peripheral.getAddress());
                map.putInt("bondState", peripheral.getBondState());
                map.putInt("type", peripheral.getType());
                sendEvent("BleManagerDiscoverPeripheral", map);
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                String state = "";
                // ERROR is the default when the extra is missing; it and any other unlisted value
                // match no case, and the event is still sent with the initial state.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF:
                        state = "off";
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        state = "turning_off";
                        break;
                    case BluetoothAdapter.STATE_ON:
                        state = "on";
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        state = "turning_on";
                        break;
                }
                map.putString("state", state);
                sendEvent("BleManagerDidUpdateState", map);
            } else if (action
                    .equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                map.putString("state", "scan_begin");
                sendEvent("BleManagerStartScan", map);
            } else if (action
                    .equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                map.putString("state", "scan_end");
                sendEvent("BleManagerStopScan", map);
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // Bonding and bond failure send only the state; a completed bond also carries the
                // device's name, address, bond state and type.
                switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                    case BluetoothDevice.BOND_BONDING:
                        map.putString("state", "bonding");
                        sendEvent("BleManagerUpdateBondState", map);
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        BluetoothDevice peripheral = intent
                                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        map.putString("name", peripheral.getName());
                        map.putString("id", peripheral.getAddress());
                        map.putInt("bondState", peripheral.getBondState());
                        map.putInt("type", peripheral.getType());
                        map.putString("state", "bond_success");
                        sendEvent("BleManagerUpdateBondState", map);
                        break;
                    case BluetoothDevice.BOND_NONE:
                        map.putString("state", "bond_fail");
                        sendEvent("BleManagerUpdateBondState", map);
                        break;
                }
            }
        }
    };

    // 开启监听所有蓝牙广播
    @ReactMethod
    public void start(Callback callback) {
        if (getBluetoothAdapter() == null) {
            // Without an adapter the receiver is never registered.
            callback.invoke("No bluetooth support");
            return;
        }

        // Repeated start calls register the receiver only once, and each call still answers
        // success.
        if (!mReceiverTag) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);// 寻找到设备
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);// 连接上了
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);// 连接断开
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(mReceiver, filter);
            mReceiverTag = true;
        }
        callback.invoke("success");
    }

    @ReactMethod
    public void stop() {
        // 暂停搜索
        stopScan();
        // 销毁广播监听
        if (mReceiverTag) {
            // Android throws if a receiver that is not registered is unregistered, so the flag
            // guards this call.
            context.unregisterReceiver(mReceiver);
            mReceiverTag = false;
        }
    }

    @ReactMethod
    public void checkState() {
        BluetoothAdapter mAdapter = getBluetoothAdapter();
        String state = "off";
        if (mAdapter != null) {
            // STATE_TURNING_ON and STATE_TURNING_OFF match no case and keep the "off" default. An
            // adapter that is turning on therefore reports "off", as does a missing adapter.
            switch (mAdapter.getState()) {
                case BluetoothAdapter.STATE_ON:
                    state = "on";
                    break;
                case BluetoothAdapter.STATE_OFF:
                    state = "off";
            }
        }
        WritableMap map = Arguments.createMap();
        map.putString("state", state);
        sendEvent("BleManagerDidUpdateState", map);
    }

    /**
     * Asks the user to enable Bluetooth if it is off
     */
    @ReactMethod
    public void openBluetooth(Callback callback) {
        if (getBluetoothAdapter() == null) {
            callback.invoke("No bluetooth support");
        } else {
            if (!getBluetoothAdapter().isEnabled()) {
                // Kept until onActivityResult fires, because the user's answer arrives
                // asynchronously.
                openBluetoothCallback = callback;
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                getCurrentActivity().startActivityForResult(intent, ENABLE_REQUEST);
            } else {
                callback.invoke("success");
            }
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The request-code test ignores results from other activities, and the null test ignores a
        // result with no pending call.
        if (requestCode == ENABLE_REQUEST && openBluetoothCallback != null) {
            if (resultCode == Activity.RESULT_OK){
                openBluetoothCallback.invoke("success");
            }else{
                openBluetoothCallback.invoke("User refused to enable");
            }
            openBluetoothCallback = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @ReactMethod
    public void closeBluetooth() {
        if (bluetoothAdapter != null) {
            // Reads the field directly, so this does nothing if no other method has fetched the
            // adapter yet.
            bluetoothAdapter.disable();
        }
    }

    @ReactMethod
    public void scan() {
        if (getBluetoothAdapter() == null) {
            return;
        }
        // Any running discovery is cancelled first so a fresh one starts. Devices then arrive
        // through mReceiver as BleManagerDiscoverPeripheral events, but only while start's
        // registration is active.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // 让此设备开始发现附近的其他设备
        bluetoothAdapter.startDiscovery();
    }

    @ReactMethod
    public void stopScan() {
        if (getBluetoothAdapter() != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    @ReactMethod
    public void connect(String id, final Callback callback) {
        if (getBluetoothAdapter() == null) {
            callback.invoke("No bluetooth support");
        } else if (BluetoothAdapter.checkBluetoothAddress(id)) {
            BluetoothDevice mRemoteDevice = bluetoothAdapter
                    .getRemoteDevice(id);
            // 连接设备
            ConnectToDevice(mRemoteDevice, callback);
        } else {
            callback.invoke("Invalid device address");
        }
    }

    @ReactMethod
    public void disconnect(Callback callback) {
        // 断开连接
        disConnectedBlue(callback);
    }

    @ReactMethod
    public void write(ReadableArray message, Callback callback) {
        // Taking the module lock keeps the state check and the use of mWriteThread consistent with
        // thread swaps made by the synchronized methods.
        synchronized (this) {
            // 3 is set only by write(socket, device) once a link is live; any other state replies
            // without sending.
            if (mState != 3) {
                callback.invoke("打印机未连接");
                return;
            }
            // Each JavaScript number keeps only its low 8 bits: 27 stays 27, 255 becomes -1 (bits
            // 0xFF) and 300 becomes 44.
            byte [] bytearray = new byte[message.size()];
            for (int i = 0; i < message.size(); i++) {
                bytearray[i] = (byte) message.getInt(i);
            }
            mWriteThread.write(bytearray, callback);
        }
    }

    /**
     * Connection state shared with the threads: 0 after disconnect, 1 listening, 2 dialing, 3
     * connected.
     */
    private int mState = 0;

    // 打开了蓝牙,则开始监听
    public synchronized void accept() {
        // Tears down any dial and live link before listening. An existing AcceptThread is kept, so
        // repeated calls do not open a second server socket.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mWriteThread != null) {
            mWriteThread.cancel();
            mWriteThread = null;
        }
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();

            mAcceptThread.start();
        }
        mState = 1;
    }

    //请求连接
    public synchronized void ConnectToDevice(BluetoothDevice device, Callback callback) {
        // A previous dial is cancelled only while the state is 2.
        if (mState == 2 && mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mWriteThread != null) {
            // WriteThread.cancel sets state 1, which the end of this method overwrites with 2.
            // AcceptThread is left running during the dial.
            mWriteThread.cancel();
            mWriteThread = null;
        }

        // The callback moves to the thread and is answered once the blocking connect succeeds or
        // fails.
        mConnectThread = new ConnectThread(device, callback);
        mConnectThread.start();
        mState = 2;
    }

    // 连接成功，发送数据
    public synchronized void write(BluetoothSocket socket, BluetoothDevice device) {
        // Reached after a successful dial and from AcceptThread on an inbound link. Stopping both
        // leaves the new WriteThread as the only owner of a socket. When AcceptThread is the
        // caller, closing its server socket ends its own loop.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        mWriteThread = new WriteThread(socket, device);
        mWriteThread.start();
        mState = 3;
    }

    //关闭连接
    public synchronized void disConnectedBlue(Callback callback) {
        // All three threads are stopped before replying. The WriteThread cancel briefly sets state
        // 1, and the final assignment resets it to 0.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mWriteThread != null) {
            mWriteThread.cancel();
            mWriteThread = null;
        }

        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        callback.invoke("success");
        mState = 0;
    }

    /**
     * This thread runs while listening for incoming connections. It behaves
     * like a server-side client. It runs until a connection is accepted
     * (or until cancelled).
     */
    private class AcceptThread extends Thread {
        /**
         * Left null if listening fails, since the constructor only logs the error.
         */
        private final BluetoothServerSocket mmServerSocket;

        public AcceptThread() {
            BluetoothServerSocket tmp = null;

            // Create a new listening server socket
            try {
                // Uses the same service UUID that ConnectThread dials, so inbound and outbound
                // links use one RFCOMM service.
                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord("BTPrinter",
                        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

            } catch (IOException e) {
                Log.e(LOG_TAG, "listen() failed", e);
            }
            mmServerSocket = tmp;
        }

        public void run() {
            setName("AcceptThread");
            BluetoothSocket socket = null;
            // Listen to the server socket if we're not connected
            while (mState != 3) {
                try {
                    // Blocks until a peer connects. cancel closing the server socket makes this
                    // throw, and the break ends the thread.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    break;
                }

                if (socket != null) {
                    synchronized (BleManager.this) {
                        // The cases fall through in pairs. In state 0 or 3 the new socket is
                        // closed. In state 1 or 2 it becomes the live link through write, which
                        // sets state 3 and so ends this loop.
                        switch (mState) {
                            case 0: System.out.println("mState==0 关闭了蓝牙");
                            case 3: try {
                                    socket.close();
                                 } catch (IOException e) {} break;
                            // 如果没连接或者连接中，则开始发送数据
                            case 1: System.out.println("mState==0 打开了蓝牙");
                            case 2: write(socket, socket.getRemoteDevice()); break;
                        }
                    }
                }
            }
        }

        /**
         * Closing the server socket is how a blocked accept is interrupted.
         */
        public void cancel() {
            try {
                mmServerSocket.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "close() of server failed", e);
            }
        }

    }

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private final Callback mmCallback;
        /**
         * Device details are built once, so success and failure events carry the same payload.
         */
        private final WritableMap map;

        public ConnectThread(BluetoothDevice device, Callback callback) {
            mmDevice = device;
            map = Arguments.createMap();
            map.putString("name", mmDevice.getName());
            map.putString("id", mmDevice.getAddress());
            map.putInt("bondState", mmDevice.getBondState());
            map.putInt("type", mmDevice.getType());
            mmCallback = callback;
            BluetoothSocket tmp = null;

            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            try {
                tmp = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            } catch (IOException e) {
                Log.e(LOG_TAG, "create() failed", e);
            }
            mmSocket = tmp;
        }

        public void run() {
            setName("ConnectThread");
            try {
                // 连接远程设备，如果成功则阻塞
                mmSocket.connect();
                // 成功连接设备
                mmCallback.invoke("success");
                sendEvent("BleManagerConnectPeripheral", map);

            } catch (IOException e) {
                // 连接远程设备失败
                mmCallback.invoke("fail");
                sendEvent("BleManagerDisconnectPeripheral", map);
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    Log.e(LOG_TAG, "unable to close() socket during connection failure", e2);
                }
                // 开始请求连接，除非这次连接已被新的连接或断开取消
                synchronized (BleManager.this) {
                    // Only the current dial falls back to listening. If connect or disconnect has
                    // replaced or cleared mConnectThread, this stale failure changes nothing.
                    if (mConnectThread == this) {
                        accept();
                    }
                }
                return;
            }
            synchronized (BleManager.this) {
                // Cleared before write() runs, so write does not cancel this thread and close the
                // socket that just connected.
                mConnectThread = null;
            }
            // 开始收发数据
            write(mmSocket, mmDevice);
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device. It sends
     * outgoing data and watches the input stream to detect a disconnect.
     */
    private class WriteThread extends Thread {
        private final BluetoothSocket mmSocket;
        /**
         * Read only to detect the end of the link; incoming bytes are discarded.
         */
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        private final BluetoothDevice mmDevice;
        /**
         * Set by cancel or on disconnect; run's loop exits once it is true.
         */
        private boolean isCancle = false;
        private final WritableMap map;

        public WriteThread(BluetoothSocket socket, BluetoothDevice device) {
            mmSocket = socket;
            mmDevice = device;
            map = Arguments.createMap();
            map.putString("name", mmDevice.getName());
            map.putString("id", mmDevice.getAddress());
            map.putInt("bondState", mmDevice.getBondState());
            map.putInt("type", mmDevice.getType());

            isCancle = false;

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                // A failure here sends the disconnect event at once and leaves both streams null.
                sendEvent("BleManagerDisconnectPeripheral", map);
                Log.e(LOG_TAG, "temp sockets not created", e);

            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            // Keep listening to the InputStream while connected
            while (!isCancle) {
                try {
                    // Read from the InputStream; end of stream means the peer disconnected
                    byte[] buffer = new byte[1];
                    // read returns -1 at end of stream, which the next test treats as the peer
                    // disconnecting. Reading one byte at a time keeps the check simple.
                    int rec = mmInStream.read(buffer);
                    if (rec <= 0) {
                        Log.e(LOG_TAG, "disconnected1");
                        sendEvent("BleManagerDisconnectPeripheral", map);
                        isCancle = true;
                        break;
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "disconnected2", e);
                    // A deliberate cancel closes the socket and also lands here, so it too emits a
                    // disconnect event.
                    sendEvent("BleManagerDisconnectPeripheral", map);
                    isCancle = true;
                    break;
                }
            }
            // 对方断开时关闭连接并重新监听；被取消的连接不再监听
            synchronized (BleManager.this) {
                // Only the current WriteThread returns to listening. One cancelled by connect,
                // disconnect or accept has already been replaced or cleared.
                if (mWriteThread == this) {
                    accept();
                }
            }
        }

        // 写入数据
        public void write(byte[] buffer, Callback callback) {

            try {
                // Runs on the caller's thread inside the module lock taken by write(ReadableArray,
                // Callback), not on this thread.
                mmOutStream.write(buffer);
                // 发送成功
                callback.invoke("success");
            } catch (IOException e) {
                // 发送失败
                callback.invoke("打印失败");

            }
        }

        public void cancel() {
            try {
                // The flag is set before closing, so the read failure this causes exits the loop.
                // State 1 is skipped if close throws, and callers overwrite it afterwards (2 in
                // ConnectToDevice, 3 in write, 0 in disConnectedBlue).
                isCancle = true;
                mmSocket.close();
                // 由连接阶段转入等待通信阶段
                mState = 1;
            } catch (IOException e) {
                Log.d(LOG_TAG, "cancel failed");
            }
        }

    }
}
