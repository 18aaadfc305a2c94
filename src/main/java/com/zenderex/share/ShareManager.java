/*
 * Exposes share and save actions to JavaScript as a React Native bridge module, and builds the
 * images and web cards that the Umeng ShareAction sends either straight to one platform or through
 * its platform picker. Images come from a cropped window capture, a poster drawn over a bundled
 * background, a rendered view subtree, or a composite laid out from a JavaScript description with
 * QR codes made by ZXing. The shared bitmap field carries each image from its capture or drawing
 * step to its share or save step, and both steps are posted in that order to one main-looper
 * Handler, so the reader runs after the writer. The static activity must be set through
 * initSocialSDK before any method that uses it. Outcomes return to JavaScript as fixed strings
 * through a Callback or a Promise.
 */
package com.zenderex.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenderex.R;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered with React Native under the name returned by getName, and every method marked
 * ReactMethod can be called from JavaScript on the bridge thread.
 */
public class ShareManager extends ReactContextBaseJavaModule{
    public Bitmap myLogo;
    /**
     * Working image shared between steps: captureCurrentImage, captureCurrentCode, drawNewBitmap,
     * getImage, saveLongPic and shareAllInOne write it, and the share and save steps read it
     * afterwards.
     */
    public Bitmap bitmap;
    /**
     * Centre logo for the QR codes drawn by drawNewBitmap and getImage; the constructor fills it
     * from logo_small, and sharepic replaces it with a downloaded image for all later calls.
     */
    public Bitmap logo;

    private ReactApplicationContext context;
    /**
     * Bound to the main looper so that posted runnables can touch views and the share panel; it is
     * static, so all instances share one queue.
     */
    private static Handler mSDKHandler =
            new Handler(Looper.getMainLooper());
    /**
     * Host activity for ShareAction, window captures, resources and file work; only initSocialSDK
     * assigns it.
     */
    private static Activity activity; // 主activity
    /**
     * Result slot for findView; it keeps its old value when a search finds no match.
     */
    public ViewGroup foundViewGroup;

    //初始化
    public static void initSocialSDK(Activity act) {
        // Must run with the main activity before JavaScript calls any method that uses activity,
        // including dip2px.
        activity = act;
    }


    public ShareManager(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        // Decoded once here, so the QR flows have a default centre logo without a download.
        logo = BitmapFactory.decodeResource(reactContext.getResources(), R.drawable.logo_small);
        myLogo = BitmapFactory.decodeResource(reactContext.getResources(), R.drawable.ic_launcher);
    }

    @ReactMethod
    public void sharShopText(final String titile, final String url, final String content, final Callback successCallback) {
        // Opens a picker limited to WEIXIN and WEIXIN_CIRCLE with a web card whose thumbnail is
        // wcz_icon; the title, url and content parameters fill the card.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                UMWeb web = new UMWeb(url);
                web.setTitle(titile);//标题
                web.setThumb(new UMImage(context, R.drawable.wcz_icon));  //缩略图
                web.setDescription(content);//描述

                // open() shows the picker for the display list; the methods that instead call
                // setPlatform use share() to go straight to one platform.
                new ShareAction(activity).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                        .withMedia(web)
                        .setCallback(new MyUMShareListener(successCallback))
                        .open();
            }
        });
    }

    @ReactMethod
    public void share(final int type, final Callback successback) {
        // Capture is posted before the share runnable and both go to the same Handler, so the
        // share reads the freshly cropped bitmap. Type 0 shares to QQ through the static activity,
        // type 1 to WEIXIN through getCurrentActivity, and any other type only captures.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                captureCurrentImage();
            }
        });
        switch (type) {
            case 0:
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        new ShareAction(activity).setPlatform(SHARE_MEDIA.QQ)
                                .withMedia(new UMImage(context, bitmap))
                                .setCallback(new MyUMShareListener(successback)).share();
                    }
                });
                break;
            case 1:
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        new ShareAction(getCurrentActivity()).setPlatform(SHARE_MEDIA.WEIXIN)
                                .withMedia(new UMImage(getCurrentActivity(), bitmap))
                                .setCallback(new MyUMShareListener(successback)).share();
                    }
                });
                break;
            default:
                break;
        }

    }

    /**
     * Takes the decor view's drawing cache as the current screen image and replaces bitmap with
     * its ImageCrop result.
     */
    private void captureCurrentImage() {
        //2.开启Drawingcache，在缓存中创建截图
        View view = getCurrentActivity().getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        //3.获取截图
        bitmap = view.getDrawingCache();
        bitmap = ImageCrop(bitmap);

    }

    /**
     * Crops a region one short side wide and three quarters of the height tall. Portrait 1080x1920
     * gives x=0, y=(1920-1080)/3=280, width 1080 and height 1440, ending at row 1720. Landscape
     * 1920x1080 gives x=280, y=0, width 1080 and height 810. In portrait the region fits only
     * while (h-w)/3 + 3h/4 <= h, which means w >= h/4; a thinner image makes createBitmap throw
     * IllegalArgumentException.
     */
    public static Bitmap ImageCrop(Bitmap bitmap) {
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();

        // The offset is a third of the excess along the long side, so the crop leans toward the
        // top or left rather than the centre.
        int retX = w > h ? (w - h)/3 : 0;
        int retWidth =  w > h ? h : w;
        int retY = w > h ? 0 : (h - w)/3;
        int retHeight =  h*3/4;

        Log.i("wwwwwwwwwwwww",""+retY);
        return Bitmap.createBitmap(bitmap, retX, retY, retWidth, retHeight, null, false);
    }

    /**
     * Capture, crop and save run in one runnable, so the saved file is always this call's crop.
     */
    @ReactMethod
    public void saveCodeBitmap(final double startscale,final double heightscale) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                captureCurrentCode( startscale, heightscale);
                // The file name is built from startscale, so two saves with the same ratio
                // overwrite the same file.
                SaveCode(startscale);
            }
        });
    }

    /**
     * Copies the screen below the content view's top, from the drawing cache and at full display
     * size, and passes the copy to CodeCrop with the two ratios. The copied region must fit inside
     * the cached image, or createBitmap throws.
     */
    private void captureCurrentCode(double startscale,double heightscale) {//的到当前界面二维码的bitmap
        //2.开启Drawingcache，在缓存中创建截图
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        bitmap = view.getDrawingCache();
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        //内容区域的顶部位置
        int contentTop = activity.getWindow().findViewById(android.R.id.content).getTop();
        System.out.println(contentTop);

        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();

        bitmap = Bitmap.createBitmap(bitmap, 0, contentTop, width, height-contentTop);
        view.destroyDrawingCache();
        bitmap = CodeCrop(bitmap,startscale,heightscale);

    }
    /**
     * Keeps the full width and takes a horizontal band given as fractions of the height. For
     * h=1600, startsacle=0.25 and heightscale=0.5 the band starts at y=400 and is 800 rows tall.
     * The two fractions must add up to at most 1 after truncation, or createBitmap throws
     * IllegalArgumentException.
     */
    public static Bitmap CodeCrop(Bitmap bitmap,double startsacle,double heightscale) {
        int w = bitmap.getWidth(); // 得到图片的宽，高
        double h = bitmap.getHeight();

        int retX = 0;
        int retWidth =  w;
        int retY = (int)(h*startsacle) ;
        int retHeight =   (int)(h*heightscale);

        return Bitmap.createBitmap(bitmap, retX, retY, retWidth, retHeight, null, false);
    }

    /**
     * Writes bitmap as a PNG under CaiZhanBao/ShareCode on external storage, shows a toast, copies
     * the file into the system gallery through MediaStore, and asks the media scanner to index it.
     * Any exception is only printed.
     */
    private void SaveCode(double startscale) {
        String storePath = getSDCardPath() + "/CaiZhanBao/ShareCode";
        try {
            File dirPath = new File(storePath);
            // startscale is joined as a double, so 0.25 gives "0.25share_code.png" and 1 gives
            // "1.0share_code.png".
            String path = storePath + "/" + startscale +"share_code.png";
            String name =  startscale +"share_code.png";
            File file = new File(path);
            if (!dirPath.exists()) {
                dirPath.mkdirs();
            }
            // FileOutputStream truncates an existing file, so createNewFile only matters the first
            // time and later saves overwrite the old content.
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            if (null != fos) {
                // PNG is lossless, so Android ignores the quality value 90 here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
                // 提示用户
                Toast.makeText(activity.getApplicationContext(), "保存成功", Toast.LENGTH_LONG).show();
            }
            //把文件插入到系统图库
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), name, null);
            //保存图片后发送广播通知更新数据库
            Uri uri = Uri.parse("file://" + path);
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the external storage root, but only while the state reads MEDIA_MOUNTED.
     */
    private String getSDCardPath() {
        File sdcardDir = null;
        // 判断sd卡是否存在

        boolean sdcardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        if (sdcardExist) {
            sdcardDir = Environment.getExternalStorageDirectory();
        }
        return sdcardDir.toString();
    }

    /**
     * Same steps as SaveCode, except that the directory is CaiZhanBao/ShareImage and the file name
     * share_1.png is fixed, so each save replaces the last one.
     */
    private void Saveimg() {
        String storePath = getSDCardPath() + "/CaiZhanBao/ShareImage";
        try {
            File dirPath = new File(storePath);
            String path = storePath + "/" + "share_1.png";
            File file = new File(path);
            if (!dirPath.exists()) {
                dirPath.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            if (null != fos) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
                // 提示用户
                Toast.makeText(activity.getApplicationContext(), "保存成功", Toast.LENGTH_LONG).show();
            }
            //把文件插入到系统图库
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), "share_1.png", null);
            //保存图片后发送广播通知更新数据库
            Uri uri = Uri.parse("file://" + path);
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在主线程执行runnable
     */
    private static void runOnMainThread(Runnable runnable) {
        // A delay of zero still queues the runnable rather than running it inline, even on the
        // main thread. Runnables posted one after another run in posting order.
        mSDKHandler.postDelayed(runnable, 0);
    }


    /**
     * Draws the poster and opens the five-platform picker in one runnable, so the picker always
     * gets this call's poster.
     */
    @ReactMethod
    public void shareCooperation(final String title, final String nickName, final String info, final String cooperationProgress,
                                 final String outLay, final String minMoney, final String isJoin, final String addCooperation,
                                 final String endTime, final boolean isWin, final String url, final Callback successCallback){
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
               drawNewBitmap(title, nickName, info, cooperationProgress, outLay, minMoney, isJoin, addCooperation, endTime, isWin, url);
                new ShareAction(activity).setDisplayList(SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA)
                        .withMedia(new UMImage(context, bitmap))
                        .setCallback(new MyUMShareListener(successCallback))
                        .open();

            }
        });
    }


    /**
     * Draws the share poster over hemai_share_bg. Positions come from dimension resources scaled
     * by the ratio between the background's size and 1080x1701, text sizes are in dp, and the QR
     * code for url gets the logo field in its centre. The result goes into bitmap.
     */
    private void drawNewBitmap(String title , String nickName, String info,
                               String cooperationProgress, String outLay, String minMoney, String isJoin, String addCooperation,
                               String endTime, boolean isWin, String url){
        Bitmap bs = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.hemai_share_bg);
		/*
		 * 获取真实的宽、高
		 */
        int width = bs.getWidth();
        int height = bs.getHeight();
        // For a background 540 px wide, scale_wid is 0.5, so a dimension that resolves to 200 px
        // places text at x=100.
        float scale_wid = width / 1080f;
        float scale_hei = height / 1701f;

        // The canvas is the size of the background, and the source and destination rects are
        // equal, so the background is drawn 1:1.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint textPaint = new Paint();
        textPaint.setDither(true);
        textPaint.setFilterBitmap(true);
        canvas.drawBitmap(bs, new Rect(0, 0, bs.getWidth(), bs.getHeight()),
                new Rect(0, 0, width, height), textPaint);

        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        //字体大小
        p.setTextSize(dip2px(40));
        p.setColor(Color.WHITE);
        //粗体
        p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        //标题
        System.out.println(title.length() + title);
        // A title of four characters or fewer starts at x121, a longer one at x58; both use
        // baseline y54.
        if(title.length() <= 4){
            canvas.drawText(title,activity.getResources().getDimensionPixelSize(R.dimen.x121)*scale_wid, activity.getResources().getDimensionPixelSize(R.dimen.y54)*scale_hei, p);
        }else{
            canvas.drawText(title,activity.getResources().getDimensionPixelSize(R.dimen.x58)*scale_wid, activity.getResources().getDimensionPixelSize(R.dimen.y54)*scale_hei, p);
        }

        p.setTextSize(dip2px(14));

        // From here every line is 14, 18 or 14 dp text; the nickName is red and the lines after it
        // are white.
        p.setColor( Color.parseColor("#ff3333"));
        p.setTypeface(Typeface.DEFAULT_BOLD);
        //昵称
        canvas.drawText(nickName, activity.getResources().getDimensionPixelSize(R.dimen.x45)*scale_wid, activity.getResources().getDimensionPixelSize(R.dimen.y112)*scale_hei, p);
        p.setColor( Color.parseColor("#ffffff"));
        p.setTextSize(dip2px(18));
        //赛制
        canvas.drawText(info, activity.getResources().getDimensionPixelSize(R.dimen.x37)*scale_wid, activity.getResources().getDimensionPixelSize(R.dimen.y140)*scale_hei, p);
        p.setTextSize(dip2px(14));
        //合买进度
        canvas.drawText(cooperationProgress, activity.getResources().getDimensionPixelSize(R.dimen.x37)*scale_wid, activity.getResources().getDimensionPixelSize(R.dimen.y166)*scale_hei, p);
        //总金额
        canvas.drawText(outLay, activity.getResources().getDimensionPixelSize(R.dimen.x122)*scale_wid, activity.getResources().getDimensionPixelSize(R.dimen.y166)*scale_hei, p);
        //最低投资
        canvas.drawText(minMoney, activity.getResources().getDimensionPixelSize(R.dimen.x37)*scale_wid, activity.getResources().getDimensionPixelSize(R.dimen.y186)*scale_hei, p);
        //剩余金额
        canvas.drawText(isJoin, activity.getResources().getDimensionPixelSize(R.dimen.x122)*scale_wid, activity.getResources().getDimensionPixelSize(R.dimen.y186)*scale_hei, p);
        //参与合买
        canvas.drawText(addCooperation, activity.getResources().getDimensionPixelSize(R.dimen.x203)*scale_wid, activity.getResources().getDimensionPixelSize(R.dimen.y186)*scale_hei, p);
        //是否中将图标
        if(isWin){
            // The win icon is decoded on each call and drawn at its own size; only its position is
            // scaled.
            canvas.drawBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_zhongjiang), activity.getResources().getDimensionPixelSize(R.dimen.x183)*scale_wid, activity.getResources().getDimensionPixelSize(R.dimen.y183)*scale_hei, null);
        }
        //截止日期
        canvas.drawText(endTime, activity.getResources().getDimensionPixelSize(R.dimen.x37)*scale_wid, activity.getResources().getDimensionPixelSize(R.dimen.y207)*scale_hei, p);
        //扫描字样
        canvas.drawText("扫码下载 开启财富大门", activity.getResources().getDimensionPixelSize(R.dimen.x53)*scale_wid, activity.getResources().getDimensionPixelSize(R.dimen.y332)*scale_hei, p);

        //二维码
        Bitmap qr_imgs = addLogo(generateBitmap(url, activity.getResources().getDimensionPixelSize(R.dimen.x72), activity.getResources().getDimensionPixelSize(R.dimen.y51)),logo);
        // The QR code is generated at x72 by y51 pixels, which is not scaled, gets the logo added,
        // and is then copied onto a fresh transparent bitmap of the same size by toCenter.
        qr_imgs = toCenter(Bitmap.createBitmap(activity.getResources().getDimensionPixelSize(R.dimen.x72), activity.getResources().getDimensionPixelSize(R.dimen.y51), Bitmap.Config.ARGB_8888), qr_imgs);
        // Only the code's position is scaled by scale_wid and scale_hei; its size stays at the raw
        // dimension size.
        canvas.drawBitmap(qr_imgs, activity.getResources().getDimensionPixelSize(R.dimen.x201)*scale_wid, activity.getResources().getDimensionPixelSize(R.dimen.y296)*scale_hei, null);

        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        // Published to the field, where the share step in shareCooperation reads it.
        bitmap = bmp;
    }

    /**
     * Converts dp to pixels with the static activity's density and rounds half up. At density
     * 2.625, 14 dp gives 36.75 + 0.5 = 37.25, which becomes 37.
     */
    public static int dip2px(float dpValue) {
        final float scale = activity.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * Searches all descendants depth first, and only ViewGroups are compared by id. The search
     * does not stop at a match, so the last matching ViewGroup in traversal order wins, including
     * one nested inside an earlier match.
     */
    private void findView(ViewGroup viewgroup,int id){
        for (int i = 0; i < viewgroup.getChildCount(); i++) {
            View item = viewgroup.getChildAt(i);
            if (item instanceof ViewGroup){
                if(id == item.getId()){
                    foundViewGroup = (ViewGroup)item;
                }
                findView((ViewGroup)viewgroup.getChildAt(i),id);
            }
        }
    }

    /**
     * Paints every direct child of the view white, which stays on those views, and then draws the
     * whole group into an RGB_565 bitmap of its laid-out size, which has no alpha. A group with
     * zero width or height makes createBitmap throw.
     */
    public static Bitmap getBitmapByView(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            vg.getChildAt(i).setBackgroundColor(Color.parseColor("#ffffff"));
        }
        Bitmap bitmap = Bitmap.createBitmap(vg.getWidth(), vg.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        vg.draw(canvas);
        return bitmap;
    }
    /**
     * Re-encodes as JPEG with falling quality until the result is at most 100 KB by integer
     * division, that is under 103424 bytes, then decodes it back to a Bitmap. If quality 100 gives
     * 300 KB, 90 gives 150 KB and 80 gives 90 KB, the loop stops at 80. The first pass repeats
     * quality 100, and if even quality 0 is too large the next call gets -10, which compress
     * rejects with IllegalArgumentException.
     */
    public static Bitmap compressImage(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();// 重置baos即清空baos
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;// 每次都减少10
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
        return bitmap;
    }

    @ReactMethod
    public void shareLongPic(final int id, final Callback callback){
        // The view lookup runs on the calling thread, while the capture reads foundViewGroup later
        // in the posted runnable.
        ViewGroup vg = (ViewGroup)activity.findViewById(android.R.id.content);
        findView(vg,id);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // This local hides the field, so the image shared here leaves the field bitmap
                // unchanged.
                Bitmap bitmap = getBitmapByView(foundViewGroup);
                bitmap = compressImage(bitmap);
                new ShareAction(activity).setDisplayList(SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,  SHARE_MEDIA.SINA)
                        .withMedia(new UMImage(context, bitmap))
                        .setCallback(new MyUMShareListener(callback))
                        .open();
            }
        });
    }

    @ReactMethod
    public void saveLongPic(final int id,final Callback callback){
        ViewGroup vg = (ViewGroup)activity.findViewById(android.R.id.content);
        findView( vg,id);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // This flow writes the field because SaveLongSD reads the image from there.
                bitmap = getBitmapByView(foundViewGroup);
                bitmap = compressImage(bitmap);
                SaveLongSD(id,callback,null);
            }
        });
    }

    /**
     * Saves bitmap as "<id>share_code.png" in the same ShareCode directory as SaveCode and reports
     * the outcome through whichever of callback or promise is not null. Success is reported once
     * the PNG is written and closed, before the gallery insert and the scan broadcast. Any
     * exception is reported as a failure.
     */
    private void SaveLongSD(int id,Callback callback,Promise promise) {
        String storePath = getSDCardPath() + "/CaiZhanBao/ShareCode";
        try {
            File dirPath = new File(storePath);
            // An int id has no decimal part, so id 42 gives "42share_code.png".
            String path = storePath + "/" + id +"share_code.png";
            String name =  id +"share_code.png";
            File file = new File(path);
            if (!dirPath.exists()) {
                dirPath.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            if (null != fos) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
                // 提示用户
                if(callback != null){
                    callback.invoke("保存成功");
                }
                if(promise != null){
                    promise.resolve("保存成功");
                }
            }
            //把文件插入到系统图库
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), name, null);
            //保存图片后发送广播通知更新数据库
            Uri uri = Uri.parse("file://" + path);
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        } catch (Exception e) {
            e.printStackTrace();
            if(callback != null){
                callback.invoke("保存失败");
            }
            if(promise != null){
                promise.reject("保存失败");
            }
        }

    }


    /**
     * Capture and share are posted separately, but in order on the same Handler, so the share uses
     * the cropped band. Nothing is written to disk here.
     */
    @ReactMethod
    public void shareCode(final double startscale, final double heightscale,  final Callback successback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                captureCurrentCode(startscale, heightscale);
            }
        });
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                new ShareAction(activity).setDisplayList(SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,  SHARE_MEDIA.SINA)
                        .withMedia(new UMImage(context, bitmap))
                        .setCallback(new MyUMShareListener(successback))
                        .open();
            }
        });



    }

    @ReactMethod
    public void sharepic(final String shopName, final String logouri, final boolean hasWin, final Callback successCallback) {
        // Downloads the image at logouri into the root of external storage, named after the last
        // path segment, and decodes it into the logo field.
        final Thread thread = new Thread(new Runnable() {  //请求网络图片

            @Override
            public void run() {
                try {
                    URL url = new URL(logouri);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Reading times out after 5000 ms.
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    InputStream is = conn.getInputStream();
                    // Everything after the last slash, so ".../a/b.png" gives "b.png", and a URL
                    // ending in "/" gives an empty name.
                    String name = logouri.substring(logouri.lastIndexOf("/") + 1);

                    //获取SD卡状态，判断SD卡是否可用
                    boolean sdStatus = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                    FileOutputStream fos = null;
                    File file = null;
                    //如果SD可用，获取SD卡路径，并创建写入数据的流
                    if(sdStatus)
                    {
                        File sdDir = Environment.getExternalStorageDirectory();//获取根目录
                        file = new File(sdDir, name);
                        String sdDirPath = sdDir.getCanonicalPath();
                        // The name must resolve to a path inside the storage root. A name that
                        // climbs out through ".." fails here, and so does an empty name, because
                        // the root's own canonical path lacks the trailing separator; both throw
                        // IOException.
                        if (!file.getCanonicalPath().startsWith(sdDirPath.endsWith(File.separator) ? sdDirPath : sdDirPath + File.separator)) {
                            throw new IOException("Invalid file name: " + name);
                        }
                        fos =new FileOutputStream(file);
                    }
                    //建立缓冲字节数组，接收输入流数据
                    byte buff[] = new byte[2048];//1024 * 2

                    //保存文件
                    if(fos != null){
                        int len = 0;
                        while((len = is.read(buff)) != -1)
                        {
                            fos.write(buff, 0, len);
                        }
                    }
                    //利用BitmapFactory的decode.file将SD卡的图片加载到内存中赋给Bitmap对象
                    logo = BitmapFactory.decodeFile(file.getAbsolutePath());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // The logo is downloaded before getImage draws the QR code with it.
        thread.start();
        try {
            // join blocks the calling bridge thread, not the main thread, until the download ends.
            // If it is interrupted, the steps below run with whatever logo is set at that moment.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {

                // Posted before the share runnable, so bitmap holds the composed image when the
                // UMImage is built.
                getImage(shopName, hasWin);
            }
        });

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                new ShareAction(activity).setDisplayList(SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,  SHARE_MEDIA.SINA)
                        .withMedia(new UMImage(context, bitmap))
                        .setCallback(new MyUMShareListener(successCallback))
                        .open();
            }
        });

    }


    /**
     * Stacks the screen below the status bar, a win or no-win frame overlay, a QR code of str with
     * the logo in its centre, and a gray caption; add2Bitmap combines them and the result is
     * stored in bitmap.
     */
    @ReactMethod
    public void getImage(String str, boolean isWin) {
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        bitmap = view.getDrawingCache();
//        获取代表整个屏幕区域的Rect对象
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible display frame is the status bar height; those rows are dropped.
        int statusBarHeight = frame.top;
//        //获取屏幕的宽和高
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
//调用Bitmap的createBitmap()方法获取活动界面的屏幕截图，不包括状态栏
        bitmap = Bitmap.createBitmap(bitmap, 0, statusBarHeight, width, height - statusBarHeight);

        view.destroyDrawingCache();


        Bitmap  qr_bjs = BitmapFactory.decodeResource(activity.getResources(),
                isWin ? R.drawable.frame : R.drawable.frame_weizhongjiang);

        // The QR area is the full screen width by 333 px; ZXing fits the square code inside it,
        // and the rest of the area stays white.
        Bitmap qr_img =addLogo(generateBitmap(str, width, 333),logo);
        // Both bitmaps are width by 333, so toCenter's centred draw lands at (0,0), the same as
        // its first draw.
        qr_img = toCenter(Bitmap.createBitmap(width, 333, Bitmap.Config.ARGB_8888), qr_img);
        // Caption strip as wide as the screen and 96 px tall.
        Bitmap overImage = drawTextToBitmap(width,96,"扫描上方二维码立即去下载投注");

        bitmap = add2Bitmap(bitmap,qr_bjs,qr_img,overImage);

    }
    /**
     * The canvas is max(h1, h3) + h3 - 92 tall. With a 1080x1776 capture and a 1080x333 code it is
     * 1776 + 333 - 92 = 2017. The code is drawn at y=1776-168=1608 and ends at 1941, exactly where
     * the caption starts (1776+165). The 96 px caption would end at 2037, so its last 20 rows fall
     * outside and are clipped. The frame overlay is drawn at the origin at its own size.
     */
    private Bitmap add2Bitmap(Bitmap first, Bitmap second, Bitmap third,Bitmap fourth) {
        int width = first.getWidth();
        int height = Math.max(first.getHeight(), third.getHeight())+third.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height - 92, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(first, 0, 0, null);
        canvas.drawBitmap(second, 0, 0, null);
        canvas.drawBitmap(third, (width-third.getWidth())/2, first.getHeight() - 168, null);
        canvas.drawBitmap(fourth, 0, first.getHeight() + 165, null);
        return result;
    }
    /**
     * Draws second into first and returns first, so first must be mutable; both callers pass a
     * freshly created bitmap. second is drawn at the origin and again centred, and the two
     * coincide when the sizes are equal.
     */
    private Bitmap toCenter(Bitmap first, Bitmap second) {
        int fWidth = first.getWidth();
        int fHeight = first.getHeight();
        int sWidth = second.getWidth();
        int sHeight = second.getHeight();

        Canvas canvas = new Canvas(first);
        canvas.drawBitmap(second, 0, 0, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(second, (fWidth-sWidth)/2, (fHeight-sHeight)/2, null);
        canvas.restore();
        return first;
    }

    // 生成白底、文字居中的图片
    public Bitmap drawTextToBitmap ( int width ,int heidht, String str){
        try{

            float scale = this.activity.getResources().getDisplayMetrics().density;
            Bitmap bitmap = Bitmap.createBitmap(width, heidht, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(102,102,102));
            // text size in pixels
            paint.setTextSize((int) (14 * scale));
            // text shadow
            paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

            Rect rect = new Rect();
            paint.getTextBounds(str, 0, str.length(), rect);
            canvas.drawText(str,(bitmap.getWidth()-rect.width())/2,bitmap.getHeight() - rect.height(),paint);

            return bitmap;
        }catch (Exception e){
            return null;
        }
    }
    /**
     * Copies first and draws logo over its centre, halving the logo until it is at most a fifth of
     * the code in both directions; fWidth/5 uses integer division. For a 500x500 code and a
     * 300x300 logo the scale goes 1, 2, 4 and stops at 75 px, since 75 <= 100, so the logo is
     * drawn at a quarter of its size.
     */
    private Bitmap addLogo(Bitmap first,Bitmap logo) {
        int fWidth = first.getWidth();
        int fHeight = first.getHeight();
        int sWidth = logo.getWidth();
        int sHeight = logo.getHeight();

        Bitmap result = Bitmap.createBitmap(fWidth, fHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(first, 0, 0, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        float scale = 1;
        while(sWidth/scale>fWidth/5||sHeight/scale>fHeight/5){
            scale=scale*2;
        }
        scale = 1/scale;
        // Scaling around the centre keeps a logo that is centred in unscaled coordinates centred
        // after scaling. With the numbers above it spans 212.5 to 287.5.
        canvas.scale(scale, scale,fWidth/2,fHeight/2);
        canvas.drawBitmap(logo, (fWidth-sWidth)/2,(fHeight-sHeight)/2, null);
        canvas.restore();
        return result;
    }
    /**
     * Returns a new ARGB copy of bitmap with bitmap2 drawn at pixel (x, y); neither input is
     * changed, and a part that falls outside is clipped.
     */
    private  Bitmap addBitmap(Bitmap  bitmap,  Bitmap  bitmap2,   int   x,   int   y){

        //  此方法接受两个bitmap,   第一个是主要的，第二个是要绘制的。
        Bitmap  mBitmap  =  Bitmap.createBitmap(bitmap.getWidth(),  bitmap.getHeight(),  Bitmap.Config.ARGB_8888);
        //确定mBitmap在内存中为bitmap对象
        Canvas  canvas  =   new  Canvas(mBitmap);
        //创建画布，侧边绘制用
        canvas.drawBitmap(bitmap,  0,  0,  null);
        //在0，0坐标开始画入bitmap
        canvas.save(Canvas.ALL_SAVE_FLAG);//保存
        canvas.drawBitmap(bitmap2,  x,  y,  null);//存储新合成的图片
        canvas.restore();

        return   mBitmap;
    }
    @ReactMethod
    public void saveBitmap(){

        // Writes whatever bitmap holds at call time; the capture posted next replaces bitmap only
        // after that save.
        Saveimg();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                captureCurrentImage();
            }
        });
    }

    /**
     * Renders content as a UTF-8 QR code with no quiet zone into an RGB_565 bitmap of exactly
     * widthPix by heightPix. Set modules become 0x666666 and all other pixels white. A
     * WriterException returns null.
     */
    private Bitmap generateBitmap(String content, int widthPix, int heightPix) {
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 0);
        try {
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix,hints);
            int width = widthPix;
            int height = heightPix;
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                // Row-major fill: pixel (x, y) sits at y*width + x, so with width 333 the pixel at
                // column 5 of row 2 is index 671.
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)){
                        pixels[y * width + x] = 0x666666;
                    } else{
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);

        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    @ReactMethod
    public void shareUrl(String url,String title,String descripton,Callback successCallback){
        // The card is built on the calling thread with the launcher icon as thumbnail; only the
        // picker for the five platforms opens on the main thread.
        UMWeb web = new UMWeb(url);
        web.setTitle(title);//标题
        web.setThumb(new UMImage(context,R.drawable.ic_launcher));  //缩略图
        web.setDescription(descripton);//描述

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                new ShareAction(activity).setDisplayList(SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,  SHARE_MEDIA.SINA)
                        .withMedia(web)
                        .setCallback(new MyUMShareListener(successCallback))
                        .open();
            }
        });
    }

    @ReactMethod
    public void shareUrlFromPlatfrom(String url,String title,String descripton,int platform,Callback callback){
        UMWeb web = new UMWeb(url);
        web.setTitle(title);//标题
        web.setThumb(new UMImage(context,R.drawable.ic_launcher));  //缩略图
        web.setDescription(descripton);//描述
        final ShareAction shareAction = new ShareAction(activity);

        MyUMShareListener myCallback = new MyUMShareListener(callback);

        shareAction.setCallback(myCallback);
        shareAction.withMedia(web);
        // Codes 0 to 4 map to QQ, WEIXIN, QZONE, WEIXIN_CIRCLE and SINA; any other code leaves no
        // platform set before share().
        switch (platform){
            case 0 : shareAction.setPlatform(SHARE_MEDIA.QQ);break;
            case 1 : shareAction.setPlatform(SHARE_MEDIA.WEIXIN);break;
            case 2 : shareAction.setPlatform(SHARE_MEDIA.QZONE);break;
            case 3 : shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);break;
            case 4 : shareAction.setPlatform(SHARE_MEDIA.SINA);break;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                shareAction.share();
            }
        });
    }

    @ReactMethod
    public void shareAgencyUrl(String url,String title,String descripton,Callback successCallback){
        UMWeb web = new UMWeb(url);
        web.setTitle(title);//标题
        // Same as shareUrl except for the img_share_agency thumbnail.
        web.setThumb(new UMImage(context,R.drawable.img_share_agency));  //缩略图
        web.setDescription(descripton);//描述

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                new ShareAction(activity).setDisplayList(SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,  SHARE_MEDIA.SINA)
                        .withMedia(web)
                        .setCallback(new MyUMShareListener(successCallback))
                        .open();
            }
        });
    }

    @ReactMethod
    public void shareAgencyUrlFromPlatfrom(String url,String title,String descripton,int platform,Callback callback){
        UMWeb web = new UMWeb(url);
        web.setTitle(title);//标题
        web.setThumb(new UMImage(context,R.drawable.img_share_agency));  //缩略图
        web.setDescription(descripton);//描述
        final ShareAction shareAction = new ShareAction(activity);
        MyUMShareListener myUMShareListener = new MyUMShareListener(callback);
        shareAction.withMedia(web);
        // Same code mapping as shareUrlFromPlatfrom, with the img_share_agency thumbnail.
        switch (platform){
            case 0 : shareAction.setPlatform(SHARE_MEDIA.QQ);break;
            case 1 : shareAction.setPlatform(SHARE_MEDIA.WEIXIN);break;
            case 2 : shareAction.setPlatform(SHARE_MEDIA.QZONE);break;
            case 3 : shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);break;
            case 4 : shareAction.setPlatform(SHARE_MEDIA.SINA);break;
        }
        shareAction.setCallback(myUMShareListener);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                shareAction.share();
            }
        });
    }

    /**
     * Turns each share outcome into one invocation of the JavaScript callback, with a different
     * fixed string for success, error and cancel; onStart does nothing.
     */
    class MyUMShareListener implements UMShareListener {
        private Callback callback;

        public MyUMShareListener(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            callback.invoke("分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            callback.invoke("分享失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            callback.invoke("分享取消");
        }
    }

    /**
     * Promise version: success resolves, while both error and cancel reject, so JavaScript sees a
     * cancel as a rejection.
     */
    class MyUMShareListenerPromise implements UMShareListener{
        private Promise promise;
        public MyUMShareListenerPromise(Promise promise) {
            this.promise = promise;
        }
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            promise.resolve("分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            promise.reject("分享失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            promise.reject("分享取消");
        }
    }


    /**
     * Looks up a drawable by name in the app package; getIdentifier returns 0 when no such
     * drawable exists, and shareAllInOne uses that to tell a bundled name from a path or URL.
     */
    private int getResource(String resName) {
        Context context = this.getReactApplicationContext();
        return this.getReactApplicationContext().getResources().getIdentifier(resName,"drawable",context.getPackageName());
    }

    /**
     * Exported to JavaScript; the five platform values are the names getShareMedia and
     * getShareMediaList accept, and the two TYPE values are the type strings shareAllInOne checks.
     */
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put("UMPlatform_QQ", "QQ");
        constants.put("UMPlatform_Qzone", "QZONE");
        constants.put("UMPlatform_WechatSession", "WEIXIN");
        constants.put("UMPlatform_WechatTimeLine", "WEIXIN_CIRCLE");
        constants.put("UMPlatform_Sina","SINA");
        constants.put("UMPlatform_QRcode","QRCode");
        constants.put("TYPE_WEBPAGE","webpage");
        constants.put("TYPE_SNAPPIC","snapPic");
        return constants;
    }

    /**
     * Builds the share from a map sent by JavaScript. "webpage" makes a web card; "snapPic"
     * composes an image from a background plus overlays and can save it; any other type attaches
     * no media. Then shareType picks a direct share, or the platforms list opens the picker.
     * Everything except share() and open() runs on the calling thread, including the downloads in
     * getBitMap.
     */
    @ReactMethod
    public void shareAllInOne(ReadableMap object,Promise promise){
        HashMap<String,Object> map = object.toHashMap();
        final ShareAction shareAction = new ShareAction(activity);
        MyUMShareListenerPromise myUMShareListener = new MyUMShareListenerPromise(promise);
        shareAction.setCallback(myUMShareListener);

        String type = (String)map.get("type");
        Map<String,Object> content = (Map<String, Object>) map.get("content");
        if("webpage".equals(type)){
            UMWeb web = new UMWeb((String)content.get("url"));
            web.setTitle((String)content.get("title"));//标题
            web.setDescription((String)content.get("message"));//描述
            String resourceStr = (String)content.get("logo");
            UMImage umImage;
            // Thumbnail choice: an empty logo uses defoult_logo, a name of a bundled drawable uses
            // that drawable, and anything else is given to UMImage as a string.
            if(isEmpty(resourceStr)){
                umImage = new UMImage(activity,R.drawable.defoult_logo);  //缩略图
            }else{
                if(getResource(resourceStr)>0){
                    umImage = new UMImage(activity,getResource(resourceStr));  //缩略图
                }else{
                    umImage = new UMImage(activity,resourceStr);  //缩略图
                }
            }
            web.setThumb(umImage);  //缩略图
            shareAction.withMedia(web);
        }else if("snapPic".equals(type)){

            Boolean isSave = (Boolean) content.get("isSave");

            String backgroundImage = (String) content.get("url");
            HashMap<String,Object> backgroundFrame = (HashMap<String, Object>) content.get("frame");
            if(isEmpty(backgroundImage)){
                // JavaScript numbers arrive as Double; DecimalFormat("0") rounds half-even to a
                // whole string, so 120.6 becomes 121 and 120.5 becomes 120, and the dp value is
                // then converted to pixels.
                int w = Integer.parseInt(new DecimalFormat("0").format(backgroundFrame.get("width")));
                int h = Integer.parseInt(new DecimalFormat("0").format(backgroundFrame.get("height")));
                bitmap = Bitmap.createBitmap(dip2px(w), dip2px(h), Bitmap.Config.ARGB_8888);
            }else{
                bitmap = getBitMap(backgroundImage, backgroundFrame);
            }
            // A background that fails to load rejects the promise and returns before anything is
            // shared.
            if (bitmap == null) {
                promise.reject("分享失败");
                return;
            }
            ArrayList<Object> images = (ArrayList<Object>)content.get("images");
            if (images != null && images.size() > 0 ) {

                for(int i = 0 ; i < images.size();i++){

                    Map<String,Object> model = (Map<String, Object>) images.get(i);

                    String type2 = (String) model.get("type");
                    String url = (String) model.get("url");
                    HashMap<String,Object> frame = (HashMap<String, Object>)model.get("frame");

                    Bitmap bitmap2 = null;
                    if("qr".equals(type2)) {
                        String logo = (String) model.get("logo");
                        // logoWidth is in dp; getQRCode turns it into the pixel side of a square
                        // logo.
                        int logoWidth = Integer.parseInt(new DecimalFormat("0").format(model.get("logoWidth")));
                        bitmap2 = getQRCode(url, frame, logo, logoWidth);

                    }else{
                        bitmap2 = getBitMap(url,frame);
                    }
                    if (bitmap2 == null) {
                        promise.reject("分享失败");
                        return;
                    }

                    // Overlay positions are given in dp and converted to pixels for placement.
                    int X = Integer.parseInt(new DecimalFormat("0").format(frame.get("x")));
                    int Y = Integer.parseInt(new DecimalFormat("0").format(frame.get("y")));

                    int x = dip2px(X);
                    int y = dip2px(Y);

                    // Overlays are drawn onto the running result in list order, so later entries
                    // cover earlier ones.
                    bitmap = addBitmap(bitmap, bitmap2,x,y);
                }
            }
            // The compressed JPEG is both what is shared and, through the field, what SaveLongSD
            // writes.
            bitmap = compressImage(bitmap);
            shareAction.withMedia(new UMImage(activity, bitmap));
            if(isSave){
                // The first ten digits of the 13-digit millisecond count are whole seconds, small
                // enough for an int file id.
                int id = Integer.parseInt(String.valueOf(System.currentTimeMillis()).substring(0,10));
                SaveLongSD(id,null,promise);
            }

        }

        // A non-empty shareType goes straight to that platform with share(); otherwise the
        // platforms array fills the picker, which open() shows.
        String shareType = (String)content.get("shareType");
        if(!isEmpty(shareType)){
            shareAction.setPlatform(getShareMedia(shareType));
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                  shareAction.share();
                }
            });
        }else{
            shareAction.setDisplayList(getShareMediaList(((ArrayList<String>)content.get("platforms")).toArray(new String[0])));
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    shareAction.open();
                }
            });

        }
    }

    /**
     * Converts the frame's width and height from dp to pixels and loads url at that size.
     */
    private Bitmap getBitMap(String backgroundImage,HashMap<String,Object> backgroundFrame){

        int imgWidth = Integer.parseInt(new DecimalFormat("0").format(backgroundFrame.get("width")));
        int imgHeight = Integer.parseInt(new DecimalFormat("0").format(backgroundFrame.get("height")));

        int width = dip2px(imgWidth);
        int height = dip2px(imgHeight);

        return getBitMap(backgroundImage,width,height);
    }
    /**
     * The source is chosen by substring: a string containing "http" is downloaded, one containing
     * "file" is opened through the ContentResolver as a URI, and anything else is looked up as a
     * drawable name. So a drawable name that contains "file" takes the URI branch. Load failures
     * are printed and leave null.
     */
    private Bitmap getBitMap(String url,int width,int height){

       Bitmap bitMap = null;
        if(url.contains("http")){
            try {
                URL url1 = new URL(url);
                HttpURLConnection connection=(HttpURLConnection)url1.openConnection();
                // A connect timeout of 0 means no limit, so an unreachable host blocks the calling
                // thread.
                connection.setConnectTimeout(0);
                connection.setDoInput(true);
                connection.connect();
                InputStream is=connection.getInputStream();
                bitMap= BitmapFactory.decodeStream(is);
                is.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            try {
                if (url.contains("file")) {
                    InputStream is = activity.getContentResolver().openInputStream(Uri.parse(url));
                    bitMap = BitmapFactory.decodeStream(is);
                    is.close();
                } else {
                    Resources resources = activity.getResources();
                    int res = activity.getResources().getIdentifier(url, "drawable", activity.getPackageName());
                    bitMap = BitmapFactory.decodeResource(resources, res);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The image is stretched to exactly width by height, and its aspect ratio is not kept. A
        // 200x100 source for a 300x300 target scales by 1.5 and 3.0. A zero or negative size skips
        // scaling and returns the decoded size.
        if(bitMap != null && width>0 && height > 0){
            int widthTemp = bitMap.getWidth();
            int heightTemp = bitMap.getHeight();
            float scaleWidth = ((float) width) / widthTemp;
            float scaleHeight = ((float) height) / heightTemp;

            android.util.Log.w("ShareManagerModule","widthTemp="+widthTemp+",width= "+width+",scaleWidth="+scaleWidth);

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            bitMap = Bitmap.createBitmap(bitMap, 0, 0, widthTemp, heightTemp,
                    matrix, true);

        }

        return bitMap;
    }

    private Bitmap getQRCode(String content,HashMap<String,Object> frame,String logo,int logoWidth){
        int width1 = Integer.parseInt(new DecimalFormat("0").format(frame.get("width")));
        int height1 = Integer.parseInt(new DecimalFormat("0").format(frame.get("height")));

        // The QR code takes the frame's width and height converted from dp to pixels.
        int width  = dip2px(width1);
        int height = dip2px(height1);

        int w = dip2px(logoWidth);

        Bitmap qr_imgs = generateBitmap(content, width, height);

        Bitmap logo_imgs = null;
        // An empty logo falls back to the bundled logo_small. Otherwise the logo is loaded and
        // stretched to a square of w by w pixels; a logo that does not load gives no code.
        if(isEmpty(logo)){
            logo_imgs = BitmapFactory.decodeResource(activity.getResources(),R.drawable.logo_small);
        }else{
            logo_imgs = getBitMap(logo, w, w);
        }
        qr_imgs = logo_imgs == null ? null : addLogo(qr_imgs,logo_imgs);

        return qr_imgs;
    }

    /**
     * Keeps positions: each name fills its own index, and an unknown name leaves null there, so
     * ["QQ", "X"] gives [QQ, null].
     */
    private SHARE_MEDIA[] getShareMediaList(String[] platforms){
        SHARE_MEDIA[] medias = new SHARE_MEDIA[platforms.length];
        for (int i= 0 ; i < platforms.length;i++){
            String platform = platforms[i];
            switch (platform){
                case "QQ":
                    medias[i] = SHARE_MEDIA.QQ;
                    break;
                case "QZONE":
                    medias[i] = SHARE_MEDIA.QZONE;
                    break;
                case "WEIXIN":
                    medias[i] = SHARE_MEDIA.WEIXIN;
                    break;
                case "WEIXIN_CIRCLE":
                    medias[i] = SHARE_MEDIA.WEIXIN_CIRCLE;
                    break;
                case "SINA":
                    medias[i] = SHARE_MEDIA.SINA;
                    break;
            }
        }
        return medias;
    }

    /**
     * Unknown names, including the exported "QRCode" value, return null.
     */
    private SHARE_MEDIA getShareMedia(String platform){
        switch (platform){
            case "QQ":
                return SHARE_MEDIA.QQ;
            case "QZONE":
                return  SHARE_MEDIA.QZONE;
            case "WEIXIN":
                return  SHARE_MEDIA.WEIXIN;
            case "WEIXIN_CIRCLE":
                return  SHARE_MEDIA.WEIXIN_CIRCLE;
            case "SINA":
                return  SHARE_MEDIA.SINA;
        }
        return null;
    }

    /**
     * Only null and "" count as empty; a string of spaces does not.
     */
    private boolean isEmpty(String text){
        return text == null || text.isEmpty();
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this exact name.
        return "ShareManager";
    }
}
