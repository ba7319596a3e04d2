/*
 * Hosts the Flutter UI and serves its native channel: opening links, picking images or videos,
 * downloading update packages and cleaning old ones. At engine setup it removes stale update
 * packages, both the recorded one and any matching files in Downloads, then registers the channel
 * handler. Permission results start a background download thread, which streams the file through
 * saveApkToDownloads and downloadToStream and posts progress back to Dart on the UI thread. Picks
 * and permission requests each hold one pending Result in a field, which the matching activity
 * callback takes and clears.
 */
package cn.edu.lannerel.school_forum;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import unnamed.ApkDownloadTask;
import unnamed.MapReplyRunnable;
import unnamed.MethodCallDispatcher;

public class MainActivity extends FlutterActivity {
    private static final String CHANNEL = "school_forum/native";
    /**
     * Request codes are shared with the code that starts picks and permission requests;
     * onActivityResult and onRequestPermissionsResult filter on them.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 4202;
    public static final int REQUEST_PICK_IMAGE = 4201;
    public static final int REQUEST_PICK_VIDEO = 4203;
    private static final int MAX_REDIRECTS = 5;

    /**
     * Stays null until configureFlutterEngine runs; deep links and progress reports check for null
     * rather than failing.
     */
    public MethodChannel channel;
    /**
     * Only onRequestPermissionsResult answers this Result, so it must be set before the storage
     * permission request is made.
     */
    public MethodChannel.Result pendingPermissionResult;
    public MethodChannel.Result pendingFilePickResult;
    /**
     * The URL and name are kept here while the permission dialog is open, and handed to the
     * download thread once permission is granted.
     */
    public String pendingDownloadUrl;
    public String pendingDownloadName;
    /**
     * Holds a link that arrived before the channel existed; it is cleared only once delivered.
     */
    public String pendingDeepLink;
    // 后台下载线程会写入，必须 volatile 保证可见性
    public volatile boolean downloadStarted = false;
    /**
     * -1 means the server sent no length; it is reset before each new download.
     */
    public volatile long contentLength = -1;

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // 启动时补一次下载清理：只清理记录时间超过一分钟的安装包。
        SharedPreferences prefs = getSharedPreferences("school_forum_update", MODE_PRIVATE);
        long apkTs = prefs.getLong("apk_ts", 0L);
        Log.i("UpdateCleanup", "startup cleanup ts=" + apkTs + " uri=" + prefs.getString("apk_uri", "")
                + " name=" + prefs.getString("apk_name", ""));
        // Cleans up only when a time is recorded and more than 60 s have passed. For example,
        // apk_ts=1000 and now=62000 gives 61000 > 60000, so it cleans; apk_ts=0 means nothing is
        // recorded.
        if (apkTs > 0L && System.currentTimeMillis() - apkTs > 60_000L) {
            UpdateCleanupReceiver.cleanupDownloadedUpdate(this);
        }
        // 兜底：扫描 Download 目录，删除本应用一分钟前保存的所有版本安装包。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr = getContentResolver();
            // DATE_ADDED is stored in seconds, so the cutoff is converted. For example, now=120000
            // ms gives (120000-60000)/1000 = 60 s.
            long cutoff = (System.currentTimeMillis() - 60_000L) / 1000L;
            int deleted = 0;
            android.database.Cursor c = null;
            try {
                // Matches only packages this app owns whose names fit the release pattern, so
                // other apps' downloads and fresh files are left alone.
                c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Downloads._ID},
                        MediaStore.Downloads.DISPLAY_NAME + " LIKE ? AND "
                                + MediaStore.Downloads.OWNER_PACKAGE_NAME + "=? AND "
                                + MediaStore.Downloads.DATE_ADDED + "<?",
                        new String[]{"校园论坛-v%-release.apk", getPackageName(), String.valueOf(cutoff)},
                        null);
                while (c != null && c.moveToNext()) {
                    Uri uri = android.content.ContentUris.withAppendedId(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0));
                    try {
                        // Each row is deleted on its own, so one failure is logged and the sweep
                        // goes on with the rest.
                        deleted += cr.delete(uri, null, null);
                    } catch (Exception e) {
                        Log.w("UpdateCleanup", "sweep delete failed", e);
                    }
                }
                Log.i("UpdateCleanup", "sweep deleted=" + deleted);
            } catch (Exception e) {
                Log.w("UpdateCleanup", "sweep failed", e);
            } finally {
                if (c != null) c.close();
            }
        }
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        // The channel is created after the cleanup, so a Dart call cannot start a download while
        // the sweep is running.
        channel.setMethodCallHandler(new MethodCallDispatcher(2, this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handles a link in the launch intent; later links arrive through onNewIntent.
        handleDeepLink(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getIntent() returns the newest link and not the
        // launch one.
        setIntent(intent);
        handleDeepLink(intent);
    }

    public final void handleDeepLink(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        // Only the schoolforum scheme is handled; other data URIs are ignored.
        if (data == null || !"schoolforum".equals(data.getScheme())) return;
        String link = data.toString();
        pendingDeepLink = link;
        if (channel != null) {
            channel.invokeMethod("onDeepLink", link);
            pendingDeepLink = null;
        }
    }

    public final void openExternalLink(String url, MethodChannel.Result result) {
        if (url == null || url.isEmpty()) {
            result.error("bad_url", "链接为空", null);
            return;
        }
        try {
            Intent intent;
            // intent: URIs are turned into real intents; any other string is opened as a plain
            // ACTION_VIEW URI.
            if (url.startsWith("intent:")) {
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (Exception e) {
                    result.error("bad_url", "无法解析该链接", null);
                    return;
                }
                // 仅允许以浏览器方式打开外部 App：去掉显式组件、selector 与 URI 授权标志。
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                if (intent.resolveActivity(getPackageManager()) == null) {
                    // If no app can handle the intent, its browser_fallback_url extra is opened by
                    // calling this method again with the same Result.
                    String fallback = intent.getStringExtra("browser_fallback_url");
                    if (fallback != null && !fallback.isEmpty()) {
                        openExternalLink(fallback, result);
                        return;
                    }
                    result.error("no_app", "未安装对应的 App", null);
                    return;
                }
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // NEW_TASK lets the target app start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            result.success(true);
        } catch (android.content.ActivityNotFoundException e) {
            result.error("no_app", "未找到可处理该链接的应用", null);
        } catch (Exception e) {
            result.error("open_failed", "打开链接失败：" + e.getMessage(), null);
        }
    }

    /**
     * Closes the given stream in every case, so the caller must not reuse it. Progress is sent at
     * the start with 0, during the copy, and once more after the last read so the final count is
     * always reported.
     */
    public final void downloadToStream(String url, java.io.OutputStream outputStream) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = openConnectionFollowRedirects(url, 0);
            // getContentLengthLong returns -1 when the length is unknown, and that -1 is passed on
            // to Dart as total.
            contentLength = connection.getContentLengthLong();
            reportDownloadProgress(0, contentLength);
            InputStream inputStream = connection.getInputStream();
            byte[] buffer = new byte[16384];
            int read;
            long received = 0;
            long lastReported = 0;
            long lastTime = 0;
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
                received += read;
                // 节流进度回传：避免每 16KB 都 runOnUiThread。
                long now = System.currentTimeMillis();
                // Reports when 200 ms have passed or 512 KB have arrived since the last report.
                // With 16 KB reads on a fast link, that is at most one report per 32 reads.
                if (now - lastTime >= 200 || received - lastReported >= 512 * 1024) {
                    reportDownloadProgress(received, contentLength);
                    lastReported = received;
                    lastTime = now;
                }
            }
            inputStream.close();
            outputStream.flush();
            reportDownloadProgress(received, contentLength);
        } finally {
            try {
                outputStream.close();
            } catch (Exception ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns a content URI that an installer can read. On Q and later the file goes through
     * MediaStore; on older releases it is a plain file shared through this app's FileProvider. On
     * either path a failed download removes the partial file before the exception is rethrown.
     */
    public final Uri saveApkToDownloads(String url, String fileName) throws IOException {
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 删除该目录下同名旧文件，避免重复文件名问题
            try {
                // Removes any old entry with the same name first; otherwise MediaStore would save
                // the new file under a renamed display name.
                resolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        MediaStore.Downloads.DISPLAY_NAME + "=? AND " + MediaStore.Downloads.RELATIVE_PATH + "=?",
                        new String[]{fileName, Environment.DIRECTORY_DOWNLOADS + "/"});
            } catch (Exception ignored) {
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (target == null) {
                throw new IOException("无法在下载目录创建文件");
            }
            try {
                java.io.OutputStream out = resolver.openOutputStream(target);
                if (out == null) {
                    throw new IOException("无法写入下载目录");
                }
                downloadToStream(url, out);
                ContentValues done = new ContentValues();
                done.put(MediaStore.Downloads.IS_PENDING, 0);
                resolver.update(target, done, null, null);
                return target;
            } catch (IOException e) {
                try {
                    resolver.delete(target, null, null);
                } catch (Exception ignored) {
                }
                throw e;
            }
        } else {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloads.exists() && !downloads.mkdirs()) {
                throw new IOException("无法创建下载目录");
            }
            File target = new File(downloads, fileName);
            if (target.exists()) {
                target.delete();
            }
            try {
                downloadToStream(url, new java.io.FileOutputStream(target));
            } catch (IOException e) {
                if (target.exists()) {
                    target.delete();
                }
                throw e;
            }
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws.
            return FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    target
            );
        }
    }

    /**
     * Allows only one pick at a time; a second call fails with busy, and the first Result is left
     * unanswered until onActivityResult.
     */
    public final void openFilePicker(String mimeType, int requestCode, MethodChannel.Result result) {
        if (pendingFilePickResult != null) {
            result.error("busy", "正在选择文件，请稍候", null);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The Result is stored before the picker starts and cleared again if no picker exists,
            // so a later pick is not blocked.
            pendingFilePickResult = result;
            startActivityForResult(intent, requestCode);
        } catch (android.content.ActivityNotFoundException e) {
            pendingFilePickResult = null;
            result.error("no_picker", "系统没有可用的文件选择器", null);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE && requestCode != REQUEST_PICK_VIDEO) {
            return;
        }
        MethodChannel.Result result = pendingFilePickResult;
        // Clears the pending Result before any early return, so each pick is answered at most
        // once.
        pendingFilePickResult = null;
        if (result == null) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            // A cancel or an empty result is reported as success(null), not as an error.
            result.success(null);
            return;
        }
        try {
            Uri uri = data.getData();
            String mimeType = getContentResolver().getType(uri);
            // The extension comes from the MIME type. For example, image/png gives .png,
            // video/x-matroska gives .mp4 through the video/ prefix, and an unknown type defaults
            // to .jpg for images or .mp4 for videos.
            String ext = ".jpg";
            if (mimeType != null) {
                if (mimeType.contains("png")) ext = ".png";
                else if (mimeType.contains("gif")) ext = ".gif";
                else if (mimeType.contains("webp")) ext = ".webp";
                else if (mimeType.contains("mp4")) ext = ".mp4";
                else if (mimeType.contains("webm")) ext = ".webm";
                else if (mimeType.contains("quicktime")) ext = ".mov";
                else if (mimeType.startsWith("video/")) ext = ".mp4";
            } else if (requestCode == REQUEST_PICK_VIDEO) {
                ext = ".mp4";
            }
            // A timestamped name in the cache directory keeps repeated picks from overwriting each
            // other. The absolute path is what Dart receives.
            String targetName = "upload_" + System.currentTimeMillis() + ext;
            File target = new File(getCacheDir(), targetName);
            InputStream inputStream = getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                result.error("read_failed", "无法读取所选文件", null);
                return;
            }
            java.io.OutputStream output = null;
            try {
                output = new java.io.FileOutputStream(target);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            } catch (IOException e) {
                target.delete();
                throw e;
            } finally {
                inputStream.close();
                if (output != null) {
                    output.close();
                }
            }
            result.success(target.getAbsolutePath());
        } catch (Exception e) {
            result.error("copy_failed", String.valueOf(e.getMessage()), null);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE_PERMISSION) {
            return;
        }
        // Takes the pending values and clears the fields before answering, so a later permission
        // callback cannot reuse them.
        MethodChannel.Result result = pendingPermissionResult;
        String url = pendingDownloadUrl;
        String versionName = pendingDownloadName;
        pendingPermissionResult = null;
        pendingDownloadUrl = null;
        pendingDownloadName = null;
        if (result == null) {
            return;
        }
        // Checks only the first grant result, so the request must ask for the storage permission
        // first or alone.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            result.error("permission_denied", "未授予存储权限，无法把安装包保存到下载目录", null);
            return;
        }
        // These volatile fields are set before the thread starts, so the thread and any later
        // readers see the reset values.
        downloadStarted = true;
        contentLength = -1;
        // Dart is answered true once the download has started; the outcome arrives later through
        // reportDownloadResult.
        result.success(true);
        new Thread(new ApkDownloadTask(this, url, versionName, 2)).start();
    }

    public final void reportDownloadProgress(long received, long total) {
        if (channel == null) {
            return;
        }
        HashMap<String, Object> args = new HashMap<>();
        args.put("received", received);
        args.put("total", total);
        // Progress is called from the download thread, but Flutter channel calls must run on the
        // platform thread, so the send is posted through runOnUiThread.
        runOnUiThread(new MapReplyRunnable(channel, args, 1));
    }

    public final void reportDownloadResult(boolean ok, String message, long received, long total) {
        if (channel == null) {
            return;
        }
        HashMap<String, Object> args = new HashMap<>();
        args.put("ok", ok);
        // A null message is sent as an empty string.
        args.put("message", message == null ? "" : message);
        args.put("size", received);
        args.put("total", total);
        runOnUiThread(new MapReplyRunnable(channel, args, 0));
    }

    /**
     * Each redirect is handled by a recursive call with redirectCount + 1. Counts 0 to 5 are
     * allowed, so at most five redirects are followed; a sixth throws. Only a 200 response is
     * returned, still connected, and the caller must disconnect it.
     */
    public static HttpURLConnection openConnectionFollowRedirects(String url, int redirectCount) throws IOException {
        if (redirectCount > MAX_REDIRECTS) {
            throw new IOException("重定向次数过多");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 手动处理重定向（含跨协议跳转）。
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) SchoolForumApp");
        int responseCode = connection.getResponseCode();
        boolean isRedirect = responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || responseCode == 307 || responseCode == 308;
        if (isRedirect) {
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null || location.isEmpty()) {
                throw new IOException("跳转地址缺失");
            }
            if (!location.startsWith("http")) {
                location = new URL(new URL(url), location).toString();
            }
            return openConnectionFollowRedirects(location, redirectCount + 1);
        }
        // Any status other than a redirect or 200 is turned into an IOException. That includes 206
        // and other 2xx codes.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("下载失败（HTTP " + responseCode + "）");
        }
        return connection;
    }
}
