/*
 * Base activity holding the behaviour shared by the app's screens. onCreate hides the action bar
 * and obtains the shared DatabaseManager. Subclasses that return true from isConnectivityHandler
 * get network monitoring: onResume checks the network, shows a blocking no-connection dialog when
 * offline and registers a connectivity receiver that keeps the dialog in sync until onPause
 * unregisters it. Server calls that fail can be queued with addFailedTask, which raises a retry
 * dialog whose retry button re-runs and empties the queue; onDestroy dismisses both dialogs and
 * drops the queue. Further helpers cover the navigation drawer, action bar title, analytics hits,
 * image decoding, slide animations and sound playback.
 */
package com.talvevia.kia.ao2014.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lannetia.android.lib.util.BitmapUtils;
import com.talvevia.kia.ao2014.GameOnApplication;
import com.talvevia.kia.ao2014.NavigationDrawerFragment;
import com.talvevia.kia.ao2014.PlayActivity;
import com.talvevia.kia.ao2014.Preferences;
import com.talvevia.kia.ao2014.R;
import com.talvevia.kia.ao2014.dialog.TextDialog;
import com.talvevia.kia.ao2014.object.Constants;
import com.talvevia.kia.ao2014.object.DatabaseManager;
import com.talvevia.kia.ao2014.object.NavigationItems;
import com.talvevia.kia.ao2014.object.RetriableTask;

import java.util.ArrayList;

public class BaseActivity extends ActionBarActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Created on the first registration and reused on later resumes, so the same instance is
     * unregistered in onPause.
     */
    private BroadcastReceiver receiver;

    NavigationDrawerFragment mNavigationDrawerFragment;
    private DrawerLayout drawerLayout;

    /**
     * Tasks waiting for the user to press retry; they are read and changed only in synchronized
     * methods.
     */
    protected ArrayList<RetriableTask> failedTasks = new ArrayList<RetriableTask>();

    protected DatabaseManager dbManager;

    ConnectivityManager connMgr = null;
    /**
     * Duration in milliseconds of the slide used by expandOrCollapse.
     */
    private final int EXPAND_COLLAPSE_TRANSITION_TIME = 2000;

    protected final boolean HARDCODED_DATA = false;

    /**
     * Extra set to true on the intent exit() sends to PlayActivity.
     */
    protected static final String EXTRA_EXIT_APPLICATION = "exit_app";

    /**
     * Both dialogs are built lazily by their getters and kept, so showing and hiding always act on
     * the same instance.
     */
    protected TextDialog noConnectionDialog;
    protected TextDialog unableToConnectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden by default; setUpActionbar shows it again for screens that want one.
        getSupportActionBar().hide();
        dbManager = DatabaseManager.getInstance(this);
    }

    @Override
    protected void onResume() {
        // The alert is shown at once when offline, then the receiver keeps it in step with later
        // network changes.
        if(isConnectivityHandler()) {
            if (!checkForInternetConnection()) {
                showNoInternetConnectionAlert(true);
            }
            registerBroadcastReceiver();
        }
        super.onResume();

        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    protected void onPause() {
        // The receiver is only ever created inside registerBroadcastReceiver, so a non-null one
        // has been registered.
        if(receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-showing dialog from outliving its activity window; the
        // getters build the dialogs if they never existed, and they are only dismissed if showing.
        showNoInternetConnectionAlert(false);
        showUnableToConnectAlert(false);

        // Pending retries are dropped so they cannot run after the activity is gone.
        clearFailedTasks();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; the fragment is only set when setUpNavigationDrawer
        // ran with terms accepted, so otherwise back behaves normally.
        if(drawerLayout != null && mNavigationDrawerFragment != null) {
            if (mNavigationDrawerFragment.isDrawerOpen()) {
                drawerLayout.closeDrawers();
                return;
            }
        }

        super.onBackPressed();
    }

    public GameOnApplication getGameOnApplication() {
        return (GameOnApplication)getApplication();
    }

    /**
     * Shows a dialog titled with the app name, with the given message and an OK button.
     */
    protected void buildAlert(String msg) {
        TextDialog td = createDialog(msg);
        td.show();
    }

    protected TextDialog createDialog(String msg) {
        TextDialog td = new TextDialog(this);
        // Null is passed as the second button's text.
        td.createWith(getResources().getString(R.string.app_name),
                msg,
                getResources().getString(R.string.btn_txt_ok), null);
        return td;
    }

    protected TextDialog createDialog(int stringId) {
        return createDialog(getResources().getString(stringId));
    }

    protected void setImage(int imageViewId, int drawableId, int maxWidth, int maxHeight) {
        setImage(getWindow().getDecorView(), imageViewId, drawableId, maxWidth, maxHeight);
    }

    /**
     * The bitmap is decoded with options that BitmapUtils derives from the drawable and the given
     * bounds, then set on the view found by id inside the given view.
     */
    protected void setImage(View view, int imageViewId, int drawableId, int maxWidth, int maxHeight) {
        ImageView imageView = (ImageView) view.findViewById(imageViewId);
        BitmapFactory.Options opts = BitmapUtils.createOptionsWithInSampleSize(getResources(), drawableId, maxWidth, maxHeight);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId, opts);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Slides the view vertically by its own height: for a height of 120 px, expanding moves it
     * from -120 to 0 and collapsing from 0 to -120. A view not yet laid out has height 0, so
     * nothing visibly moves.
     */
    protected void expandOrCollapse(final View view, boolean expand) {
        TranslateAnimation anim;

        if(expand) {
            anim = new TranslateAnimation(0.0f, 0.0f, -view.getHeight(), 0.0f);
            // Made visible before the slide so the expanding motion can be seen.
            view.setVisibility(View.VISIBLE);
        }
        else {
            anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -view.getHeight());
            Animation.AnimationListener collapselistener = new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation ) {}
                @Override public void onAnimationEnd(Animation animation) {
                    // Hidden only after the slide ends, so the collapse stays visible while it
                    // runs.
                    view.setVisibility(View.GONE);
                 }
              };

            anim.setAnimationListener(collapselistener);
        }

        anim.setDuration(EXPAND_COLLAPSE_TRANSITION_TIME);
        // The accelerate curve is the elapsed fraction raised to twice the factor, so 0.5 gives a
        // power of 1 and the slide moves at a constant speed.
        anim.setInterpolator(new AccelerateInterpolator(0.5f));

        view.startAnimation(anim);
    }

    protected boolean hasTiedFacebookId() {
        return Preferences.getInstance(getApplicationContext()).hasTiedFacebookId();
    }

    protected boolean isRegistered() {
        final String REGISTERED = "registered";
        // A missing key reads as not registered.
        return getSharedPreferences(getString(R.string.profile_name), Context.MODE_PRIVATE).getBoolean(REGISTERED, false);
    }

    protected void bookTestDrive() {
        Intent testDrive = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.KIA_BOOK_TEST_DRIVE));
        startActivity(testDrive);
    }

    protected int getTotalScore() {
        return getTotalScore(false);
    }

    /**
     * The flag is passed straight to the database query; the no-argument form passes false.
     */
    protected int getTotalScore(boolean submittedOnly) {
        return dbManager.getTotalScore(submittedOnly);
    }

    protected void findDealer() {
        Intent findDealer = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.KIA_FIND_DEALER));
        startActivity(findDealer);
    }

    /**
     * The drawer is usable only once terms and conditions are accepted; before that it stays
     * locked closed and the drawer fragment is never set up.
     */
    protected void setUpNavigationDrawer(final NavigationItems.NavigationGroupItem naviGroupItem,
                                       final NavigationItems.NavigationChildItem naviChildItem,
                                       ProgressBar progress) {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View drawer = findViewById(R.id.navigation_drawer);

        if(Preferences.getInstance(getApplicationContext()).getTAndCAccepted()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            // Set up the drawer.
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout, drawer,
                    naviGroupItem, naviChildItem, progress);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Replaces the default title with a custom view whose click acts like the back button.
     */
    protected void setUpActionbar(CharSequence title) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ab_back_btn);

        View abTitle = LayoutInflater.from(this).inflate(R.layout.actionbar_title, null);
        final TextView titleView = (TextView)abTitle.findViewById(R.id.title);
        titleView.setText(title);

        actionBar.setCustomView(abTitle);

        abTitle.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected Tracker getTracker() {
        return getGameOnApplication().getGaTracker();
    }

    /**
     * Records a screen view under the given name on the application's shared tracker.
     */
    protected void sendGAScreen(String screenName) {
        Tracker gaTracker = getTracker();
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    protected void sendEvent(int categoryStringId, int actionStringId) {
        sendEvent(getString(categoryStringId), getString(actionStringId), null, null);
    }

    protected void sendEvent(int categoryStringId, int actionStringId, int labelStringId, Long value) {
        sendEvent(getString(categoryStringId), getString(actionStringId), getString(labelStringId), value);
    }

    /**
     * Label and value are optional; a null leaves that field off the event.
     */
    protected void sendEvent(String category, String action, String label, Long value) {
        Tracker gaTracker = getTracker();

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        builder.setAction(action);

        if(label != null) {
            builder.setLabel(label);
        }

        if(value != null) {
            builder.setValue(value);
        }

        gaTracker.send(builder.build());
    }

    /**
     * Subclasses return true to get the network check, dialog and receiver in onResume.
     */
    protected boolean isConnectivityHandler() {
        return false;
    }

    /**
     * Default receiver re-checks the network on each broadcast and shows or hides the
     * no-connection alert from the result.
     */
    protected BroadcastReceiver onCreateConnectivityReceiver() {
        return new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged(checkForInternetConnection());
            }
        };
    }

    protected void onConnectivityChanged(boolean connected) {
        showNoInternetConnectionAlert(!connected);
    }

    protected void showNoInternetConnectionAlert(boolean show) {
        showAlert(getNoConnectionDialog(), show);
    }

    /**
     * Also stores the ConnectivityManager in connMgr; no active network counts as offline.
     */
    public boolean checkForInternetConnection() {
        connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * A fresh filter for the connectivity action is built on each call, while the receiver
     * instance is reused.
     */
    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        if(receiver == null) {
            receiver = onCreateConnectivityReceiver();
        }

        registerReceiver(receiver, filter);
    }

    /**
     * Showing a dialog that is already showing, or dismissing one that is hidden, does nothing, so
     * repeated calls are harmless; a null dialog is ignored.
     */
    private synchronized void showAlert(Dialog dialog, boolean show) {
        if (dialog != null) {
            if (show && !dialog.isShowing()) {
                dialog.show();
            }
            else if (!show && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * CLEAR_TOP brings an existing PlayActivity to the front and finishes the activities above it
     * in the task.
     */
    protected void exit() {
        Intent closeIntent = new Intent(this, PlayActivity.class);
        closeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        closeIntent.putExtra(EXTRA_EXIT_APPLICATION, true);
        startActivity(closeIntent);
    }

    public Dialog getNoConnectionDialog() {
        if (noConnectionDialog == null) {
            noConnectionDialog = new TextDialog(this);
            noConnectionDialog.createWith(getString(R.string.txt_network_require_title),
                    getString(R.string.txt_network_require),
                    getString(R.string.btn_txt_exit),
                    getString(R.string.btn_txt_settings));

            // Not cancelable, so the dialog can only be left through its buttons: exit or the
            // system settings screen.
            noConnectionDialog.setCancelable(false);

            noConnectionDialog.setButtonListener(new TextDialog.DialogButtonListener() {
                @Override
                public void onDialogButtonPressed(TextDialog dialog, int button) {
                    if(button == R.id.negativeButton) {
                        exit();
                    } else if(button == R.id.positiveButton){
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                }
            });
        }

        return noConnectionDialog;
    }

    protected Dialog getUnableToConnectDialog() {
        if (unableToConnectDialog == null) {
            unableToConnectDialog = new TextDialog(this);
            unableToConnectDialog.createWith(getString(R.string.txt_no_server_connection_title),
                    getString(R.string.txt_no_server_connection),
                    getString(R.string.btn_txt_exit),
                    getString(R.string.btn_txt_try_again));

            // Not cancelable, so the user must choose between exiting and retrying.
            unableToConnectDialog.setCancelable(false);

            unableToConnectDialog.setButtonListener(new TextDialog.DialogButtonListener() {
                @Override
                public void onDialogButtonPressed(TextDialog dialog, int button) {
                    // Any button other than the negative one triggers a retry.
                    if(button == R.id.negativeButton) {
                        exit();
                    } else {
                        retryFailedTasks();
                    }
                }
            });
        }

        return unableToConnectDialog;
    }

    /**
     * The alert shows once however many tasks are queued, since showAlert ignores a dialog already
     * showing.
     */
    protected synchronized void addFailedTask(RetriableTask task) {
        failedTasks.add(task);
        showUnableToConnectAlert(true);
    }

    /**
     * Each queued task is executed in list order, then the whole list is emptied, so one press
     * retries every task once.
     */
    protected synchronized void retryFailedTasks() {
        for(RetriableTask task : failedTasks) {
            task.execute();
        }
        failedTasks.clear();
    }

    protected synchronized void clearFailedTasks() {
        failedTasks.clear();
    }

    protected void showUnableToConnectAlert(boolean show) {
        showAlert(getUnableToConnectDialog(), show);
    }

    /**
     * The login state, username, Facebook logout and sound helpers below all delegate to the
     * application object.
     */
    protected boolean isLoggedIn() {
        return ((GameOnApplication)getApplicationContext()).isLoggedIn();
    }

    public void logoutFromFacebook() {
        ((GameOnApplication)getApplicationContext()).logoutFromFacebook();
    }

    public String getUsername() {
        return ((GameOnApplication)getApplicationContext()).getUsername();
    }

    protected void play(GameOnApplication.Sfx sfx) {
        getGameOnApplication().play(sfx);
    }

    protected void playLoop(GameOnApplication.Sfx sfx) {
        getGameOnApplication().playLoop(sfx);
    }

    protected void stopLoop(GameOnApplication.Sfx sfx) {
        getGameOnApplication().stopLoop(sfx);
    }
}
