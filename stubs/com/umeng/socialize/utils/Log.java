// Stand-in for the share SDK (com.umeng.socialize), which no registry reachable here serves.
package com.umeng.socialize.utils;

/** The SDK's log: writes to the Android log. */
public class Log {
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
