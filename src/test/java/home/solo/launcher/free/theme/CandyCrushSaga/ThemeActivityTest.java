/*
 * Drives ThemeActivity under Robolectric by clicking its views, then checks what it sent out:
 * broadcasts, started activities, dialogs and toasts. start builds the activity and waits for the
 * pager's pages through ThemeStart.waitForPages. Launchers and the store are set up per test as
 * activities in the shadow PackageManager, which setUp fetches again for each test. The indicator
 * test draws the view into a bitmap and finds the circle centres and the filled circle from pixels
 * on the middle row.
 */
package home.solo.launcher.free.theme.CandyCrushSaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import home.solo.launcher.free.theme.view.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The theme screen's jobs, clicked through ThemeActivity. The launchers and the store are other
 * apps: here they are activities installed in the shadow PackageManager, or absent.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

    private static final ComponentName FIRST_LAUNCHER =
            new ComponentName("home.solo.launcher.free", "home.solo.launcher.free.Launcher");
    private static final ComponentName SECOND_LAUNCHER =
            new ComponentName("com.launcher.GTlauncher2", "com.launcher.GTlauncher2.Launcher");
    private static final String FIRST_ACTION = "home.solo.launcher.free.APPLY_THEME";
    private static final String SECOND_ACTION = "com.launcher.GTlauncher2.APPLY_THEME";
    private static final ComponentName STORE = new ComponentName("test.store", "test.store.Details");
    /**
     * Formatted with a package name; assertStoreOpened checks only this prefix, so whatever
     * follows the referrer parameter is not checked.
     */
    private static final String STORE_PAGE = "market://details?id=%s&referrer=";

    private Application app;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
    }

    /**
     * The pages arrive from a message posted back to the main looper, so the pager must be waited
     * on before assertions read its adapter.
     */
    private ThemeActivity start() throws InterruptedException {
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        ThemeStart.waitForPages(activity);
        return activity;
    }

    /**
     * The store activity accepts VIEW intents in the default category with the market scheme, so
     * resolveActivity maps the activity's market intent to STORE.
     */
    private void installStore() {
        packages.addActivityIfNotPresent(STORE);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        packages.addIntentFilterForActivity(STORE, filter);
    }

    /**
     * The shadow records every broadcast sent in the app, including ones the test sends itself,
     * and the counts asserted later include those.
     */
    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    private static void assertApply(ThemeActivity activity, String action, Intent sent) {
        assertEquals(action, sent.getAction());
        assertEquals(activity.getPackageName(), sent.getStringExtra("EXTRA_PACKAGENAME"));
        assertEquals(activity.getString(R.string.app_name), sent.getStringExtra("EXTRA_THEMENAME"));
    }

    private void assertStoreOpened(ThemeActivity activity, String packageName) {
        // Each call removes one intent from the started-activity queue, so repeated calls check
        // successive openings in order.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(STORE, app.getPackageManager().resolveActivity(market, 0).activityInfo.getComponentName());
        assertTrue(market.getDataString(), market.getDataString().startsWith(String.format(STORE_PAGE, packageName)));
    }

    @Test
    public void opensThemeScreenWithFourPages() throws Exception {
        ThemeActivity activity = start();
        TextView title = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.actionbar_title);
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        TextView name = (TextView) activity.findViewById(R.id.name);
        TextView info = (TextView) activity.findViewById(R.id.info);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feature).getVisibility());
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(activity.getString(R.string.app_name), name.getText().toString());
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(activity.getString(R.string.theme_info), info.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.description).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.link).getVisibility());
    }

    /** Centres of the circles that the indicator draws, along its middle row. */
    private static List<Float> circles(Bitmap drawn) {
        List<Float> centres = new ArrayList<Float>();
        int y = drawn.getHeight() / 2;
        for (int x = 0; x < drawn.getWidth(); x++) {
            int start = x;
            // A pixel counts as drawn when its alpha byte, the top 8 bits, is non-zero. Each run
            // of drawn pixels is taken as one circle.
            while (x < drawn.getWidth() && drawn.getPixel(x, y) >>> 24 != 0) {
                x++;
            }
            if (x > start) {
                // The run ends at x - 1; a run from 17 to 29 gives a centre of 23.
                centres.add((start + x - 1) / 2f);
            }
        }
        return centres;
    }

    /** Where the filled circle stands: the middle of the fill colour's pixels on the middle row. */
    private static float filled(CirclePageIndicator indicator) {
        Bitmap drawn = draw(indicator);
        int fill = indicator.getResources().getColor(R.color.default_circle_indicator_fill_color);
        float sum = 0;
        int count = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            // Only exact matches count, so anti-aliased edge pixels are left out and the mean
            // lands near the middle of the filled circle. If no pixel matches, 0/0 gives NaN and
            // the caller's assertion fails.
            if (drawn.getPixel(x, drawn.getHeight() / 2) == fill) {
                sum += x;
                count++;
            }
        }
        return sum / count;
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out, because the bitmap takes its width and height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void indicatorFollowsThePager() throws Exception {
        ThemeActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        CirclePageIndicator indicator = (CirclePageIndicator) activity.findViewById(R.id.indicator);
        final List<Integer> selected = new ArrayList<Integer>();
        // The indicator is the pager's listener and forwards onPageSelected here, so this list
        // shows the selections the pager reported.
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        List<Float> circles = circles(draw(indicator));
        assertEquals(4, circles.size());
        // A tolerance of one pixel absorbs the rounding in the run centres and the fill mean.
        assertEquals(circles.get(0), filled(indicator), 1f);

        // Jumping without smooth scroll while idle lets the indicator's onPageSelected move
        // mCurrentPage straight to 2.
        pager.setCurrentItem(2, false);
        assertEquals(2, (int) selected.get(selected.size() - 1));
        assertEquals(circles.get(2), filled(indicator), 1f);

        // Goes through the indicator, which moves the pager and its own current page together.
        indicator.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(circles.get(1), filled(indicator), 1f);

        // Without snap, the filled circle slides with the scroll offset.
        indicator.onPageScrolled(1, 0.5f, 0);
        // The offset 0.5 puts the fill at page 1.5, halfway between the centres of the second and
        // third circles.
        assertEquals((circles.get(1) + circles.get(2)) / 2, filled(indicator), 1f);
    }

    @Test
    public void cancelClosesTheScreen() throws Exception {
        ThemeActivity activity = start();
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Apply with a launcher installed: the second alone gets its action, otherwise the first. */
    @Test
    public void applySendsTheInstalledLaunchersAction() throws Exception {
        // Installed packages persist for the rest of this test. The three checks cover: only the
        // second launcher, both launchers, and only the first launcher.
        packages.addActivityIfNotPresent(SECOND_LAUNCHER);
        assertApplied(SECOND_ACTION);
        packages.addActivityIfNotPresent(FIRST_LAUNCHER);
        assertApplied(FIRST_ACTION);
        packages.removePackage(SECOND_LAUNCHER.getPackageName());
        assertApplied(FIRST_ACTION);
    }

    private void assertApplied(String action) throws InterruptedException {
        ThemeActivity activity = start();
        activity.findViewById(R.id.apply).performClick();
        // The last broadcast is taken, since earlier calls in the same test leave their own
        // broadcasts in the list.
        assertApply(activity, action, broadcasts().get(broadcasts().size() - 1));
        // The latest dialog is the progress dialog shown for the apply, and it is dismissed by the
        // time the click returns.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void applyWithNoLauncherOffersTheDownload() throws Exception {
        installStore();
        ThemeActivity activity = start();
        activity.findViewById(R.id.apply).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.download_launcher), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.dialogcontent), shadowOf(dialog).getMessage().toString());
        // Nothing is broadcast until the user confirms the download.
        assertTrue(broadcasts().isEmpty());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the click posted to the main looper before the started activity is checked.
        ShadowLooper.idleMainLooper();
        assertStoreOpened(activity, FIRST_LAUNCHER.getPackageName());
    }

    @Test
    public void rateOpensThisAppsStorePage() throws Exception {
        installStore();
        ThemeActivity activity = start();
        activity.findViewById(R.id.rate).performClick();
        assertStoreOpened(activity, activity.getPackageName());
    }

    /** Rate, and the download dialog's OK, with no store app to open. */
    @Test
    public void withoutAStoreEachShowsMarketNotFound() throws Exception {
        // An intent that no installed activity takes throws ActivityNotFoundException, as on a device.
        shadowOf(app).checkActivities(true);
        ThemeActivity activity = start();
        String notFound = activity.getString(R.string.market_not_found);
        activity.findViewById(R.id.rate).performClick();
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());

        // Cleared so the next check cannot pass on the toast left by the rate click.
        ShadowToast.reset();
        activity.findViewById(R.id.apply).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());
        // With activity checks on, the failed start is not recorded as a started activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installOfTheFirstLauncherAppliesTheTheme() throws Exception {
        installStore();
        ThemeActivity activity = start();
        // Rate first: the store is opened twice, and one install still applies once.
        activity.findViewById(R.id.rate).performClick();
        assertStoreOpened(activity, activity.getPackageName());
        activity.findViewById(R.id.apply).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertStoreOpened(activity, FIRST_LAUNCHER.getPackageName());

        // The package name does not match the first launcher, so nothing should happen; the single
        // broadcast counted is this one from the test.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other.app")));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, broadcasts().size());

        // Installed before the broadcast so the activity's lookup finds the launcher when it
        // reacts.
        packages.addActivityIfNotPresent(FIRST_LAUNCHER);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:" + FIRST_LAUNCHER.getPackageName())));
        ShadowLooper.idleMainLooper();
        assertEquals(FIRST_LAUNCHER, shadowOf(activity).getNextStartedActivity().getComponent());
        // Three broadcasts: the two sent by the test and the apply sent in response to the second,
        // which is why the apply is at index 2.
        assertEquals(3, broadcasts().size());
        assertApply(activity, FIRST_ACTION, broadcasts().get(2));

        // The receiver is gone after its first apply.
        int sent = broadcasts().size();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:" + FIRST_LAUNCHER.getPackageName())));
        ShadowLooper.idleMainLooper();
        // Only the test's own broadcast is added, with no apply and no launcher start.
        assertEquals(sent + 1, broadcasts().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
