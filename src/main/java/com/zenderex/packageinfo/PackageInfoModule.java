/*
 * Gives JavaScript, under the module name PackageInfoModule, a set of Android queries and actions:
 * app version and name, device identifiers, network addresses, carrier and locale data, display
 * and CPU facts, AES text encryption, notifications, deep-link launches and APK installation. Most
 * methods get one platform service through the context in the soft reference and return the answer
 * through a Callback or a Promise. On failure they reject, or they answer a fixed string. The two
 * static ciphers are built once in the static initializer from the key field, and encrypt and
 * decrypt share them. getConstants gives build values and the storage path as they are when the
 * bridge calls it, so JavaScript does not see later changes. The private helpers getWifiIP,
 * getGPRSIP and intToIp back the promise-based IP methods.
 */
package com.zenderex.packageinfo;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zenderex.R;
import com.zenderex.tool.ToolsAesCrypt;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public class PackageInfoModule extends ReactContextBaseJavaModule {

    /**
     * Soft reference to the bridge context. get() can return null once it is cleared, and most
     * methods use it inside a try block, so a cleared reference ends as a rejection. The callback
     * methods call getReactApplicationContext() directly instead.
     */
    private SoftReference<ReactApplicationContext> mContextRef;
    /**
     * Its UTF-8 bytes are the AES key, and AES accepts only 16, 24 or 32 bytes. With any other
     * length, init throws in the static block, the catch only prints it, and the ciphers are not
     * usable. getConstants also exports this value as mutationKey.
     */
    private static String key = "YOUR_AES_KEY_16B";

    /**
     * doFinal resets a cipher after each call, so one instance serves each request in turn without
     * being initialised again.
     */
    private static Cipher decryptCipher, encryptCipher;

    static {
        // ECB with PKCS5 padding encrypts each 16-byte block on its own and pads up to the next
        // multiple of 16. A 5-byte input gives 16 bytes, and a 16-byte input gives 32.
        try {
            byte[] raw = key.getBytes("UTF-8");
            SecretKeySpec secretKeySpec = new SecretKeySpec(raw, "AES");
            decryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            encryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public PackageInfoModule(ReactApplicationContext context) {
        super(context);
        mContextRef = new SoftReference<>(context);
    }

    private String getWifiIP(WifiManager wifiManager) {
        String result = intToIp(wifiManager.getConnectionInfo().getIpAddress());
        return result == null ? "" : result;
    }

    /**
     * Walks every interface and every address and overwrites result each time. The answer is the
     * last non-loopback address listed, which may be IPv6 because there is no Inet4Address filter
     * here. It is null if only loopback addresses exist.
     */
    private String getGPRSIP() throws SocketException {
        String result = null;
        Enumeration<NetworkInterface> enumNetwork = NetworkInterface.getNetworkInterfaces();

        while (enumNetwork.hasMoreElements()) {
            NetworkInterface networkInterface = enumNetwork.nextElement();
            Enumeration<InetAddress> enumIPaddr = networkInterface.getInetAddresses();

            while (enumIPaddr.hasMoreElements()) {
                InetAddress inetAddress = enumIPaddr.nextElement();
                if (!inetAddress.isLoopbackAddress()) {
                    result = inetAddress.getHostAddress();
                }
            }
        }
        return result;
    }

    /**
     * The int holds the first octet in its lowest byte, so bytes are masked out from low to high.
     * 0x0101A8C0 gives 192.168.1.1. The final & 0xFF drops the sign bits that >> 24 copies in, so
     * a high octet such as 200 stays positive.
     */
    private String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }


    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.PackageInfoModule.
        return "PackageInfoModule";
    }

    /**
     * Answers with versionName, a string, not the numeric version code. If the package lookup
     * fails it answers "fail".
     */
    @ReactMethod
    public void getVersionCode(Callback callback) {
        PackageManager packageManager = getReactApplicationContext().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getReactApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            callback.invoke("fail");
            return;
        }
        String versionName = packageInfo.versionName;
        callback.invoke(versionName);
    }

    @ReactMethod
    public void getImei(Callback callback) {
        TelephonyManager tm = (TelephonyManager) getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // On denial the callback gets two arguments ("fail" and a message), and on success it gets
        // one, the id. JavaScript must check the first argument to tell them apart.
        if (ContextCompat.checkSelfPermission(mContextRef.get(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                callback.invoke("fail", "没有权限");
            }
        } else {
            String imei = tm.getDeviceId();
            callback.invoke(imei);
        }
    }

    @ReactMethod
    public void getDeviceSystemInfo(Callback callback) {
        String phoneModel = android.os.Build.MODEL;
        String android_version = android.os.Build.VERSION.RELEASE;
        // Joins model, the literal Android and the release with commas, for example "Pixel
        // 3,Android,10".
        callback.invoke(phoneModel + "," + "Android" + "," + android_version);
    }

    @ReactMethod
    public void getAppName(Callback callback) {
        callback.invoke(getReactApplicationContext().getString(R.string.app_name));
    }

    @ReactMethod
    public static void decrypt(String pass, Promise promise) {
        try {
            byte[] decryptFrom = ToolsAesCrypt.hex2byte(pass.getBytes());
            byte[] decryptResult = decryptCipher.doFinal(decryptFrom);
            String decryptStr = new String(decryptResult);
            promise.resolve(decryptStr);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            promise.reject(e);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }


    @ReactMethod
    public static void encrypt(String pass, Promise promise) throws Exception {
        try {
            byte[] encryptResult = encryptCipher.doFinal(pass.getBytes());
            String encryptStr = ToolsAesCrypt.byte2hex(encryptResult).toLowerCase();
            promise.resolve(encryptStr);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("mutationKey", key);
        constants.put("BUILD_SERIAL", Build.SERIAL);
        constants.put("BUILD_MODEL", Build.MODEL);
        constants.put("BUILD_BRAND", Build.BRAND);
        constants.put("BUILD_HOST", Build.HOST);
        constants.put("BUILD_TAGS", Build.TAGS);
        // Build.TIME is a long of milliseconds since the epoch, and SDK_INT below is an int, so
        // both reach JavaScript as numbers, not strings.
        constants.put("BUILD_TIME", Build.TIME);
        constants.put("BUILD_USER", Build.USER);
        constants.put("BUILD_VERSION_RELEASE", Build.VERSION.RELEASE);
        constants.put("BUILD_VERSION_CODENAME", Build.VERSION.CODENAME);
        constants.put("BUILD_VERSION_INCREMENTAL", Build.VERSION.INCREMENTAL);
        constants.put("BUILD_VERSION_SDK_INT", Build.VERSION.SDK_INT);
        constants.put("BUILD_ID", Build.ID);
        constants.put("BUILD_MANUFACTURER", Build.MANUFACTURER);
        constants.put("BUILD_BOOTLOADER", Build.BOOTLOADER);
        constants.put("BUILD_DISPLAY", Build.DISPLAY);
        constants.put("BUILD_FINGERPRINT", Build.FINGERPRINT);
        constants.put("BUILD_HARDWARE", Build.HARDWARE);
        constants.put("BUILD_PRODUCT", Build.PRODUCT);
        constants.put("BUILD_DEVICE", Build.DEVICE);
        constants.put("BUILD_BOARD", Build.BOARD);

        // Absolute path of the primary external storage directory when the bridge calls this
        // method.
        constants.put("DIRECTORY_EXTERNAL_STORAGE", Environment.getExternalStorageDirectory().getAbsolutePath());

        return constants;
    }

    @ReactMethod
    public void checkCameraPermission(Callback callback) {
        // targetsdk starts at LOLLIPOP_MR1 (22). If the package lookup fails, it stays there and
        // the PermissionChecker branch is used.
        int sdk = Build.VERSION.SDK_INT;
        int targetsdk = Build.VERSION_CODES.LOLLIPOP_MR1;
        // Before Android 6.0, permissions are granted at install time, so camera access counts as
        // granted without any check.
        if (sdk < Build.VERSION_CODES.M) {
            // 6.0才用动态权限
            callback.invoke(true);
            return;
        }
        // 获得当前应用的targetSdk版本
        try {
            final PackageManager pm = getReactApplicationContext().getPackageManager();
            final PackageInfo packageInfo = pm.getPackageInfo(getReactApplicationContext().getPackageName(), 0);
            targetsdk = packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int result;
        // An app that targets 23 or higher uses the runtime check. For a lower target on 6.0 or
        // later, PermissionChecker also reads app-ops, where a user revocation shows up that
        // Context.checkSelfPermission would report as granted.
        if (targetsdk >= Build.VERSION_CODES.M) {
            // targetsdk 23以上的
            result = getReactApplicationContext().checkSelfPermission(Manifest.permission.CAMERA);
        } else {
            // targetsdk 23以下的
            result = PermissionChecker.checkSelfPermission(getReactApplicationContext(), Manifest.permission.CAMERA);
        }
        callback.invoke(result == PackageManager.PERMISSION_GRANTED);
    }

    @ReactMethod
    public void getIPAddress(Callback callback) {
        String ip = "";
        ConnectivityManager connectivityManager = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // mobile net type
                try {
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface networkInterface = en.nextElement();
                        for (Enumeration<InetAddress> enumIp = networkInterface.getInetAddresses(); enumIp.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIp.nextElement();
                            // Unlike getGPRSIP, only IPv4 addresses are kept here, and the last
                            // one enumerated wins.
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                ip = inetAddress.getHostAddress();
                            }
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) getReactApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                ip = intIP2StringIP(ipAddress);
            }
        }
        callback.invoke(ip);
    }

    /**
     * Public copy of intToIp with the same lowest-byte-first order: 0x0101A8C0 gives 192.168.1.1.
     */
    public String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    @ReactMethod
    public void getChannelNo(Callback callback) {
        try {
            ApplicationInfo appInfo = getReactApplicationContext().getPackageManager()
                    .getApplicationInfo(getReactApplicationContext().getPackageName(),
                            PackageManager.GET_META_DATA);
            String channelNo = appInfo.metaData.getString("UMENG_CHANNEL");
            callback.invoke(channelNo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            callback.invoke("android");
        }
    }

    /**
     * 获取AndroidID
     */
    @ReactMethod
    public void getAndroidID(Promise promise) {
        try {
            // Resolves the ANDROID_ID secure setting as a string, or null if it is absent.
            String AndroidID = Settings.Secure.getString(mContextRef.get().getContentResolver(), Settings.Secure.ANDROID_ID);
            promise.resolve(AndroidID);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取设备的IMEI码
     */
    @ReactMethod
    public void getIMEI(Promise promise) {
        try {
            if (ActivityCompat.checkSelfPermission(mContextRef.get(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                promise.reject(new Exception("Permission DENIED. \"READ_PHONE_STATE\""));
                return;
            }

            TelephonyManager telephonyManager = (TelephonyManager) mContextRef.get().getSystemService(Context.TELEPHONY_SERVICE);
            String IMEI = telephonyManager.getDeviceId();
            promise.resolve(IMEI);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取IMSI
     */
    @ReactMethod
    public void getIMSI(Promise promise) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContextRef.get().getSystemService(Context.TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission(mContextRef.get(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                promise.reject(new Exception("Permission DENIED. \"READ_PHONE_STATE\""));
                return;
            }

            String IMSI = telephonyManager.getSubscriberId();
            promise.resolve(IMSI);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取Wifi Mac地址
     */
    @ReactMethod
    public void getWifiMacAddr(Promise promise) {
        try {
            WifiManager wifi = (WifiManager) mContextRef.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            String macAddr = wifiInfo.getMacAddress();
            promise.resolve(macAddr);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取设备的IP地址
     */
    @ReactMethod
    public void getIP(Promise promise) {
        try {
            WifiManager wifiManager = (WifiManager) mContextRef.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            promise.resolve(wifiManager.isWifiEnabled() ? getWifiIP(wifiManager) : getGPRSIP());
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取WifiIP地址
     */
    @ReactMethod
    public void getWifiIP(Promise promise) {
        try {
            // Repeats the private getWifiIP helper inline, guarded on the context still being
            // present.
            if (mContextRef.get() != null) {
                WifiManager wifiManager = (WifiManager) mContextRef.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String result = intToIp(wifiManager.getConnectionInfo().getIpAddress());
                promise.resolve(result == null ? "" : result);
            }
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取GPRS的IP地址
     */
    @ReactMethod
    public void getGPRSIP(Promise promise) {
        try {
            // Resolves the last non-loopback address from the helper, which may be IPv6 or null.
            promise.resolve(getGPRSIP());
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取SIM的 serial number
     */
    @ReactMethod
    public void getSIMSerial(Promise promise) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContextRef.get().getSystemService(Context.TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission(mContextRef.get(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                promise.reject(new Exception("Permission DENIED. \"READ_PHONE_STATE\""));
                return;
            }

            promise.resolve(telephonyManager.getSimSerialNumber());
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取Carrier code (SIM卡运营商代码)
     */
    @ReactMethod
    public void getMNC(Promise promise) {
        try {
            TelephonyManager manager = (TelephonyManager) mContextRef.get().getSystemService(Context.TELEPHONY_SERVICE);
            String mnc = "";
            // getSimOperator gives MCC followed by MNC, 5 or 6 digits such as "310260". It is read
            // only when the SIM is ready; otherwise the result is "".
            if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                mnc = manager.getSimOperator();
                mnc = mnc == null ? "" : mnc;
            }

            promise.resolve(mnc);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取Carrier
     */
    @ReactMethod
    public void getCarrier(Promise promise) {
        try {
            TelephonyManager telephony = (TelephonyManager) mContextRef.get().getSystemService(Context.TELEPHONY_SERVICE);
            // Name of the registered network operator, lowercased with the default locale. It is
            // empty when no network is registered.
            promise.resolve(telephony.getNetworkOperatorName().toLowerCase(Locale.getDefault()));
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取getScreenDisplayID
     */
    @ReactMethod
    public void getScreenDisplayID(Promise promise) {
        try {
            WindowManager wm = (WindowManager) mContextRef.get().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // The display id is sent as a string, not a number.
            promise.resolve(String.valueOf(display.getDisplayId()));
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取getLanguage
     */
    @ReactMethod
    public void getLanguage(Promise promise) {
        try {
            Locale locale = Locale.getDefault();
            // ISO 639 language code of the default locale, for example "en".
            promise.resolve(locale.getLanguage());
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取getCountry
     */
    @ReactMethod
    public void getCountry(Promise promise) {
        try {
            TelephonyManager manager = (TelephonyManager) mContextRef.get().getSystemService(Context.TELEPHONY_SERVICE);
            Locale locale = Locale.getDefault();
            String country = "";

            // A ready SIM gives its ISO country code, for example "us". Otherwise the default
            // locale's region is used, which is "" for a locale without a country. Both are
            // lowercased.
            if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                country = manager.getSimCountryIso().toLowerCase(Locale.getDefault());
            } else {
                country = locale.getCountry().toLowerCase(locale);
            }

            promise.resolve(country);
        } catch (Exception e) {
            promise.reject(e);
        }
    }


    /**
     * 获取getGSFAndroidID
     */
    @ReactMethod
    public void getGSFID(Promise promise) {
        String result = null;
        Cursor cursor = null;
        try {
            // Queries a content provider with selection argument android_id. The provider may not
            // exist, and then query returns null and the result stays null.
            Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
            String ID_KEY = "android_id";
            String[] params = {ID_KEY};
            cursor = mContextRef.get().getContentResolver().query(URI, null, null, params, null);

            // The second column is read as a decimal long and written in hex, so "255" becomes
            // "ff". With no row or fewer than two columns the result is null, and a non-numeric
            // value is rejected after the cursor is closed.
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= 2)
                result = Long.toHexString(Long.parseLong(cursor.getString(1)));

            if (cursor != null)
                cursor.close();
            promise.resolve(result);
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
            promise.reject(e);
        }
    }

    /**
     * 获取getBluetoothMAC
     **/
    @ReactMethod
    public void getBluetoothMAC(Promise promise) {
        String result = null;
        try {
            // 判断设备是否有蓝牙权限
            int permission = mContextRef.get().checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
            // 有蓝牙权限则获取蓝牙MAC地址
            if (permission == PackageManager.PERMISSION_GRANTED) {
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                result = defaultAdapter.getAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取获取getPsuedoUniqueID
     **/
    @ReactMethod
    public void getPsuedoUniqueID(Promise promise) {
        try {
            // Builds a digit string from "35" and each length mod 10. With BOARD "msm8996" (7) and
            // BRAND "google" (6) it is "3576".
            String dev = "35" +
                    Build.BOARD.length() % 10 + Build.BRAND.length() % 10;
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                dev = dev + Build.SUPPORTED_ABIS[0].length() % 10;
            else
                dev = dev + Build.CPU_ABI.length() % 10;
            // The four lengths are summed as ints before they are appended, so this adds a number
            // from 0 to 36, one or two digits. For example 6+6+7+7 adds "26".
            dev = dev +
                    (Build.DEVICE.length() % 10 +
                    Build.MANUFACTURER.length() % 10 +
                    Build.MODEL.length() % 10 +
                    Build.PRODUCT.length() % 10);

            try {
                Class<?> myClass = android.os.Build.class;
                // SERIAL is read by reflection. If that fails, the catch uses a fixed literal in
                // its place, so the UUID still depends on the build fields.
                Field field = myClass.getField("SERIAL");
                Object object = field.get(null);
                String serial = object.toString();

                // Each 32-bit String.hashCode is widened, with its sign, to a long and used as the
                // high or low bits of the UUID. Equal build strings and serial always give the
                // same UUID.
                UUID deviceUuid = new UUID(dev.hashCode(), serial.hashCode());
                promise.resolve(deviceUuid.toString());
            } catch (Exception e) {
                UUID deviceUuid = new UUID(dev.hashCode(), "ESYDV000".hashCode());
                promise.resolve(deviceUuid.toString());
            }
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取getRadioVersion
     **/
    @ReactMethod
    public void getRadioVersion(Promise promise) {
        try {
            String version = "";
            // Below Ice Cream Sandwich this resolves "". Above it, getRadioVersion can still be
            // null when the radio version is unknown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                version = Build.getRadioVersion();

            promise.resolve(version);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取getDensity
     **/
    @ReactMethod
    public void getDensity(Promise promise) {
        try {
            String densityString = null;

            int density = mContextRef.get().getResources().getDisplayMetrics().densityDpi;
            // Only exact bucket values match. Densities between buckets, such as 420 or 560, match
            // no case and resolve null.
            switch (density) {
                case DisplayMetrics.DENSITY_LOW:
                    densityString = "LDPI";
                    break;

                case DisplayMetrics.DENSITY_MEDIUM:
                    densityString = "MDPI";
                    break;

                case DisplayMetrics.DENSITY_TV:
                    densityString = "TVDPI";
                    break;

                case DisplayMetrics.DENSITY_HIGH:
                    densityString = "HDPI";
                    break;

                case DisplayMetrics.DENSITY_XHIGH:
                    densityString = "XHDPI";
                    break;

                case DisplayMetrics.DENSITY_400:
                    densityString = "XMHDPI";
                    break;

                case DisplayMetrics.DENSITY_XXHIGH:
                    densityString = "XXHDPI";
                    break;

                case DisplayMetrics.DENSITY_XXXHIGH:
                    densityString = "XXXHDPI";
                    break;
            }

            promise.resolve(densityString);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * Get Number of CPU cores
     **/
    @ReactMethod
    public void getNumCores(Promise promise) {
        try {
            File dir = new File("/sys/devices/system/cpu/");
            // Counts entries named cpu followed by digits, so cpu0 to cpu7 gives 8, and cpufreq or
            // cpuidle are left out. If the directory can't be listed, listFiles returns null and
            // the access throws, which rejects.
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]+", pathname.getName()))
                        return true;
                    return false;
                }
            });

            promise.resolve(files.length);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取RooT
     **/
    @ReactMethod
    public void getRootPermission(Promise promise) {
        // Starts a su shell, sends a chmod 644 of this app's package file, then exits. The result
        // shows only whether the shell started and could be written to and waited on, not its exit
        // status.
        String packageCodePath = mContextRef.get().getPackageCodePath();
        DataOutputStream dos = null;
        Process process = null;
        try {
            String[] cmds = new String[]{
                    "chmod 644 " + packageCodePath
            };
            process = Runtime.getRuntime().exec("su");

            dos = new DataOutputStream(process.getOutputStream());
            for (String command : cmds) {
                // A newline ends each command so the shell runs it.
                command += "\n";
                dos.writeBytes(command);
            }
            // The shell keeps reading input until exit, so waitFor below returns only after this
            // line is sent.
            dos.writeBytes("exit\n");
            dos.flush();

            process.waitFor();
            promise.resolve(true);
        } catch (Exception e) {
            // Any failure here, including a missing su binary that makes exec throw, resolves
            // false instead of rejecting.
            promise.resolve(false);
        } finally {
            try {
                if (dos != null)
                    dos.close();

                process.destroy();
            } catch (Exception e) {
            }
        }
    }

    /**
     * app是否安装
     */
    @ReactMethod
    public void isInstalled(String packageName, Promise promise) {
        try {
            // A null or empty name is rejected before the package list is read.
            if (TextUtils.isEmpty(packageName)) {
                promise.reject(new Exception("packageName is null"));
                return;
            }
            boolean isInstalled = false;
            PackageManager manager = mContextRef.get().getPackageManager();
            // Linear scan of installed applications that stops at the first exact package-name
            // match.
            List<ApplicationInfo> installedApplications = manager.getInstalledApplications(0);
            for (ApplicationInfo info : installedApplications) {
                if (packageName.equals(info.packageName)) {
                    isInstalled = true;
                    break;
                }
            }
            promise.resolve(isInstalled);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 服务是否开启
     */
    @ReactMethod
    public void isServiceRunning(String serviceName, Promise promise) {
        boolean isRunning = false;
        try {
            ActivityManager activityManager = (ActivityManager) mContextRef.get().getSystemService(Context.ACTIVITY_SERVICE);
            // The name must equal the fully qualified class name of the service. From Android 8.0
            // on, getRunningServices returns only the caller's own services.
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo info : serviceList) {
                if (serviceName.equals(info.service.getClassName()))
                    isRunning = true;
            }
            promise.resolve(isRunning);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 是否为模拟器
     */
    @ReactMethod
    public void isRunningOnEmulator(Promise promise) {
        try {
            // Case-sensitive substring checks on build fields. A match on any one of them makes
            // the device count as an emulator.
            boolean result = Build.BRAND.contains("generic") ||
                    Build.DEVICE.contains("generic") ||
                    Build.PRODUCT.contains("sdk") ||
                    Build.HARDWARE.contains("goldfish") ||
                    Build.MANUFACTURER.contains("Genymotion") ||
                    Build.PRODUCT.contains("vbox86p") ||
                    Build.DEVICE.contains("vbox86p") ||
                    Build.HARDWARE.contains("vbox86");

            promise.resolve(result);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 跳转微信扫一扫
     */
    @ReactMethod
    public void toWeChatScan(Promise promise) {
        try {
            // Custom-scheme deep link. NEW_TASK is needed because it is started from a context
            // that is not an Activity. With no app installed for the scheme, startActivity throws
            // and the promise rejects.
            Uri uri = Uri.parse("weixin://dl/scan");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContextRef.get().startActivity(intent);

            promise.resolve("success.");
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 跳转支付宝扫一扫
     */
    @ReactMethod
    public void toAliPayScan(Promise promise) {
        try {
            // Same launch pattern as toWeChatScan. Only the saId value in the URI picks the target
            // screen.
            Uri uri = Uri.parse("alipayqr://platformapi/startapp?saId=10000007");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContextRef.get().startActivity(intent);

            promise.resolve("success.");
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 跳转支付宝付款码入口
     */
    @ReactMethod
    public void toAliPayPayCode(Promise promise) {
        try {
            // Same launch pattern as toAliPayScan, with a different saId value.
            Uri uri = Uri.parse("alipayqr://platformapi/startapp?saId=20000056");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContextRef.get().startActivity(intent);

            promise.resolve("success.");
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void showNotification(int id, String title, String content, Promise promise) {
        try {
            NotificationManager nm = (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // On Android 8.0 and later, the notification shows only if a channel with this id
            // exists, for example one created by addNotificationChannel with the same id.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getReactApplicationContext(), "caizhanbao_react");
            builder.setAutoCancel(true)
                    .setContentText(content)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_launcher);
            // Posting again with the same id replaces the earlier notification, and setAutoCancel
            // makes a tap dismiss it.
            nm.notify(id, builder.build());
            promise.resolve("success");
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void addNotificationChannel(String id, String name, Callback callback) {
        try {
            // Channels exist only from Android 8.0, so older versions get only a message in the
            // callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                callback.invoke("Android 8.0 无需设置.");
                return;
            }
            NotificationManager manager = (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            // Creating a channel with an id that already exists does not create a second channel;
            // only its name can be updated this way.
            manager.createNotificationChannel(channel);
            callback.invoke("设置成功");
        } catch (Exception e) {
            callback.invoke("设置失败");
        }
    }

    @ReactMethod
    public void installApk(String filePath, Promise promise) {
        Context context = getReactApplicationContext();
        // A missing context, an empty path and a missing file all reject with the same not-found
        // message.
        if (context == null || TextUtils.isEmpty(filePath)) {
            promise.reject(new Exception("文件\"" + filePath + "\"不存在"));
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            promise.reject(new Exception("文件\"" + filePath + "\"不存在"));
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //生成文件的Uri，需要使用FileProvider
            Uri uriForFile = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            // The read grant lets the installer open the content URI it receives.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 如果当前不是由Activity发起的Intent,则必须加一个NewTask的Flag
            install.setDataAndType(uriForFile,"application/vnd.android.package-archive");
        }else {
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 如果当前不是由Activity发起的Intent,则必须加一个NewTask的Flag
            install.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
        }
        context.startActivity(install);
        // Resolves once the installer screen is launched, not when the installation finishes.
        promise.resolve("success.");
    }
}
