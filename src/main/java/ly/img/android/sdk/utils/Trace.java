/*
 * Writes a debug log line under the tag, with the values joined by spaces.
 */
package ly.img.android.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * Debug log lines.
 */
public class Trace {
    public static void out(String tag, Object... values) {
        Log.d(tag, TextUtils.join(" ", values));
    }
}
