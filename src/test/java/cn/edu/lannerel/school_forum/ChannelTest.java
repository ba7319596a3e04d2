package cn.edu.lannerel.school_forum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("schoolforum://post/42"))).setup().get();

    @Test
    public void deepLinksReachDartOrWaitToBeFetchedOnce() {
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("schoolforum://post/43")));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        assertEquals(2, activity.channel.sent.size());
        assertEquals("onDeepLink", activity.channel.sent.get(0).method);
        assertEquals("schoolforum://post/42", activity.channel.sent.get(0).arguments);
        assertEquals("schoolforum://post/43", activity.channel.sent.get(1).arguments);

        io.flutter.plugin.common.MethodChannel channel = activity.channel;
        activity.channel = null;
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("schoolforum://post/44")));
        activity.channel = channel;
        assertEquals("schoolforum://post/44", Dart.call(activity, "getPendingDeepLink", null).value);
        assertNull(Dart.call(activity, "getPendingDeepLink", null).value);
        assertTrue(Dart.call(activity, "unknown", null).notImplemented);
    }

    @Test
    public void openExternalLinkOpensViewerOrFallbackOrAnswersError() {
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(true, Dart.call(activity, "openExternalLink", Map.of("url", "https://example.com/a")).value);
        Intent opened = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/a", opened.getDataString());

        assertEquals("bad_url", Dart.call(activity, "openExternalLink", Map.of("url", "")).error);
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.none;";
        assertEquals("no_app", Dart.call(activity, "openExternalLink", Map.of("url", link + "end")).error);
        String fallback = link + "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fb;end";
        assertEquals(true, Dart.call(activity, "openExternalLink", Map.of("url", fallback)).value);
        assertEquals("https://example.com/b", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void pickCopiesTheChosenFileIntoCacheOrAnswersNullOnCancel() throws Exception {
        Dart pick = Dart.call(activity, "pickImage", null);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertEquals("busy", Dart.call(activity, "pickVideo", null).error);

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "chosen.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri chosen = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(chosen)) {
            out.write(png);
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        String path = (String) pick.value;
        assertTrue(path.startsWith(activity.getCacheDir().getPath()) && path.endsWith(".png"));
        assertArrayEquals(png, Files.readAllBytes(Paths.get(path)));

        Dart cancelled = Dart.call(activity, "pickVideo", null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(cancelled.value);
        assertNull(cancelled.error);
    }
}
