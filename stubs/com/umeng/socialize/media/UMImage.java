// Stand-in for the share SDK (com.umeng.socialize), which no registry reachable here serves.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** An image to share: a bitmap, a drawable, or a URL or path. */
public class UMImage {
    private final Context context;
    private Bitmap bitmap;
    private String url;

    public UMImage(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
    }

    public UMImage(Context context, int resId) {
        this(context, BitmapFactory.decodeResource(context.getResources(), resId));
    }

    public UMImage(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    /** The image as another app can read it: a bitmap goes to a file in the app's cache, shared through the app's FileProvider. */
    public Uri toUri() throws IOException {
        if (bitmap == null) {
            return Uri.parse(url);
        }
        File file = new File(context.getCacheDir(), "umeng_share.png");
        FileOutputStream fos = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } finally {
            fos.close();
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }
}
