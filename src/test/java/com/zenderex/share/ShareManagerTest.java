package com.zenderex.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;
import com.zenderex.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShareManagerTest.Gallery.class)
public class ShareManagerTest {
    static final int GOLD = 0xffffc107; // icon_zhongjiang
    static final String[] BOARD = {"QQ", "QZONE", "WEIXIN", "WEIXIN_CIRCLE", "SINA"};

    /** The device's gallery: records the images saved to it. */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        static final List<String> saved = new ArrayList<>();

        @Implementation
        protected static String insertImage(ContentResolver cr, String imagePath, String name, String description) {
            saved.add(imagePath);
            return "content://media/external/images/media/" + saved.size();
        }
    }

    Application app = RuntimeEnvironment.getApplication();
    JsHost host;
    ShareManager share;
    Object[] answer;
    Callback callback = args -> answer = args;
    File sd = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Gallery.saved.clear();
        // The platforms' apps, each taking shared text and images.
        for (String platform : new String[] {"com.tencent.mobileqq", "com.qzone", "com.tencent.mm", "com.sina.weibo"}) {
            ComponentName activity = new ComponentName(platform, platform + ".ShareActivity");
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            filter.addDataType("image/png");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
        }
        host = new JsHost();
        ShareManager.initSocialSDK(host.activity);
        share = host.start(new ShareManagerPackage());
    }

    AlertDialog board() {
        JsHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the item of the board that the last call opened; answers the intent it started. */
    Intent pick(int item) {
        assertArrayEquals(BOARD, shadowOf(board()).getItems());
        shadowOf(board()).clickOnItem(item);
        return started();
    }

    Intent started() {
        JsHost.idle();
        return shadowOf(host.activity).getNextStartedActivity();
    }

    Bitmap sharedImage(Intent intent) {
        assertEquals("content://com.zenderex.provider/cache/umeng_share.png", intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        return BitmapFactory.decodeFile(new File(app.getCacheDir(), "umeng_share.png").getPath());
    }

    static String qr(Bitmap image, int x, int y, int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, x, y, width, height);
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new QRCodeReader().decode(bits, Collections.singletonMap(DecodeHintType.TRY_HARDER, true)).getText();
    }

    /** The colour within what JPEG leaves of it. */
    static void assertNear(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 24);
        }
    }

    @Test
    public void webPagesOnTheBoardAndToAPlatform() {
        share.sharShopText("Shop", "https://example.com/shop", "Fresh tickets", callback);
        assertArrayEquals(new Object[] {"WEIXIN", "WEIXIN_CIRCLE"}, shadowOf(board()).getItems());
        shadowOf(board()).clickOnItem(1);
        Intent intent = started();
        assertEquals("com.tencent.mm", intent.getPackage());
        assertEquals("Shop", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Fresh tickets\nhttps://example.com/shop", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new Object[] {"分享成功"}, answer);

        share.shareUrl("https://example.com/a", "A", "about", callback);
        assertEquals("com.sina.weibo", pick(4).getPackage());
        share.shareAgencyUrl("https://example.com/agency", "Agency", "join", callback);
        board().cancel();
        JsHost.idle();
        assertArrayEquals(new Object[] {"分享取消"}, answer);

        String[] apps = {"com.tencent.mobileqq", "com.tencent.mm", "com.qzone", "com.tencent.mm", "com.sina.weibo"};
        for (int code = 0; code < 5; code++) {
            share.shareUrlFromPlatfrom("https://example.com/u", "U", "d", code, callback);
            assertEquals(apps[code], started().getPackage());
            share.shareAgencyUrlFromPlatfrom("https://example.com/g", "G", "d", code, callback);
            assertEquals("https://example.com/g", started().getStringExtra(Intent.EXTRA_TEXT).split("\n")[1]);
            assertArrayEquals(new Object[] {"分享成功"}, answer);
        }
        share.shareUrlFromPlatfrom("https://example.com/u", "U", "d", 5, callback);
        JsHost.idle();
        assertArrayEquals(new Object[] {"分享失败"}, answer);
    }

    @Test
    public void croppedScreenshotGoesToQqOrWeixin() {
        share.share(0, callback);
        Intent qq = started();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        Bitmap image = sharedImage(qq);
        // The 320x470 screen keeps the band from y 50, three quarters of its height.
        assertEquals(320, image.getWidth());
        assertEquals(352, image.getHeight());
        share.share(1, callback);
        assertEquals("com.tencent.mm", started().getPackage());
        assertArrayEquals(new Object[] {"分享成功"}, answer);
    }

    @Test
    public void codeBandIsSavedAndShared() {
        share.saveCodeBitmap(0.25, 0.5);
        JsHost.idle();
        File saved = new File(sd, "CaiZhanBao/ShareCode/0.25share_code.png");
        Bitmap band = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(320, band.getWidth());
        // Below the action bar (56 px of the 470 px screen), from a quarter down, half the height.
        assertEquals(207, band.getHeight());
        assertEquals(saved.getAbsolutePath(), Gallery.saved.get(0));

        share.shareCode(0.25, 0.5, callback);
        Bitmap shared = sharedImage(pick(0));
        assertEquals(207, shared.getHeight());
        assertArrayEquals(new Object[] {"分享成功"}, answer);
    }

    @Test
    public void cooperationPosterIsDrawnOnItsBackground() throws Exception {
        share.shareCooperation("合买方案", "nick", "info", "50%", "100", "10", "50", "参与", "12-31", true, "https://example.com/join", callback);
        Bitmap poster = sharedImage(pick(2));
        assertEquals(1080, poster.getWidth());
        assertEquals(1701, poster.getHeight());
        assertEquals(0xff8b1a1a, poster.getPixel(5, 5));
        assertEquals(GOLD, poster.getPixel(700, 800));
        // The code is x72 by y51 at x201, y296.
        assertEquals("https://example.com/join", qr(poster, 678, 1184, 243, 204));

        share.shareCooperation("合买方案", "nick", "info", "50%", "100", "10", "50", "参与", "12-31", false, "https://example.com/join", callback);
        assertEquals(0xff8b1a1a, sharedImage(pick(2)).getPixel(700, 800));
    }

    @Test
    public void longPictureOfAViewGroupIsSharedAndSaved() {
        FrameLayout group = new FrameLayout(host.activity);
        group.setId(42);
        group.addView(new View(host.activity), new FrameLayout.LayoutParams(200, 150));
        host.activity.setContentView(group);
        JsHost.idle();

        share.shareLongPic(42, callback);
        Bitmap shared = sharedImage(pick(1));
        assertEquals(group.getWidth(), shared.getWidth());
        assertEquals(group.getHeight(), shared.getHeight());
        assertNear(Color.WHITE, shared.getPixel(10, 10));

        share.saveLongPic(42, callback);
        JsHost.idle();
        assertArrayEquals(new Object[] {"保存成功"}, answer);
        File saved = new File(sd, "CaiZhanBao/ShareCode/42share_code.png");
        assertEquals(group.getHeight(), BitmapFactory.decodeFile(saved.getPath()).getHeight());
    }

    @Test
    public void sharePicComposesScreenshotQrWithDownloadedLogoAndCaption() throws Exception {
        Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/shop/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            share.sharepic("https://example.com/shop/9", "http://localhost:" + server.getAddress().getPort() + "/shop/logo.png", true, callback);
        } finally {
            server.stop(0);
        }
        Bitmap image = sharedImage(pick(3));
        // 470 px of screen, the 333 px code from y 302 and the caption from y 635, less 92 px.
        assertEquals(320, image.getWidth());
        assertEquals(711, image.getHeight());
        assertEquals(0xffd32f2f, image.getPixel(5, 5)); // frame, for a win
        assertEquals(Color.BLUE, image.getPixel(160, 468));
        assertEquals("https://example.com/shop/9", qr(image, 0, 302, 320, 333));
        assertEquals(Color.WHITE, image.getPixel(2, 640));

        share.saveBitmap();
        Bitmap saved = BitmapFactory.decodeFile(new File(sd, "CaiZhanBao/ShareImage/share_1.png").getPath());
        assertEquals(711, saved.getHeight());
        share.getImage("https://example.com/shop/9", false);
        assertEquals(0xff757575, share.bitmap.getPixel(5, 5)); // frame, for no win
    }

    static HashMap<String, Object> frame(double x, double y, double width, double height) {
        HashMap<String, Object> frame = new HashMap<>();
        frame.put("x", x);
        frame.put("y", y);
        frame.put("width", width);
        frame.put("height", height);
        return frame;
    }

    static HashMap<String, Object> map(Object... keysAndValues) {
        return new HashMap<>(JavaOnlyMap.of(keysAndValues).toHashMap());
    }

    @Test
    public void allInOneWebpage() {
        for (String logo : new String[] {"", "wcz_icon", "https://example.com/logo.png"}) {
            Promise promise = mock(Promise.class);
            share.shareAllInOne(JavaOnlyMap.of("type", "webpage", "content", map("url", "https://example.com/p",
                    "title", "P", "message", "m", "logo", logo, "shareType", "QZONE")), promise);
            assertEquals("com.qzone", started().getPackage());
            verify(promise).resolve("分享成功");
        }
    }

    @Test
    public void allInOneSnapPicLayersSavedAndShared() throws Exception {
        ArrayList<Object> layers = new ArrayList<>(Arrays.asList(
                map("type", "image", "url", "ic_launcher", "frame", frame(10, 10, 60, 60)),
                map("type", "qr", "url", "https://example.com/qr", "logo", "", "logoWidth", 20.0, "frame", frame(100, 100, 200, 200))));
        Promise promise = mock(Promise.class);
        share.shareAllInOne(JavaOnlyMap.of("type", "snapPic", "content", map("url", "icon_zhongjiang", "frame", frame(0, 0, 320, 320),
                "images", layers, "isSave", true, "shareType", "SINA")), promise);
        verify(promise).resolve("保存成功");
        Bitmap image = sharedImage(started());
        verify(promise).resolve("分享成功");
        assertEquals(320, image.getHeight());
        assertNear(GOLD, image.getPixel(5, 5));
        assertNear(0xff2e7d32, image.getPixel(40, 40));
        assertEquals("https://example.com/qr", qr(image, 90, 90, 220, 220));
        File[] saved = new File(sd, "CaiZhanBao/ShareCode").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d{10}share_code.png"));

        promise = mock(Promise.class);
        share.shareAllInOne(JavaOnlyMap.of("type", "snapPic", "content", map("url", "", "frame", frame(0, 0, 100, 160),
                "isSave", false, "platforms", new ArrayList<>(Arrays.asList("WEIXIN", "QQ")))), promise);
        assertArrayEquals(new Object[] {"WEIXIN", "QQ"}, shadowOf(board()).getItems());
        board().cancel();
        JsHost.idle();
        verify(promise).reject("分享取消");

        promise = mock(Promise.class);
        String missing = Uri.fromFile(new File(sd, "missing.png")).toString();
        share.shareAllInOne(JavaOnlyMap.of("type", "snapPic", "content", map("url", "", "frame", frame(0, 0, 100, 160),
                "images", new ArrayList<>(Arrays.asList(map("type", "image", "url", missing, "frame", frame(0, 0, 10, 10)))),
                "isSave", false, "shareType", "SINA")), promise);
        verify(promise).reject("分享失败");

        promise = mock(Promise.class);
        share.shareAllInOne(JavaOnlyMap.of("type", "webpage", "content", map("url", "https://example.com/p", "shareType", "TWITTER")), promise);
        JsHost.idle();
        verify(promise).reject("分享失败");
    }
}
