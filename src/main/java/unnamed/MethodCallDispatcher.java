package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.edu.lannerel.school_forum.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class MethodCallDispatcher implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    public MethodCallDispatcher(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "openExternalLink":
                activity.openExternalLink(call.argument("url"), result);
                break;
            case "pickImage":
                activity.openFilePicker("image/*", MainActivity.REQUEST_PICK_IMAGE, result);
                break;
            case "pickVideo":
                activity.openFilePicker("video/*", MainActivity.REQUEST_PICK_VIDEO, result);
                break;
            case "getPendingDeepLink":
                result.success(activity.pendingDeepLink);
                activity.pendingDeepLink = null;
                break;
            case "downloadApk":
                downloadApk(call.argument("url"), call.argument("versionName"), result);
                break;
            default:
                result.notImplemented();
        }
    }

    private void downloadApk(String url, String versionName, MethodChannel.Result result) {
        if (activity.downloadStarted) {
            result.error("busy", "正在下载，请稍候", null);
            return;
        }
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            activity.pendingPermissionResult = result;
            activity.pendingDownloadUrl = url;
            activity.pendingDownloadName = versionName;
            activity.requestPermissions(new String[]{permission}, MainActivity.REQUEST_STORAGE_PERMISSION);
            return;
        }
        activity.downloadStarted = true;
        activity.contentLength = -1;
        result.success(true);
        new Thread(new ApkDownloadTask(activity, url, versionName, 2)).start();
    }
}
