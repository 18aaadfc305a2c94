// Stand-in for the share SDK (com.umeng.socialize), which no registry reachable here serves.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * One share: share() hands the media to the chosen platform's app with an Android share intent;
 * open() shows the display list as a board and shares to the platform picked there.
 */
public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private UMWeb web;
    private UMImage image;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... displayList) {
        this.displayList = displayList;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        listener.onStart(platform);
        try {
            if (platform == null) {
                throw new IllegalStateException("No platform to share to");
            }
            Intent intent = new Intent(Intent.ACTION_SEND).setPackage(platform.getPackageName());
            if (web != null) {
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
                intent.putExtra(Intent.EXTRA_TEXT, web.getDescription() + "\n" + web.toUrl());
            } else {
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, image.toUri());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                throw new ActivityNotFoundException("No app of " + platform + " takes the share");
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            listener.onError(platform, e);
            return;
        }
        // In this stub onResult fires as soon as the intent is started, before the chosen app has
        // done anything with the share, unlike the public SDK, which reports the result only after
        // the platform answers.
        listener.onResult(platform);
    }

    public void open() {
        String[] names = new String[displayList.length];
        for (int i = 0; i < displayList.length; i++) {
            names[i] = String.valueOf(displayList[i]);
        }
        new AlertDialog.Builder(activity)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPlatform(displayList[which]).share();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel(platform);
                    }
                })
                .show();
    }
}
