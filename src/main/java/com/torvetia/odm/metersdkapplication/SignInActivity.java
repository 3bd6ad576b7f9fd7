/*
 * Shows a localized sign-in screen and passes the typed credentials to the rest of the app through
 * a broadcast limited to this package. A stored "SigningIn" flag links the parts: the sign-in
 * runnable sets it, and updateProgress shows a progress dialog while it is true. updateProgress
 * runs on create, on resume and when the pre-login loading broadcast arrives. Each lifecycle pair
 * registers and unregisters its own receiver, saves the typed username on pause, and posts a
 * sign-in reminder when the screen stops without a deliberate exit. The forgot-password button
 * starts a background thread that polls until a localized link can be opened.
 */
package com.torvetia.odm.metersdkapplication;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvetia.meter.MeterAppMessageType;
import com.torvetia.meter.MeterSdkWrapperConstants;
import com.torvetia.meter.MeterSdkWrapperIntents;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.utilities.PLVUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.utilities.AppActivityUtil;
import com.torvetia.odm.utilities.DialogUtil;
import com.torvetia.odm.utilities.DisplayMetricsUtil;
import com.torvetia.odm.utilities.EmailUtil;
import com.torvetia.odm.utilities.MeterSdkWrapperStrings;
import com.torvetia.odm.utilities.NavigationUtil;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.BooleanUtil;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkConstants;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NielsenThreadFactory;

public class SignInActivity extends Activity {

  public static final String LOG_TAG = "NMS:SignInActivity";
  private final String CLOSING_ACTIVITY = "Closing Activity";
  private final DialogUtil dialogUtil = DialogUtil.getInstance();
  private final AppActivityUtil appActivityUtil = AppActivityUtil.getInstance();
  private final LinkUtils linkUtils = LinkUtils.getInstance();
  private final MeterSdkWrapperIntents meterSdkWrapperIntents = MeterSdkWrapperIntents
      .getInstance();
  private final AndroidConstants androidConstants = AndroidConstants.getInstance();
  private final MeterSdkConstants meterSdkConstants = MeterSdkConstants.getInstance();
  private final MeterSdkParams params = MeterSdkParams.getInstance();
  private final MeterSdkNames meterSdkNames = MeterSdkNames.getInstance();
  private final CommonStrings commonStrings = CommonStrings.getInstance();
  private final MeterSdkWrapperConstants meterSdkWrapperConstants = MeterSdkWrapperConstants
      .getInstance();
  /**
   * Field initializers run in declaration order, so this receiver must be built before
   * intentFilter below reads its filter; moving that line above this one would dereference null.
   */
  private final MeterSdkActivityReceiver meterSdkActivityReceiver =
      new MeterSdkActivityReceiver(this, LOG_TAG);
  private final MeterSdkWrapperStrings meterSdkWrapperStrings = MeterSdkWrapperStrings.getInstance();
  private final IntentFilter intentFilter = meterSdkActivityReceiver.getIntentFilter();
  /**
   * One instance is reused for every click, and its running flag keeps more than one polling
   * thread from running at a time.
   */
  private final ForgottenPasswordRunnable forgottenPasswordRunnable =
      new ForgottenPasswordRunnable();
  private final EmailUtil emailUtil = EmailUtil.getInstance();
  private final EulaUtil eulaUtil = EulaUtil.getInstance();
  private final NavigationUtil navigationUtil = NavigationUtil.getInstance();

  /**
   * Re-checks the progress dialog when the pre-login loading broadcast arrives. Exceptions are
   * logged so a failure in updateProgress does not escape the receiver callback.
   */
  private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        updateProgress();
      } catch (Exception e) {
        FDL.e(LOG_TAG, "Exception", e);
      }
    }
  };

  private LoginProgressRunnable runnable;
  /**
   * Set when the user leaves on purpose, through forgot password or a submitted sign-in; onStop
   * then skips the reminder, and onStart clears it again.
   */
  private boolean isClosing = false;
  private final String PROGRESS_DIALOG_ALREADY_SHOWING = "progress dialog already showing";
  private final String PROGRESS_DIALOG_SHOW = "progress dialog show";
  private final String PROGRESS_DIALOG_SHOW_EXISTING = "progress dialog show existing";
  private final String PROGRESS_DIALOG_DISMISS = "progress dialog dismiss";
  /**
   * Stays null until updateProgress first needs a dialog, and is set back to null in onPause after
   * a dismissal so a fresh dialog is built next time.
   */
  private ProgressDialog progressDialog = null;
  private FirebaseAnalytics mFirebaseAnalytics;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    FDL.d(LOG_TAG, androidConstants.onCreate);
    super.onCreate(savedInstanceState);

    CrashlyticsUtil.getInstance().onCreate(this);

    // Obtain the FirebaseAnalytics instance.
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    final String NPM = "NPM";
    final TextView titleTextView;
    final TextView signInTitleTextView;
    final TextView emailLabelTextView;
    final TextView passwordLabelTextView;
    final TextView forgotPasswordButton;
    final Button okButton;
    // The layout must be inflated before any findViewById call below, or those calls return null.
    setContentView(R.layout.sign_in_ui);


    titleTextView = findViewById(R.id.title);
    titleTextView.setText(eulaUtil.getString(this,R.string.nielsen_mobile_panel));
    String defaultBusinessUnit = MeterSdk.getBusinessUnit(this);
    String businessUnit = MeterSdkParams.getInstance().getStringPref(this,
        "x-odm-business-unit", defaultBusinessUnit);


    businessUnit.compareToIgnoreCase(NPM);

    signInTitleTextView = findViewById(R.id.sign_in_title);
    signInTitleTextView.setText(eulaUtil.getString(this,R.string.sign_in_title_text));

    emailLabelTextView = findViewById(R.id.email_label);
    emailLabelTextView.setText(eulaUtil.getString(this,R.string.username));

    passwordLabelTextView = findViewById(R.id.password_label);
    passwordLabelTextView.setText(eulaUtil.getString(this,R.string.password));

    // The locale string has the form "ja_JP". For Japanese, both buttons shrink to 11sp before
    // their texts are set.
    String locale = EulaUtil.getInstance().getLocale(this, false).toString();
    forgotPasswordButton = findViewById(R.id.forgotPassword);
    okButton = findViewById(R.id.ok_button);

    if (locale.equalsIgnoreCase("ja_JP")) {
      forgotPasswordButton.setTextSize(11.0F);
      okButton.setTextSize(11.0F);
    }
    forgotPasswordButton.setText(eulaUtil.getString(this,R.string.forgot_password));

    okButton.setText(eulaUtil.getString(this,R.string.sign_in));


    DisplayMetricsUtil.getInstance().isScreenSmall(this);

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.torvetia.intent.PRE_LOGIN_LOADING_LEVEL_INITIALIZED");
    // This receiver stays registered for the activity's whole life and is unregistered in
    // onDestroy.
    ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    boolean running = MeterSdk.isServiceRunning(this,
        "com.torvetia.odm.metersdkapplication.MainForegroundService");
    // When the foreground service is not running, no sign-in can be in progress. The flag and
    // login state are reset first so the updateProgress call below does not show a stale dialog.
    if (!running) {
      params.putBoolPref(this, "SigningIn", false);
      MeterSdkParams.getInstance().putStringPref(this, MeterSdkNames.getInstance().APP_LOGIN_STATE,
          BooleanUtil.getInstance().LOGGED_OUT);
    }
    updateProgress();
    initUI();
    // Created here because onResume and onPause call into it, and onCreate always runs before the
    // first onResume.
    runnable = new LoginProgressRunnable(LOG_TAG, this, false);
    NielsenThreadFactory.getInstance().getInstance(runnable, LOG_TAG).start();
    boolean isNotificationsPostApproved;
    // Reads a preference that defaults to true and decides whether the app may ask for the
    // notification permission.
    boolean requestRuntimeNotification = checkRuntimePermission(this);
    FDL.d(LOG_TAG, "requestRuntimeNotification: " + requestRuntimeNotification);
    // POST_NOTIFICATIONS is a runtime permission only from API 33. If it is granted, true is
    // stored. Otherwise a request is made only when the preference allows it, and no value is
    // written in that case. Request code 4 must match the check in onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
          == PackageManager.PERMISSION_GRANTED) {
        isNotificationsPostApproved = true;
        MeterSdkParams.getInstance().putBoolPref(this,
            MeterSdkNames.getInstance().NOTIFICATIONS_POST_PERMISSION, isNotificationsPostApproved);
      } else if (requestRuntimeNotification) {
        String[] NotificationsPermission = {Manifest.permission.POST_NOTIFICATIONS};
        ActivityCompat.requestPermissions(this, NotificationsPermission, 4);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    // An empty grantResults, which an interrupted request returns, counts as a denial and stores
    // false.
    if (requestCode == 4) {
      boolean isNotificationsPostApproved;
      if (grantResults.length > 0 && grantResults[0] == android.content.pm.
          PackageManager.PERMISSION_GRANTED) {
        isNotificationsPostApproved = true;
      } else {
        isNotificationsPostApproved = false;
      }
      MeterSdkParams.getInstance().putBoolPref(this,
          MeterSdkNames.getInstance().NOTIFICATIONS_POST_PERMISSION, isNotificationsPostApproved);
    }
  }

  @Override
  protected void onStart() {
    FDL.d(LOG_TAG, androidConstants.onStart);
    // The screen is visible again, so any pending sign-in reminder is cancelled.
    Notificator.getInstance(getApplicationContext()).cancelSignInReminder();
    isClosing = false;
    super.onStart();
  }

  @Override
  protected void onStop() {
    FDL.d(LOG_TAG, androidConstants.onStop);
    // A reminder is posted only when the panelist check passes and the user did not leave on
    // purpose.
    if (PLVUtil.getInstance().validatePanelist(this, LOG_TAG) && !isClosing) {
      Notificator.getInstance(getApplicationContext()).notifySignInReminder();
    }
    super.onStop();
    NielsenMobileApp nielsenMobileApplication = NielsenMobileApp.getInstance();
    if (nielsenMobileApplication != null) {
      nielsenMobileApplication.notifyBackground(this);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    FDL.d(LOG_TAG, androidConstants.onResume);
    runnable.onResume();
    updateProgress();
    // Registered on every resume and unregistered in onPause, so the receiver is active only while
    // the screen is in the foreground.
    ContextCompat.registerReceiver(this, meterSdkActivityReceiver, intentFilter,
        ContextCompat.RECEIVER_EXPORTED);
  }

  @Override
  protected void onPause() {
    FDL.d(LOG_TAG, androidConstants.onPause);
    unregisterReceiver(meterSdkActivityReceiver);
    // Clearing the flag ends the forgot-password polling loop at its next check, so no browser
    // opens after the screen is left.
    forgottenPasswordRunnable.running = false;
    // When the helper reports a dismissal, the reference is dropped so the next updateProgress
    // builds a new dialog.
    if (dialogUtil.dismissOpenDialog(progressDialog, androidConstants.onPause)) {
      FDL.d(LOG_TAG, PROGRESS_DIALOG_DISMISS);
      progressDialog = null;
    }
    dialogUtil.dismissOpenDialog(LOG_TAG);

    // Saves whatever is in the email field so initUI can fill it back in the next time the screen
    // is created.
    final EditText emailEdits;
    emailEdits = findViewById(R.id.email);
    if (emailEdits != null) {
      final String username = emailEdits.getText().toString();
      params.putStringPref(this, meterSdkConstants.PANELIST_ID_STORED_USERNAME, username);
    }
    runnable.onPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    FDL.d(LOG_TAG, androidConstants.onDestroy);
    super.onDestroy();
    unregisterReceiver(broadcastReceiver);
    NielsenMobileApp nielsenMobileApplication = NielsenMobileApp.getInstance();
    if (nielsenMobileApplication != null) {
      nielsenMobileApplication.notifyBackground(this);
    }
  }

  /**
   * Does nothing unless the stored SigningIn flag is true. It then creates a dialog if none
   * exists, shows the existing one if it is hidden, or only logs if it is already showing.
   */
  public void updateProgress() {
    if (params.getBoolPref(SignInActivity.this,
        "SigningIn", false)) {
      if (progressDialog == null) {
        FDL.d(LOG_TAG, PROGRESS_DIALOG_SHOW);
        progressDialog = dialogUtil.displayProgressDialog(SignInActivity.this, R.string.signing_in);
      } else if (!progressDialog.isShowing()) {
        FDL.d(LOG_TAG, PROGRESS_DIALOG_SHOW_EXISTING);
        progressDialog.show();
      } else {
        FDL.d(LOG_TAG, PROGRESS_DIALOG_ALREADY_SHOWING);
      }
    }
  }

  private void initUI() {
    final EditText emailEdits;
    final EditText passwordEdits;
    final Button forgotPassword;
    final Button signInButoon = findViewById(R.id.ok_button);

    emailEdits = findViewById(R.id.email);
    emailEdits.setHint(eulaUtil.getString(this,R.string.email_hint));
    emailEdits.requestFocus();
    // Prefills the email field with the username saved on pause or on the last sign-in attempt;
    // null means nothing was stored.
    String name = params.getStringPref(this, meterSdkConstants.PANELIST_ID_STORED_USERNAME);
    if (name != null) {
      emailEdits.setText(name);
    }

    emailEdits.setTypeface(Typeface.DEFAULT);
    emailEdits.addTextChangedListener(new LocalTextWatcher(this));

    passwordEdits = findViewById(R.id.password);
    passwordEdits.setHint(eulaUtil.getString(this,R.string.password_hint));
    passwordEdits.setTypeface(Typeface.DEFAULT);
    passwordEdits.addTextChangedListener(new LocalTextWatcher(this));

    forgotPassword = findViewById(R.id.forgotPassword);
    forgotPassword.setOnClickListener(new View.OnClickListener() {
      private final String LOG_TAG = SignInActivity.LOG_TAG + "::ForgotPasswordButton";

      @Override
      public void onClick(View v) {
        FDL.d(LOG_TAG, "onClick ");
        isClosing = true;
        if (!forgottenPasswordRunnable.running) {
          forgottenPasswordRunnable.running = true;
          NielsenThreadFactory.getInstance().getInstance(forgottenPasswordRunnable, LOG_TAG).start();
        }
      }
    });
    signInButoon.setOnClickListener(new View.OnClickListener() {
      private final String LOG_TAG = SignInActivity.LOG_TAG + "::OkButton";

      @Override
      public void onClick(View v) {
        FDL.d(LOG_TAG, "onClick ");
        // The email is read at click time and saved even when it fails validation, so the user's
        // text is restored later.
        EditText emailEdits = findViewById(R.id.email);
        final String email = emailEdits.getText().toString();
        params.putStringPref(SignInActivity.this, meterSdkConstants.PANELIST_ID_STORED_USERNAME, email);

        if (emailUtil.isEmailValid(email, EmailUtil.ValidationType.BASIC)) {
          EditText passwordEdits = findViewById(R.id.password);
          final String password = passwordEdits.getText().toString();

          // Builds the credential broadcast and the state changes that follow it; the runnable is
          // handed to handleServiceRunnable rather than run on the click thread.
          Runnable runnable = new Runnable() {
            private final String LOG_TAG = SignInActivity.LOG_TAG + ":SignInRunnable";

            @Override
            public void run() {
              try {
                FDL.d(LOG_TAG, androidConstants.onStart);

                Intent intent = new Intent("com.torvetia.intent.ENTERED_CREDENTIALS");
                // Setting the package limits delivery to receivers inside this app, which matters
                // because the password travels as an extra.
                intent.setPackage(getPackageName());

                FDL.d(LOG_TAG, meterSdkConstants.PANELIST_ID_STORED_USERNAME + email);
                intent.putExtra(meterSdkConstants.PANELIST_ID_STORED_USERNAME, email);

                intent.putExtra(meterSdkConstants.PANELIST_ID_STORED_PASSWORD, password);
                sendBroadcast(intent);
                // Set after the broadcast so updateProgress, on its next call, shows the
                // signing-in dialog.
                params
                    .putBoolPref(SignInActivity.this, "SigningIn",
                        true);
                params
                    .putStringPref(SignInActivity.this, meterSdkNames.APP_LOGIN_STATE,
                        BooleanUtil.getInstance().LOGGED_IN);
                // Marks a deliberate exit so onStop does not post a sign-in reminder.
                isClosing = true;
              } catch (Exception e) {
                FDL.e(LOG_TAG, "Exception", e);
              }
              FDL.d(LOG_TAG, androidConstants.onStop);
            }
          };
          appActivityUtil.handleServiceRunnable(SignInActivity.this, runnable);
        } else {
          FDL.d(LOG_TAG, email);
          dialogUtil.displayDialog(SignInActivity.this, R.string.incorrect_email_address,
              MeterAppMessageType.INCORRECT_EMAIL_ADDRESS);
        }
      }
    });

    Button registerNow = findViewById(R.id.register_now);

    // The register link appears and gets its click handler only for a US or Spanish locale;
    // otherwise it is hidden with GONE and takes no layout space.
    if(LocaleUtils.getInstance().isUSorSpanishLocaleSelected(this)){
      registerNow.setText(eulaUtil.getString(this,R.string.register_now));
      registerNow.setVisibility(View.VISIBLE);
      registerNow.setOnClickListener(
          new View.OnClickListener()
          {
            private final String LOG_TAG = SignInActivity.LOG_TAG + ":EnrollmentLink";
            @Override
            public void onClick(View v)
            {
                navigationUtil.launchEnrollmentBrowser(SignInActivity.this);
            }
          });

    }else{
      registerNow.setVisibility(View.GONE);

    }


    // Sets the button's first state from the prefilled fields; for example, a restored email with
    // an empty password leaves it disabled.
    updateOkButton();
    TextView versionTextView;

    versionTextView = findViewById(R.id.app_version);
    final String version = MeterSdk.getMeterVersion(this,
        "com.google.android.datatransport");
    // The version label keeps its layout text when the lookup returns null or an empty string.
    if (!TextUtils.isEmpty(version)) {
      versionTextView.setText(eulaUtil.getString(this,R.string.app_version,version));
    }
    TextView copyright_label = findViewById(R.id.copyright_label);
    copyright_label.setText(eulaUtil.getString(this,R.string.copyright));
    final View linkNavigations = findViewById(R.id.link_navigations);

    navigationUtil.setupSignInNavigations(this, linkNavigations);
  }

  /**
   * Enables and makes focusable the sign-in button only when both fields contain text. It returns
   * early if any view is missing, for example when called before the layout is inflated.
   */
  public void updateOkButton() {
    final EditText emailEdits;
    final EditText passwordEdits;
    final Button okButton;

    emailEdits = findViewById(R.id.email);
    passwordEdits = findViewById(R.id.password);
    okButton = findViewById(R.id.ok_button);

    if (emailEdits == null || passwordEdits == null || okButton == null) {
      return;
    }

    if (emailEdits.getText().length() != 0 && passwordEdits.getText().length() != 0) {
      okButton.setEnabled(true);
      okButton.setFocusable(true);
    } else {
      okButton.setEnabled(false);
      okButton.setFocusable(false);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    FDL.d(LOG_TAG, "onKeyDown: " + keyCode);
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    FDL.d(LOG_TAG, androidConstants.onBackPressed);
    // Back finishes every activity in this task's affinity instead of returning to an earlier
    // screen.
    finishAffinity();
  }

  /**
   * Starts the home screen, clears the top of the task, finishes this activity, and then ends the
   * whole process with System.exit.
   */
  private void closeActivity() {
    FDL.d(LOG_TAG, CLOSING_ACTIVITY);
    final Intent namePickerIntent;
    namePickerIntent = new Intent(Intent.ACTION_MAIN);
    namePickerIntent.addCategory(Intent.CATEGORY_HOME);
    namePickerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(namePickerIntent);
    finish();
    System.exit(0);
  }

  /**
   * Polls for the forgot-password link on its own thread, because the link may not be available
   * yet when the button is pressed.
   */
  private final class ForgottenPasswordRunnable implements Runnable {
    public volatile boolean running = false;

    @Override
    public void run() {
      try {
        while (running) {
          FDL.d(LOG_TAG, AndroidConstants.getInstance().onStart);
          // The link is chosen for the current locale. A null or empty result means it is not
          // available yet, so the loop sleeps 250 ms and tries again. Four misses cost about one
          // second before the next attempt.
          String url = linkUtils.selectLink(SignInActivity.this, "forgot_password_links",
              eulaUtil.getLocale(SignInActivity.this, false));
          if (url == null || url.isEmpty()) {
            Thread.sleep(250);
          } else {
            final Uri link = Uri.parse(url);
            // Opens the link and breaks out of the loop, so each click opens at most one link.
            NavigationUtil.getInstance().handleActionView(SignInActivity.this, link);
            break;
          }
        }
      } catch (Exception e) {
        FDL.e(LOG_TAG, "Exception", e);
      }
      // Reset after success, exception or cancellation so a later click can start a new thread.
      running = false;
    }
  }

  private boolean enabled;

  /**
   * Reads the notification-request preference, which is true when never set, keeps a copy in the
   * enabled field, and returns it to onCreate.
   */
  private boolean checkRuntimePermission(Context applicationContext) {
    boolean enabled;
    enabled = MeterSdkParams.getInstance()
        .getBoolPref(applicationContext, meterSdkNames.REQUEST_RUNTIME_NOTIFICATION_EMM, true);
    this.enabled = enabled;
    return enabled;
  }

}
