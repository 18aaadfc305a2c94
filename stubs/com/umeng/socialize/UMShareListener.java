// Stand-in for the share SDK (com.umeng.socialize), which no registry reachable here serves.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/** What becomes of one share. */
public interface UMShareListener {
    void onStart(SHARE_MEDIA platform);

    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable throwable);

    void onCancel(SHARE_MEDIA platform);
}
