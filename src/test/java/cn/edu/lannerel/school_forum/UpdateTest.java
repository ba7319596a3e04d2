package cn.edu.lannerel.school_forum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final byte[] APK = "PK\3\4 an update".getBytes();

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final SharedPreferences prefs = activity.getSharedPreferences("school_forum_update", Context.MODE_PRIVATE);
    private final HttpServer server = serve();

    private static HttpServer serve() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
                if (exchange.getRequestURI().getPath().equals("/latest")) {
                    exchange.getResponseHeaders().add("Location", "/app.apk");
                    exchange.sendResponseHeaders(302, -1);
                } else {
                    exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
                    if (found) exchange.getResponseBody().write(APK);
                }
                exchange.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Map<?, ?> download(String path) throws InterruptedException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        assertEquals(true, Dart.call(activity, "downloadApk", Map.of("url", url, "versionName", "2.0")).value);
        assertEquals("busy", Dart.call(activity, "downloadApk", Map.of("url", url, "versionName", "2.0")).error);
        for (int i = 0; i < 100 && activity.downloadStarted; i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        MethodCall last = activity.channel.sent.get(activity.channel.sent.size() - 1);
        assertEquals("onDownloadResult", last.method);
        return (Map<?, ?>) last.arguments;
    }

    @Test
    public void downloadSavesRecordsAndInstallsTheApkOrReportsTheHttpError() throws Exception {
        Map<?, ?> result = download("/latest");
        assertEquals("onDownloadProgress", activity.channel.sent.get(0).method);
        assertEquals(true, result.get("ok"));
        assertEquals((long) APK.length, result.get("size"));
        Uri saved = Uri.parse((String) result.get("message"));
        try (InputStream in = activity.getContentResolver().openInputStream(saved)) {
            assertArrayEquals(APK, in.readAllBytes());
        }
        assertEquals(saved.toString(), prefs.getString("apk_uri", ""));
        assertEquals("校园论坛-v2.0-release.apk", prefs.getString("apk_name", ""));
        assertTrue(System.currentTimeMillis() - prefs.getLong("apk_ts", 0) < 60_000L);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(saved, installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        result = download("/missing");
        assertEquals(false, result.get("ok"));
        assertTrue(((String) result.get("message")).contains("404"));
    }

    @Test
    public void packageBroadcastsForThisAppDeleteTheDownloadedApk() throws Exception {
        Uri saved = Uri.parse((String) download("/app.apk").get("message"));
        activity.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(StartupTest.exists(saved));
        assertFalse(prefs.contains("apk_uri"));

        saved = Uri.parse((String) download("/app.apk").get("message"));
        // Robolectric keeps no data scheme of a manifest filter: the package broadcasts name the receiver.
        Intent other = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other"));
        activity.sendBroadcast(other.setClass(activity, UpdateCleanupReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StartupTest.exists(saved));
        Intent self = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + activity.getPackageName()));
        activity.sendBroadcast(self.setClass(activity, UpdateCleanupReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(StartupTest.exists(saved));
        assertFalse(prefs.contains("apk_uri"));
    }
}
