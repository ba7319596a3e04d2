package cn.edu.lannerel.school_forum;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, kept out of the plain test run: Android launches MainActivity for a VIEW intent of
 *  the link given as -Dlink, and the Flutter stand-in prints what the app sends to Dart. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
        Robolectric.buildActivity(MainActivity.class, intent).setup();
    }
}
