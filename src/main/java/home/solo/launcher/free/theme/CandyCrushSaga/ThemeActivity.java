/*
 * Shows a theme's detail screen: a swipeable pager of info pages, plus cancel, apply and rate
 * buttons. On creation, a worker thread reads the theme's resources and builds one fragment per
 * page. It then posts MESSAGE_TOAST_LOADED to mHandler, which attaches the adapter on the main
 * thread. Apply first asks getLauncherState which of two launchers is installed and broadcasts
 * that launcher's apply action. If neither is installed, a dialog opens the store for the first
 * launcher, and a package-added receiver registered in goToMarket later starts that launcher and
 * sends the apply broadcast itself.
 */
package home.solo.launcher.free.theme.CandyCrushSaga;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import home.solo.launcher.free.theme.util.ThemeInfoFragment;
import home.solo.launcher.free.theme.view.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Implements OnClickListener so all three buttons share the single onClick switch.
 */
public class ThemeActivity extends FragmentActivity implements
        View.OnClickListener {

    /**
     * Sent by sendThemeApplyBroadcast when mState is STATE_SOLO; the next constant is sent for any
     * other state.
     */
    private static final String ACTION_APPLY_SOLO_THEME = "home.solo.launcher.free.APPLY_THEME";
    private static final String ACTION_APPLY_GT_THEME = "com.launcher.GTlauncher2.APPLY_THEME";
    /**
     * Posted once by the loader thread after the fragments exist; it attaches the adapter and
     * shows no toast.
     */
    private static final int MESSAGE_TOAST_LOADED = 0;
    /**
     * Values returned by getLauncherState; STATE_SOLO wins when both launchers resolve.
     */
    private static final int STATE_SOLO = 0;
    private static final int STATE_GT = 1;
    private static final int STATE_NONE = 2;
    private static final String SOLO_LAUNCHER_CLASSNAME = "home.solo.launcher.free.Launcher";
    private static final String SOLO_LAUNCHER_PACKAGENAME = "home.solo.launcher.free";
    private static final String GT_LAUNCHER_CLASSNAME = "com.launcher.GTlauncher2.Launcher";
    private static final String GT_LAUNCHER_PACKAGENAME = "com.launcher.GTlauncher2";
    /**
     * Both result codes are handled alike by mHandler: dismiss the progress dialog and finish.
     */
    private static final int MESSAGE_TOAST_SET_THEME_SUCCESS = 1;
    private static final int MESSAGE_TOAST_SET_THEME_FAIL = 2;

    /**
     * Created in initData on the main thread, so handleMessage runs on the UI thread.
     */
    private Handler mHandler;
    /**
     * Overwritten on every apply tap, and set to STATE_SOLO by the install receiver.
     */
    private int mState = STATE_SOLO;

    private ViewPager mPager;
    private CirclePageIndicator mIndicator = null;
    private ThemeDetailAdapter mThemeAdapter = null;

    // theme data
    private String themeName = null;
    private String themeDeveloper = null;
    private String themeDeveloperLink = null;
    private String themeDescription = null;
    private String themeInfo = null;
    private Drawable themeFeature = null;
    /**
     * Filled by the loader thread; the pager reads mThemeFragments only after
     * MESSAGE_TOAST_LOADED.
     */
    private ArrayList<Drawable> themePreviews = null;
    private ArrayList<Fragment> mThemeFragments = null;

    // button
    private Button cancelBtn = null;
    private Button applyBtn = null;
    private Button rateBtn = null;

    // dialog
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because initView looks up its views by id.
        setContentView(R.layout.theme_detail_main);
        getActionBar().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(
                        R.color.actionbar_bg_color)));
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a showing dialog here avoids leaking its window once the activity is gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Drops the install receiver so it cannot outlive the activity.
        unRegisterRecevier();
    }

    private void init() {
        initView();
        initData();
    }

    private void initView() {
        View actionbar = getLayoutInflater().inflate(R.layout.actionbar_layout,
                null);
        // Shows only the custom view, replacing the default title and icon.
        getActionBar().setDisplayOptions(getActionBar().DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionbar);
        TextView actionBarTitle = (TextView) actionbar
                .findViewById(R.id.actionbar_title);
        actionBarTitle.setText(R.string.app_name);
        ImageView actionBarIcon = (ImageView) actionbar
                .findViewById(R.id.actionbar_icon);
        actionBarIcon.setImageResource(R.drawable.icon);
        // Built now but set on the pager only after loading, because getCount reads
        // mThemeFragments.
        mThemeAdapter = new ThemeDetailAdapter(getFragmentManager());
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mPager = (ViewPager) findViewById(R.id.pager);
        cancelBtn = (Button) findViewById(R.id.cancel);
        applyBtn = (Button) findViewById(R.id.apply);
        rateBtn = (Button) findViewById(R.id.rate);
        cancelBtn.setOnClickListener(this);
        applyBtn.setOnClickListener(this);
        rateBtn.setOnClickListener(this);

        // progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.waiting));
    }

    /**
     * Overridden without calling super, so no view or fragment state is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    private void initData() {
        themePreviews = new ArrayList<Drawable>();
        mThemeFragments = new ArrayList<Fragment>();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                case MESSAGE_TOAST_LOADED:
                    // Attaching the adapter only at this point means the pager never asks for
                    // pages before the list is complete.
                    mPager.setAdapter(mThemeAdapter);
                    mIndicator.setViewPager(mPager);
                    break;
                case MESSAGE_TOAST_SET_THEME_FAIL:
                case MESSAGE_TOAST_SET_THEME_SUCCESS:
                    progressDialog.dismiss();
                    finish();
                    break;
                }
            }
        };

        // Resource loading runs off the main thread; the handler message publishes the results
        // back to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Resources res = getResources();
                // get all data
                themeFeature = res.getDrawable(R.drawable.theme_feature);
                themeName = res.getString(R.string.app_name);
                themeInfo = res.getString(R.string.theme_info);
                themePreviews.add(res.getDrawable(R.drawable.theme_preview1));
                themePreviews.add(res.getDrawable(R.drawable.theme_preview2));
                themePreviews.add(res.getDrawable(R.drawable.theme_preview3));

                /* create fragments */
                // home page + detail_page
                int pageSize = themePreviews.size() == 0 ? 1 : (themePreviews
                        .size() + 1);
                for (int i = 0; i < pageSize; i++) {
                    // Each fragment gets its index i and the same shared data; themeDescription
                    // and themeDeveloperLink are never assigned, so null is passed for both.
                    mThemeFragments.add(new ThemeInfoFragment(i, themeFeature,
                            themeName, themeInfo, themeDescription,
                            themeDeveloperLink, themePreviews));
                }

                Message message = new Message();
                message.what = MESSAGE_TOAST_LOADED;
                mHandler.sendMessage(message);
            }
        }).start();

    }

    /**
     * fragment adapter
     * 
     */
    class ThemeDetailAdapter extends FragmentPagerAdapter {

        public ThemeDetailAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // index runs from 0 to getCount() - 1, so it always falls within the list.
            return mThemeFragments.get(index);
        }

        @Override
        public int getCount() {
            return mThemeFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are just the page index, e.g. "2" for the third page.
            return "" + position;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // cancel
        case R.id.cancel:
            finish();
            break;
        // apply
        case R.id.apply:
            // get the current launcher state
            mState = getLauncherState();

            if (mState == STATE_NONE) {
                downloadLauncher();
            } else {
                applyTheme();
            }

            break;

        // rate this theme in the market
        case R.id.rate:
            goToMarket(getPackageName());
            break;
        }
    }

    /**
     * Registers the install receiver before opening the store, for both the rate button and the
     * launcher download. If no store app exists, only a toast is shown, and the receiver stays
     * registered until the next registration or onDestroy.
     */
    private void goToMarket(String packageName) {
        try {
            registerRecevier();
            // A market: details URI for packageName with a URL-encoded referrer parameter.
            Uri u = Uri
            		.parse("market://details?id="+packageName+"&referrer=utm_source%3DCandyCrushSaga%26utm_medium%3Dcpc");
            Intent market = new Intent(Intent.ACTION_VIEW, u);
            startActivity(market);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.market_not_found, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * sendBroadcast returns without waiting for receivers, so the progress dialog is dismissed
     * right after it is shown.
     */
    private void applyTheme() {
        progressDialog.show();
        sendThemeApplyBroadcast();
        progressDialog.dismiss();
        finish();
    }

    /**
     * tell launcher to apply theme
     */
    private void sendThemeApplyBroadcast() {
        // Any state other than STATE_SOLO picks the second launcher's action. The install receiver
        // sets STATE_SOLO first, as it applies the first launcher that it has just started.
        Intent intent = new Intent(mState == STATE_SOLO ? ACTION_APPLY_SOLO_THEME
                : ACTION_APPLY_GT_THEME);
        // The receiving launcher gets this theme's package and display name.
        intent.putExtra("EXTRA_PACKAGENAME", getPackageName());
        intent.putExtra("EXTRA_THEMENAME", themeName);
        sendBroadcast(intent);
    }

    /**
     * check solo launcher or GT launcher is installed
     * 
     * @return STATE_SOLO, STATE_GT, or STATE_NONE if neither is installed
     */
    private int getLauncherState() {
        // Stays STATE_NONE unless one of the explicit component queries resolves.
        int state = STATE_NONE;
        Intent intent = new Intent();
        PackageManager pm = getPackageManager();
        intent.setClassName(SOLO_LAUNCHER_PACKAGENAME, SOLO_LAUNCHER_CLASSNAME);
        // A non-empty result means the named launcher activity exists on the device.
        if (pm.queryIntentActivities(intent, 0).size() > 0) {
            state = STATE_SOLO;
        } else {
            intent.setClassName(GT_LAUNCHER_PACKAGENAME, GT_LAUNCHER_CLASSNAME);
            if (pm.queryIntentActivities(intent, 0).size() > 0) {
                state = STATE_GT;
            }
        }
        return state;
    }

    /**
     * Inner non-static class so it can start activities and change mState on the enclosing
     * activity.
     */
    public class LauncherBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For package broadcasts, the data URI's scheme-specific part is the package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            // Installs of any other package are ignored, including this theme's own package after
            // a rating visit.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    && packageName.equals(SOLO_LAUNCHER_PACKAGENAME)) {
                Intent i = new Intent();
                ComponentName cn = new ComponentName(SOLO_LAUNCHER_PACKAGENAME,
                        SOLO_LAUNCHER_CLASSNAME);
                i.setComponent(cn);
                i.setAction(Intent.ACTION_VIEW);
                // Brings the just-installed launcher to the foreground before the theme is
                // applied.
                startActivity(i);
                try {
                    // Blocks the receiver's thread for 1200 ms, so the apply broadcast goes out
                    // that long after the launcher start.
                    Thread.sleep(1200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mState = STATE_SOLO;
                sendThemeApplyBroadcast();
                // One-shot: after applying, the receiver removes itself.
                unRegisterRecevier();
            }
        }
    }

    /**
     * Holds the registered install receiver, or null when none is registered.
     */
    private LauncherBroadcast receiver;

    private void registerRecevier() {
        // A receiver left from an earlier tap is removed first, so only one is ever registered.
        unRegisterRecevier();
        receiver = new LauncherBroadcast();
        IntentFilter myIntentFilter = new IntentFilter();
        // ACTION_PACKAGE_ADDED intents carry package: data, so the filter must declare that scheme
        // or it would never match.
        myIntentFilter.addDataScheme("package");
        myIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        registerReceiver(receiver, myIntentFilter);
    }

    private void unRegisterRecevier() {
        // The null check covers the case where the store was never opened or the receiver is gone.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Only a positive button is set; dismissing the dialog any other way does nothing further.
     */
    private void downloadLauncher() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialogcontent);
        builder.setTitle(R.string.download_launcher);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the user to the first launcher's store page, which also registers
                        // the receiver that applies the theme after install.
                        goToMarket(SOLO_LAUNCHER_PACKAGENAME);
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }

}
