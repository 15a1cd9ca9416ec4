package com.qualadex.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.ShortcutsHelper;
import com.qualadex.android.SplashLoaderResults;
import com.qualadex.android.UserHelper;
import com.qualadex.android.loader.SplashActivityLoader;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.sync.SyncUtils;

/**
 * The launcher screen. Runs {@link SplashActivityLoader} with the launch's arguments, acts on its
 * {@link SplashLoaderResults} and then opens {@link MainActivity}. Also receives the shortcut intents
 * ({@link ShortcutsHelper#ACTION}), which it hands on to the main screen.
 */
public class SplashActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<SplashLoaderResults> {

    /** Launch extras, passed on as the loader's arguments. */
    public static final String ARGS_MESSAGE_NOTIFICATION = "args_message_notification";
    public static final String ARGS_FORCE_SYNC = "args_force_sync";
    /** The message to show, a String (the loader reads it with getString). */
    public static final String ARGS_USER_ACTION = "user_action";

    /** The int "user_action" of the SYNC_AUTHENTICATE broadcast: the token expired, sign in again. */
    public static final int USER_ACTION_AUTHENTICATE = 100;

    private static final int LOADER_SPLASH = 1;

    /** A message from a SYNC_AUTHENTICATE broadcast received while the loader runs. */
    private String mPendingMessage;

    /**
     * Only remembers the message. It is shown after loading, and only when the loader brings none
     * of its own.
     */
    private final BroadcastReceiver mAuthenticateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing or unknown code gives null. A later broadcast overwrites an earlier one.
            mPendingMessage = getUserActionMessage(context, intent.getIntExtra(ARGS_USER_ACTION, 0));
            Debug.v("pending message: %s", mPendingMessage);
        }
    };

    /**
     * The launch that shows the message of a SYNC_AUTHENTICATE broadcast: its int "user_action"
     * becomes the String the loader reads.
     */
    @NonNull
    public static Intent newUserActionIntent(@NonNull Context context, int userAction) {
        // The int code is turned into the String the loader expects. NEW_TASK lets a non-activity
        // context start this, and CLEAR_TASK drops the screens already open.
        return new Intent(context, SplashActivity.class)
                .putExtra(ARGS_USER_ACTION, getUserActionMessage(context, userAction))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /** The text of a "user_action" code; null for a code without a message. */
    @Nullable
    public static String getUserActionMessage(@NonNull Context context, int userAction) {
        return userAction == USER_ACTION_AUTHENTICATE ? context.getString(R.string.user_action_authenticate) : null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Registered before the loader starts, so a broadcast sent during loading is not missed.
        // It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAuthenticateReceiver, new IntentFilter(SyncUtils.SYNC_AUTHENTICATE));

        LoaderManager.getInstance(this).initLoader(LOADER_SPLASH, getLoaderArgs(), this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAuthenticateReceiver);
        super.onDestroy();
    }

    /** The loader's arguments, from the launch extras. */
    @NonNull
    private Bundle getLoaderArgs() {
        Intent intent = getIntent();
        // The extra's key is a string resource, and the same key is used in the intent and in the
        // loader's arguments.
        String propertyResultCode = getString(R.string.property_result_code);

        Bundle args = new Bundle();
        args.putBoolean(ARGS_MESSAGE_NOTIFICATION, intent.getBooleanExtra(ARGS_MESSAGE_NOTIFICATION, false));
        args.putBoolean(ARGS_FORCE_SYNC, intent.getBooleanExtra(ARGS_FORCE_SYNC, false));
        args.putInt(propertyResultCode, intent.getIntExtra(propertyResultCode, 0));
        // Read as a String; an int code must come through newUserActionIntent.
        args.putString(ARGS_USER_ACTION, intent.getStringExtra(ARGS_USER_ACTION));
        return args;
    }

    @NonNull
    @Override
    public Loader<SplashLoaderResults> onCreateLoader(int id, @Nullable Bundle args) {
        return new SplashActivityLoader(this, args);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<SplashLoaderResults> loader, SplashLoaderResults results) {
        Debug.v();
        // A null result or a closing screen opens nothing.
        if (results == null || isFinishing()) {
            return;
        }

        if (results.requiresOnlineConnection) {
            // The user has been offline too long: nothing opens until a sync succeeds.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.online_connection_required_title)
                    .setMessage(R.string.online_connection_required_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.try_again, (dialog, which) -> {
                        // Rebuilt from the launch extras with a forced sync. restartLoader runs
                        // the loader again instead of handing back the result it already has.
                        Bundle args = getLoaderArgs();
                        args.putBoolean(ARGS_FORCE_SYNC, true);
                        LoaderManager.getInstance(this).restartLoader(LOADER_SPLASH, args, this);
                    })
                    .setNegativeButton(R.string.close, (dialog, which) -> finish())
                    .show();
            return;
        }

        // The loader's message takes precedence over the broadcast's, and only one of them is
        // shown.
        String message = !TextUtils.isEmpty(results.message) ? results.message : mPendingMessage;
        if (!TextUtils.isEmpty(message)) {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> openMainScreen(results))
                    .show();
            return;
        }

        openMainScreen(results);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<SplashLoaderResults> loader) {
    }

    /**
     * Opens the main screen with the item it must open first (the questionnaire the user still has to
     * answer, else the shortcut this launch came from), then the upgrade pop-up when it is due.
     */
    private void openMainScreen(@NonNull SplashLoaderResults results) {
        NavigationItemAsset questionnaire = results.questionnaireNavigationItem;
        Intent intent = questionnaire != null ? newIntent(this, MainActivity.class, questionnaire) : new Intent(this, MainActivity.class);
        // A questionnaire outranks the shortcut, so the shortcut is passed on only when there is
        // none.
        if (questionnaire == null && ShortcutsHelper.ACTION.equals(getIntent().getAction())) {
            intent.setAction(ShortcutsHelper.ACTION).setData(getIntent().getData());
        }
        startActivity(intent);

        if (results.showUpgrade) {
            // Marked viewed before it shows, so later launches do not show the pop-up again.
            UserHelper.setViewedUpgradeScreenPopup(this);
            FragmentFactory.showUpgradeScreen(this, getString(R.string.property_upgrade_screen_source_launch_popup), null);
        }

        // Finished, so Back from the main screen does not return here.
        finish();
    }
}
