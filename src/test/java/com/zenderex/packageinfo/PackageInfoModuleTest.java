package com.zenderex.packageinfo;

import static com.zenderex.JsHost.answer;
import static com.zenderex.JsHost.rejected;
import static com.zenderex.JsHost.resolved;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zenderex.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PackageInfoModuleTest {
    Application app = RuntimeEnvironment.getApplication();
    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    PackageInfoModule info;

    @Before
    public void setUp() {
        info = new JsHost().start(new PackageInfoPackage());
    }

    @Test
    public void appAndSystemFacts() {
        assertArrayEquals(new Object[] {"1.0"}, answer(info::getVersionCode));
        assertArrayEquals(new Object[] {"Zenderex"}, answer(info::getAppName));
        assertArrayEquals(new Object[] {Build.MODEL + ",Android," + Build.VERSION.RELEASE}, answer(info::getDeviceSystemInfo));
        assertEquals(Build.BRAND, info.getConstants().get("BUILD_BRAND"));
        assertEquals("YOUR_AES_KEY_16B", info.getConstants().get("mutationKey"));
        assertArrayEquals(new Object[] {"zenderex"}, answer(info::getChannelNo));
    }

    @Test
    public void encryptDecryptRoundTrip() {
        String hex = (String) resolved(promise -> {
            try {
                PackageInfoModule.encrypt("打印 receipt 42", promise);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(hex, hex.matches("([0-9a-f]{32})+"));
        assertEquals("打印 receipt 42", resolved(promise -> PackageInfoModule.decrypt(hex, promise)));
        assertNotNull(rejected(promise -> PackageInfoModule.decrypt("00", promise)));
    }

    @Test
    public void phoneIdentifiersNeedReadPhoneState() {
        String denied = "Permission DENIED. \"READ_PHONE_STATE\"";
        assertArrayEquals(new Object[] {"fail", "没有权限"}, answer(info::getImei));
        assertEquals(denied, rejected(info::getIMEI));
        assertEquals(denied, rejected(info::getIMSI));
        assertEquals(denied, rejected(info::getSIMSerial));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(telephony).setDeviceId("861234567890123");
        shadowOf(telephony).setSubscriberId("460001234567890");
        shadowOf(telephony).setSimSerialNumber("89860012345678901234");
        assertArrayEquals(new Object[] {"861234567890123"}, answer(info::getImei));
        assertEquals("861234567890123", resolved(info::getIMEI));
        assertEquals("460001234567890", resolved(info::getIMSI));
        assertEquals("89860012345678901234", resolved(info::getSIMSerial));
    }

    /** The device's Google services provider, answering its android_id. */
    public static class GservicesProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"key", "value"});
            cursor.addRow(new Object[] {args[0], "255"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void deviceIdentifiers() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        assertEquals("a1b2c3d4e5f60708", resolved(info::getAndroidID));
        assertEquals(null, resolved(info::getGSFID));
        Robolectric.setupContentProvider(GservicesProvider.class, "com.google.android.gsf.gservices");
        assertEquals("ff", resolved(info::getGSFID));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
        assertEquals(null, resolved(info::getBluetoothMAC));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        assertEquals("00:11:22:AA:BB:CC", resolved(info::getBluetoothMAC));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("02:00:00:12:34:56");
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        assertEquals("02:00:00:12:34:56", resolved(info::getWifiMacAddr));

        String id = (String) resolved(info::getPsuedoUniqueID);
        assertEquals(id, resolved(info::getPsuedoUniqueID));
        ShadowBuild.setManufacturer(Build.MANUFACTURER + "x");
        assertNotEquals(id, resolved(info::getPsuedoUniqueID));
    }

    @Test
    public void networkAddresses() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        wifiInfo.setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertArrayEquals(new Object[] {"192.168.1.23"}, answer(info::getIPAddress));
        assertEquals("192.168.1.23", resolved(info::getWifiIP));
        wifi.setWifiEnabled(true);
        assertEquals("192.168.1.23", resolved(info::getIP));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        String mobile = (String) answer(info::getIPAddress)[0];
        assertTrue(mobile, mobile.isEmpty() || !InetAddress.getByName(mobile).isLoopbackAddress());
        wifi.setWifiEnabled(false);
        assertEquals(resolved(info::getGPRSIP), resolved(info::getIP));
    }

    @Test
    public void carrierAndLocale() {
        shadowOf(telephony).setNetworkOperatorName("China Mobile");
        assertEquals("china mobile", resolved(info::getCarrier));
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("zh", resolved(info::getLanguage));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("", resolved(info::getMNC));
        assertEquals("cn", resolved(info::getCountry));

        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("46000");
        shadowOf(telephony).setSimCountryIso("HK");
        assertEquals("46000", resolved(info::getMNC));
        assertEquals("hk", resolved(info::getCountry));
    }

    @Test
    public void screenAndHardware() {
        assertEquals("0", resolved(info::getScreenDisplayID));
        assertEquals("MDPI", resolved(info::getDensity));
        assertTrue((Integer) resolved(info::getNumCores) > 0);
        ShadowBuild.setRadioVersion("M8996-1.0");
        assertEquals("M8996-1.0", resolved(info::getRadioVersion));
        assertEquals(false, resolved(info::isRunningOnEmulator));
        ShadowBuild.setHardware("goldfish");
        assertEquals(true, resolved(info::isRunningOnEmulator));
    }

    @Test
    public void cameraPermission() {
        assertArrayEquals(new Object[] {false}, answer(info::checkCameraPermission));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertArrayEquals(new Object[] {true}, answer(info::checkCameraPermission));
    }

    @Test
    public void rootPermissionIsWhetherSuRuns() throws Exception {
        boolean su = false;
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            su |= new File(dir, "su").canExecute();
        }
        File apk = new File(app.getPackageCodePath());
        assertEquals(su, resolved(info::getRootPermission));
        assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void installedAppsAndServices() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        assertEquals(true, resolved(promise -> info.isInstalled("com.tencent.mm", promise)));
        assertEquals(false, resolved(promise -> info.isInstalled("com.eg.android.AlipayGphone", promise)));
        assertEquals("packageName is null", rejected(promise -> info.isInstalled("", promise)));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName("com.zenderex", "com.zenderex.PrintService");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertEquals(true, resolved(promise -> info.isServiceRunning("com.zenderex.PrintService", promise)));
        assertEquals(false, resolved(promise -> info.isServiceRunning("com.zenderex.OtherService", promise)));
    }

    @Test
    public void scanIntentsStartTheirApps() {
        assertEquals("success.", resolved(info::toWeChatScan));
        assertEquals(Uri.parse("weixin://dl/scan"), shadowOf(app).getNextStartedActivity().getData());
        assertEquals("success.", resolved(info::toAliPayScan));
        assertEquals(Uri.parse("alipayqr://platformapi/startapp?saId=10000007"), shadowOf(app).getNextStartedActivity().getData());
        assertEquals("success.", resolved(info::toAliPayPayCode));
        assertEquals(Uri.parse("alipayqr://platformapi/startapp?saId=20000056"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void notificationChannelAndNotification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertArrayEquals(new Object[] {"设置成功"}, answer(callback -> info.addNotificationChannel("caizhanbao_react", "Orders", callback)));
        assertEquals("Orders", notifications.getNotificationChannel("caizhanbao_react").getName());
        assertEquals("success", resolved(promise -> info.showNotification(7, "New order", "Table 3", promise)));
        assertEquals("New order", shadowOf(notifications).getNotification(7).extras.getString("android.title"));
    }

    @Test
    public void installApk() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");
        apk.createNewFile();
        assertEquals("success.", resolved(promise -> info.installApk(apk.getPath(), promise)));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.zenderex.provider/external/update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        String missing = new File(app.getCacheDir(), "missing.apk").getPath();
        assertEquals("文件\"" + missing + "\"不存在", rejected(promise -> info.installApk(missing, promise)));
    }
}
