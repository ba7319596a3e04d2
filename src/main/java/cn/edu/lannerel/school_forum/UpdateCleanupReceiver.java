/*
 * Removes the downloaded update package after the app has been replaced, and also when a
 * broadcast's package URI names this app. cleanupDownloadedUpdate is also called by MainActivity
 * at startup. It reads the recorded MediaStore URI and file name, clears the record, then tries a
 * URI delete, a file delete in Downloads and a delete of the cached update.apk. Each of these
 * three steps fails on its own without stopping the others.
 */
package cn.edu.lannerel.school_forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

public class UpdateCleanupReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        android.util.Log.i("UpdateCleanup", "onReceive action=" + intent.getAction() + " data=" + intent.getData());
        String action = intent.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            cleanupDownloadedUpdate(context);
            return;
        }
        // 其他广播：data 中的包名是本应用时同样清理。
        Uri data = intent.getData();
        // For package broadcasts the data looks like package:<name>, and the scheme-specific part
        // is that package name.
        if (data != null && context.getPackageName().equals(data.getSchemeSpecificPart())) {
            cleanupDownloadedUpdate(context);
        }
    }

    public static void cleanupDownloadedUpdate(Context context) {
        SharedPreferences sp = context.getSharedPreferences("school_forum_update", Context.MODE_PRIVATE);
        String uriString = sp.getString("apk_uri", "");
        String apkName = sp.getString("apk_name", "");
        // The record is cleared right after it is read, so a failed delete is never retried from
        // these preferences.
        sp.edit().clear().apply();
        android.util.Log.i("UpdateCleanup", "cleanup uri=" + uriString + " name=" + apkName);

        if (!uriString.isEmpty()) {
            try {
                Uri uri = Uri.parse(uriString);
                int rows = context.getContentResolver().delete(uri, null, null);
                android.util.Log.i("UpdateCleanup", "delete by uri rows=" + rows);
            } catch (Exception e) {
                android.util.Log.w("UpdateCleanup", "delete by uri failed", e);
            }
        }

        // This second attempt uses the public Downloads path, which covers releases where the file
        // was saved directly rather than through MediaStore.
        if (!apkName.isEmpty()) {
            try {
                java.io.File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                java.io.File apkFile = new java.io.File(downloads, apkName);
                if (apkFile.exists()) {
                    boolean deleted = apkFile.delete();
                    android.util.Log.i("UpdateCleanup", "file delete=" + deleted);
                }
            } catch (Exception e) {
                android.util.Log.w("UpdateCleanup", "delete file failed", e);
            }
        }

        // 清理应用缓存目录中的 update.apk
        try {
            java.io.File cacheApk = new java.io.File(context.getCacheDir(), "update.apk");
            if (cacheApk.exists()) cacheApk.delete();
        } catch (Exception ignored) {}
    }
}
