/*
 * Pinned-shortcut helpers keyed by appid: createShortcutToDeskTop pins a shortcut whose id is the
 * appid, and hasShortcut finds it again by that id among this app's pinned shortcuts.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import org.json.JSONObject;

/** An app's shortcut on the home screen, through ShortcutManager's pinned shortcuts. */
public class ShortCutUtil {
    public static boolean hasShortcut(Context context, String appid) {
        for (ShortcutInfo info : context.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            if (info.getId().equals(appid)) {
                return true;
            }
        }
        return false;
    }

    /** Asks the launcher to pin a shortcut that starts the web app with the given extras. */
    public static void createShortcutToDeskTop(Context context, String appName, String appid, Bitmap bmp,
                                               String bundleData, JSONObject intentMsg, boolean isStreamApp) {
        // The extras carry the appid, the stream flag, the bundle data and the intent message as
        // JSON text, which is null when no message is given.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(context, "io.dcloud.WebAppActivity")
                .putExtra("appid", appid).putExtra("is_stream_app", isStreamApp).putExtra("bundle_data", bundleData)
                .putExtra("intent_msg", intentMsg == null ? null : intentMsg.toString());
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, appid).setShortLabel(appName).setIntent(intent);
        if (bmp != null) {
            builder.setIcon(Icon.createWithBitmap(bmp));
        }
        // This is only a request with no result callback; the launcher may ask the user or refuse,
        // so hasShortcut is the way to learn the outcome later.
        context.getSystemService(ShortcutManager.class).requestPinShortcut(builder.build(), null);
    }
}
