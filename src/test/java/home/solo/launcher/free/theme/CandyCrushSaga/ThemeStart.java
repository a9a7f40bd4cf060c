package home.solo.launcher.free.theme.CandyCrushSaga;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the host's part and no more. It takes the launch intent that the manifest
 * declares, builds that activity, waits for the loaded theme data, prints one line and writes the
 * window to target/theme.png. Run it with: mvn -B -ntp test -Dtest=ThemeStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This takes the activity that the manifest marks as the launcher; a package with none
        // gives null here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        ViewPager pager = waitForPages(activity);

        TextView title = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.actionbar_title);
        System.out.println("Started: \"" + title.getText() + "\", " + pager.getAdapter().getCount() + " pages");

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target is
        // absent.
        try (OutputStream out = new FileOutputStream("target/theme.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets the main looper run until the loader thread's message has given the pager its pages. */
    static ViewPager waitForPages(Activity activity) throws InterruptedException {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // This waits at most 1000 rounds of 10 ms, about 10 s; on timeout it returns the pager
        // without pages rather than failing.
        for (int i = 0; i < 1000 && pager.getAdapter() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // One more pass runs anything that the adapter's arrival posted.
        ShadowLooper.idleMainLooper();
        return pager;
    }
}
