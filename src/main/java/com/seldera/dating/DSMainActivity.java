/*
 * Hosts the game's main Android screen and links the native game engine to platform services: ads,
 * Facebook, Google sign-in and billing, Firebase analytics, notifications, in-app review, dialogs,
 * clipboard, preferences and device queries. onCreate builds each service helper and then hands
 * the ad system to native code; every lifecycle and activity-result callback is forwarded to the
 * ad system and, where relevant, to the Facebook and Google auth helpers. Calls into native code
 * run on the game loop through GameLoop.RunOnNextTick, while UI work is moved onto the UI thread
 * with runOnUiThread. The one blocking path is showDialog, which parks the calling thread until
 * the dialog records a button.
 */
package com.seldera.dating;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldera.gear.Billing;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;
import com.seldera.gear.GearView;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.gcs.Utils;
import com.obvovel.unicorn.UnicornActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DSMainActivity extends UnicornActivity implements Billing.ProductsUpdateListener
{
    /**
     * Request codes for startActivityForResult; sendEmail uses EMAIL_RESPONSE, and
     * onActivityResult forwards every result, whatever its code, to the ad system, Facebook and
     * Google auth.
     */
    public static final int BUNDLE_RESPONSE = 1001;
    public static final int EMAIL_RESPONSE = 14471;
    public static final int WEB_BROWSER_RESPONSE = 14472;
    public static final int FB_APP_RESPONSE = 14473;
    public static final int GOOGLE_PLAY_GAMES_RESPONSE = 14474;
    public static final int GOOGLE_SIGN_IN_RESPONSE = 14475;

    private static final String TAG = "MAIN";
    private ReviewManager reviewManager;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Listens for connectivity broadcasts and pushes the connected state to native code; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver connectivityBroadcastReceiver;

    private Facebook fb;
    private GoogleAuth googleAuth;
    private LocalNotificationHandler localNotificationHandler;
    private RemoteNotificationsHandler remoteNotificationsHandler;

    private ProgressDialog progressDialog = null;
    private AdSystem adSystem;

    /**
     * True from the end of onPause until either onStop runs or the game loop has run the resume
     * task queued by onResume, so it marks a pause that was not followed by a stop.
     */
    private boolean pausedWithoutStop = false;
    /**
     * Set to this in the constructor; the UI-thread, window, package and preference calls below go
     * through it.
     */
    private GearActivity parentActivity = null;
    /**
     * Local notification id counter for addNotification; it cycles through 0 to 100.
     */
    private int localNotificationId = 0;

    public DSMainActivity()
    {
        Log.d(TAG, "Constructor called!");
        this.parentActivity = this;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        // The base class must finish creating before the helpers below use the activity and
        // GearActivity.getRoot().
        super.onCreate(savedInstanceState);

        Utils.OnCreate(this);

        // initialize Facebook library
        fb = new Facebook(this);
        fb.onCreate();

        // initializing AdSystem
        adSystem = AdSystem.CreateAdSystemInstance(this, AdSystem.EMarket.GOOGLE, 0);
        adSystem.SetRootView(GearActivity.getRoot());
        AdSystem.OnCreate(this, savedInstanceState);


        // initialize Google auth library
        googleAuth = new GoogleAuth(this);
        googleAuth.onCreate();

        // initialize Firebase library
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // initialize push notification library
        localNotificationHandler = new LocalNotificationHandler(this);
        // initialize remote push notification library
        try
        {
            // If the class cannot be loaded, the NoClassDefFoundError is swallowed, remote
            // notifications are skipped and the field stays null.
            remoteNotificationsHandler = new RemoteNotificationsHandler(this);
            remoteNotificationsHandler.generateToken();
        }
        catch (NoClassDefFoundError error)
        {

        }

        reviewManager = ReviewManagerFactory.create(this);

        // Runs after every helper is built, so native code can start calling back into the methods
        // of this class.
        nativeOnMainActivityCreated(adSystem);

        // enable 'keep screen on'
        GearActivity.getRoot().post(
                new Runnable()
                {
                    public void run ()
                    {
                        parentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });

        connectivityBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                Bundle extras = intent.getExtras();
                // Only the presence of the no-connectivity extra is checked, not its boolean
                // value; when the extra is there, native code is told the connection is down.
                boolean isNoConnectivity = extras.get(ConnectivityManager.EXTRA_NO_CONNECTIVITY) != null;
                nativeSetConnectionStatus(!isNoConnectivity);
            }
        };

        parentActivity.registerReceiver( connectivityBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION ) );

        // Signature hashes are logged only when native code reports cheats enabled.
        if (nativeAreCheatsEnabled())
            logPackageSignatures("KeyHash");
    }

    /**
     * For each signing certificate of this package, logs the Base64 of its SHA digest under the
     * given tag; a missing package or digest algorithm is silently ignored.
     */
    private void logPackageSignatures(String tag)
    {
        try
        {
            final String packageName = parentActivity.getPackageName();
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            for (final Signature signature : packageInfo.signatures)
            {
                final MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(tag, Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        }
        catch (final PackageManager.NameNotFoundException ignored) {}
        catch (final NoSuchAlgorithmException ignored) {}
    }

    public void setUserIdForAnalytics(String userId)
    {
        firebaseAnalytics.setUserId(userId);
    }

    public void setUserPropertyForAnalytics(String name, String value)
    {
        firebaseAnalytics.setUserProperty(name, value);
    }

    public void logEventForAnalytics(String name, Bundle params)
    {
        firebaseAnalytics.logEvent(name, params);
    }

    public Bundle getDebugArguments()
    {
        // Launch intent extras are exposed only when native cheats are enabled; otherwise the
        // result is always null.
        return nativeAreCheatsEnabled() ? this.getIntent().getExtras() : null;
    }
    @Override
    public void onStart()
    {
        Log.d(TAG, "onStart");
        super.onStart();
        AdSystem.OnStart(this);
    }
    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume");

        // nativeOnResume runs on the game loop thread, and pausedWithoutStop is cleared there too,
        // after the native resume, not when onResume itself returns.
        GameLoop.RunOnNextTick(new Runnable()
        {
            public void run()
            {
                nativeOnResume();
                pausedWithoutStop = false;
            }
        });

        super.onResume();

        AdSystem.OnResume(this);
    }
    @Override
    public void onRestart()
    {
        super.onRestart();
    }
    @Override
    public void onStop()
    {
        Log.d(TAG, "onStop");
        // Reaching onStop means the pause was followed by a stop, so the flag is cleared.
        pausedWithoutStop = false;

        super.onStop();

        AdSystem.OnStop(this);
    }

    @Override
    public void onPause()
    {
        Log.d(TAG, "onPause");
        // The native pause is queued for the game loop, while pausedWithoutStop is set at once,
        // after the base class and ad system have paused.
        GameLoop.RunOnNextTick(new Runnable()
        {
            public void run() { nativeOnPause(); }
        });

        super.onPause();
        AdSystem.OnPause(this);

        pausedWithoutStop = true;
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        Utils.OnDestroy();
        AdSystem.OnDestroy(this);

        unregisterReceiver(connectivityBroadcastReceiver);
        nativeOnMainActivityDestroyed();
    }
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data)
    {
        Log.d(TAG, "> onActivityResult(" + requestCode + ", " + resultCode + ", data)");
        super.onActivityResult(requestCode, resultCode, data);
        AdSystem.OnActivityResult(this, requestCode, resultCode, data);
        fb.onActivityResult(requestCode, resultCode, data);
        googleAuth.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks Play for review info and, on success, launches the review flow over this activity; a
     * failed request and the flow's outcome are both ignored, so callers get no result.
     */
    public void requestReview()
    {
        // request the review flow
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();

        request.addOnCompleteListener((task) ->
        {
            if (task.isSuccessful())
            {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);

                flow.addOnCompleteListener(task2->
                {
                    // The flow has finished; the result is ignored.
                });
            }
        });
    }

    /**
     * Must run on the UI thread, as enableSystemSpinner does. Enabling while a dialog is already
     * showing does nothing, so repeated calls never stack spinners; disabling dismisses the dialog
     * and clears the field, and with no dialog it does nothing.
     */
    public void enableProgressBar(boolean enable)
    {
        if (enable)
        {
            if (progressDialog != null && progressDialog.isShowing())
                return;

            // An empty ProgressDialog whose content is replaced by a large ProgressBar and whose
            // window background is made transparent, so only the spinner shows.
            progressDialog = ProgressDialog.show(parentActivity, null, null);
            progressDialog.setContentView(new ProgressBar(parentActivity, null, android.R.attr.progressBarStyleLarge));
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        else if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void enableSystemSpinner(final boolean enable)
    {
        parentActivity.runOnUiThread(new Runnable()
        {
            public void run ()
            {
                enableProgressBar(enable);
            }
        });
    }

    /**
     * Read by code outside this class; see the pausedWithoutStop field for when it is true.
     */
    public boolean isPausedWithoutStop()
    {
        return pausedWithoutStop;
    }

    /**
     * Returns {width, height} in pixels of the full display from getRealMetrics, which does not
     * subtract system bars.
     */
    public int[] getRealDimensions()
    {
        int realDimensions[] = new int[2];
        DisplayMetrics realMetrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
        realDimensions[0] = realMetrics.widthPixels;
        realDimensions[1] = realMetrics.heightPixels;
        return realDimensions;
    }

    public float getRealDeviceScreenSizeInInches()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        // Each side in inches is pixels over the density on that axis, and the diagonal follows
        // Pythagoras; for example 1080x1920 at 480 dpi gives 2.25 and 4 inches, and sqrt(5.0625 +
        // 16) is about 4.59.
        float widthInch = metrics.widthPixels / metrics.xdpi;
        float heightInch = metrics.heightPixels / metrics.ydpi;
        float diagonalInch = (float)Math.sqrt((widthInch * widthInch) + (heightInch * heightInch));
        return diagonalInch;
    }

    public float getDeviceDPI()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // Averages the two axis densities, so 400 and 404 give 402.
        return (metrics.xdpi + metrics.ydpi) / 2.0f;
    }

    public String getBuildVersion()
    {
        // Returned when the package lookup fails.
        String result = "0.0";
        try
        {
            result = parentActivity.getPackageManager().getPackageInfo(parentActivity.getPackageName(), 0 ).versionName;
        }
        catch( PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public String getGameName()
    {
        ApplicationInfo appInfo = null;
        try
        {
            appInfo = parentActivity.getPackageManager().getApplicationInfo(parentActivity.getPackageName(), 0);
        }
        catch( PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // Falls back to "Unknown" when the application info cannot be read; addNotification passes
        // this label to the notification handler.
        return (appInfo != null ? parentActivity.getPackageManager().getApplicationLabel(appInfo).toString() : "Unknown");
    }

    public String getDeviceModel()
    {
        return Build.MODEL;
    }

    public String getAPIVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public int getBuildNr()
    {
        // Stays 0 when the package lookup fails.
        int result = 0;
        try
        {
            result = parentActivity.getPackageManager().getPackageInfo(parentActivity.getPackageName(), 0 ).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public void copyToClipboard(final String text)
    {
        parentActivity.runOnUiThread(new Runnable()
        {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void run ()
            {
                int sdk = Build.VERSION.SDK_INT;
                // Devices below Honeycomb only have the text ClipboardManager; newer ones get a
                // plain-text ClipData labelled "text".
                if (sdk < Build.VERSION_CODES.HONEYCOMB)
                {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager)parentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(text);
                }
                else
                {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)parentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", text);
                    clipboard.setPrimaryClip(clip);
                }
            }
        });
    }

    public int getIntFromDefaults(String key)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
        // Reads from the default shared preferences; a missing key gives 0, and the string getter
        // gives "".
        return prefs.getInt(key, 0);
    }

    public String getStringFromDefaults(String key)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
        return prefs.getString(key, "");
    }

    public void saveToDefaultsInt(String key, int value)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(parentActivity).edit();
        editor.putInt(key, value);
        // commit writes to disk synchronously on the calling thread before returning.
        editor.commit();
    }

    public void saveToDefaultsString(String key, String value)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(parentActivity).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public byte[] decodeFromBase64(byte[] value)
    {
        return Base64.decode(value, Base64.DEFAULT);
    }

    public String encodeFromBase64(byte[] value)
    {
        // With Base64.DEFAULT the output includes line breaks, and decodeFromBase64 accepts the
        // same format.
        return Base64.encodeToString(value, Base64.DEFAULT);
    }

    public boolean isConnectedToInternet()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) parentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Also true while a connection is still being set up, not only once it is up.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public void requestGoogleCheck()
    {
        HttpURLConnection urlConnection = null;
        try
        {
            // Opens a connection object to the URL and turns on redirect following; on an
            // exception the connection is disconnected.
            URL url = new URL("https://google.com");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setInstanceFollowRedirects(true);
        }
        catch (Exception e)
        {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }
    }

    public boolean isAccountConnectedToStore()
    {
        // With no Billing instance the account is assumed connected, so this returns true.
        if (Billing.Instance() != null)
            return Billing.Instance().IsAccountConnectedToStore();
        return true;
    }

    public void logIntoGooglePlay()
    {
        googleAuth.signIn();
    }

    /**
     * Starts the billing handshake after sign-in: registers this activity for product updates,
     * then asks native code to request products. The answer comes back through OnProductsUpdated
     * or OnProductsUpdateFailed; a failed sign-in answers through OnProductsUpdateFailed at once.
     */
    public void onGooglePlayLoginResult(boolean success)
    {
        Billing.Instance().AddProductsUpdateListener(this);
        nativeRequestProducts(success);
        if (!success)
            OnProductsUpdateFailed();
    }

    public void registerPurchase(double amount, String currency, String productId)
    {
        fb.logPurchase(amount, currency, productId);
    }

    public String getProductPrice(Billing.Product product)
    {
        return product.Price();
    }

    public double getProductPriceAmount(Billing.Product product)
    {
        return product.PriceAmount();
    }

    public String getProductCurrency(Billing.Product product)
    {
        return product.Currency();
    }

    public String getPurchasedProductReceipt(Billing.PurchasedProduct product)
    {
        return product.Receipt();
    }

    public String getPurchasedProductReceiptSignature(Billing.PurchasedProduct product)
    {
        return product.ReceiptSignature();
    }

    @Override
    public void OnProductsUpdated(Billing.Product[] products)
    {
        // Stop listening after the first update.
        Billing.Instance().RemoveProductsUpdateListener(this);

        // Native code hears of success on the game loop thread, not on the thread that delivered
        // the billing callback.
        GameLoop.RunOnNextTick(new Runnable()
        {
            public void run()
            {
                nativeOnGooglePlayLoginResult(true);
            }
        });
    }

    @Override
    public void OnProductsUpdateFailed()
    {
        // As in OnProductsUpdated, the listener is removed first, so each sign-in result produces
        // one native report.
        Billing.Instance().RemoveProductsUpdateListener(this);

        GameLoop.RunOnNextTick(new Runnable()
        {
            public void run()
            {
                nativeOnGooglePlayLoginResult(false);
            }
        });
    }

    /**
     * Blocks until the user picks a button and returns the value stored in the dialog's
     * clickedButton.
     */
    public int showDialog(String title, String body, String[] actions)
    {
        DSDialogFragment dialog = DSDialogFragment.newInstance(title, body, actions);
        return showDialogAndWaitForResult(dialog);
    }

    /**
     * Shows the fragment on the UI thread and then waits on the dialog's monitor until
     * clickedButton is set. It relies on whoever sets clickedButton to notify on that same dialog
     * object. Calling it on the UI thread would block the very thread that must show the dialog,
     * so the wait would never end. Interrupts are swallowed and the loop waits again.
     */
    private int showDialogAndWaitForResult(final DSDialogFragment dialog)
    {
        this.runOnUiThread(() -> dialog.show( getFragmentManager(), "Dialog" ));
        synchronized(dialog)
        {
            // The loop guards against spurious wakeups and against a notify that arrives before
            // clickedButton is set.
            while (dialog.clickedButton == null)
            {
                try { dialog.wait(); } catch (InterruptedException e) {}
            }
            return dialog.clickedButton;
        }
    }

    /**
     * One-button message: both the button and cancelling report button index 1 to native code, so
     * native code cannot tell them apart.
     */
    public void showDialogMsg(final String title, final String body, final String buttonText)
    {
        parentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                new AlertDialog.Builder(GearActivity.getInstance())
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface di, int which) {
                        GameLoop.RunOnNextTick(new Runnable()
                        {
                            public void run()
                            {
                                nativeDialogClicked(1);
                            }
                        });
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface di) {
                        GameLoop.RunOnNextTick(new Runnable()
                        {
                            public void run()
                            {
                                nativeDialogClicked(1);
                            }
                        });
                    }
                })
                .create().show();
            }
        });
    }

    /**
     * Yes/no message: yes reports 1, no reports 0. The dialog is not cancelable, but any cancel
     * that does happen also reports 0.
     */
    public void showDialogMsg(final String title, final String body, final String yesText, final String noText)
    {
        parentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog alertDialog = new AlertDialog.Builder(GearActivity.getInstance())
                .setTitle(title)
                .setMessage(body)
                .setCancelable(false)
                .setPositiveButton(yesText, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface di, int which) {
                        GameLoop.RunOnNextTick(new Runnable()
                        {
                            public void run()
                            {
                                nativeDialogClicked(1);
                            }
                        });
                    }
                })
                .setNegativeButton(noText, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface di, int which) {
                        GameLoop.RunOnNextTick(new Runnable()
                        {
                            public void run()
                            {
                                nativeDialogClicked(0);
                            }
                        });
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface di) {
                        GameLoop.RunOnNextTick(new Runnable()
                        {
                            public void run()
                            {
                                nativeDialogClicked(0);
                            }
                        });
                    }
                })
                .create();
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialog) {}
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Lets native code handle exit first on the game loop, then finishes the activity with
     * RESULT_CANCELED in that same task.
     */
    public void doExit()
    {
        GameLoop.RunOnNextTick(new Runnable()
        {
            public void run()
            {
                nativeOnExitButtonPressed();
                GearActivity.getInstance().setResult(RESULT_CANCELED);
                GearActivity.getInstance().finish();
            }
        });
    }

    /**
     * Confirmation dialog with fixed English text; "Exit" calls doExit, and "Continue" just closes
     * the dialog.
     */
    public void openExitDialog()
    {
        parentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                new AlertDialog.Builder(GearActivity.getInstance())
                .setMessage("Exit game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface di, int which) { doExit(); }
                })
                        .setNegativeButton("Continue", null)
                        .show();
            }
        });
    }

    /**
     * Builds a mailto SENDTO intent with one recipient and the subject. An HTML body is converted
     * to styled text first, otherwise the body goes in as given. Returns false when starting the
     * activity throws, for example when no app can handle the intent.
     */
    public boolean sendEmail(String emailAddress, String subject, String body, boolean isHtmlBody)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (isHtmlBody)
        {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        }
        else
        {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }

        try
        {
            startActivityForResult(intent, EMAIL_RESPONSE);
            return true;
        }
        catch (Exception e)
        {
            Log.d(TAG, "sendEmail, fail: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public void openURL(String url)
    {
        Uri webpage = Uri.parse(url);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
        // NEW_TASK lets the viewer start in its own task.
        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        parentActivity.startActivity(webIntent);
    }

    public long getTotalDeviceMemory()
    {
        ActivityManager am = (ActivityManager) parentActivity.getSystemService( Context.ACTIVITY_SERVICE );
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo( memInfo );
        // Total memory the kernel can use, in bytes, as reported by ActivityManager.MemoryInfo.
        return memInfo.totalMem;
    }

    /**
     * Does nothing unless both the Gear view and the static game loop exist; otherwise it sets the
     * new size and starts a frame at once.
     */
    public void forceResize(int width, int height)
    {
        if (GearActivity.getView() != null)
        {
            if (GearView.s_loop != null)
            {
                GearView.s_loop.SetSize(width, height);
                GearView.s_loop.FrameStart();
            }
        }
    }

    public void vibrate(int millisec, boolean vibrateWithSilentMode)
    {
        // When vibrating in silent mode is not allowed, the call returns early if the ringer is
        // silent; vibrate or normal ringer modes still vibrate.
        if (!vibrateWithSilentMode)
        {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
            {
                return;
            }
        }

        // Clamps the duration to 0 to 10000 ms, so 15000 becomes 10000 and -5 becomes 0, which
        // does not vibrate: a one-shot vibration needs a positive duration.
        millisec = Math.max(0, Math.min(10000, millisec));
        if (millisec == 0)
            return;
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // check if android version is 8.0 Oreo or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            v.vibrate(VibrationEffect.createOneShot(millisec, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else
        {
            v.vibrate(millisec);
        }
    }

    public void addNotification(String title, int showInSeconds)
    {
        // The app label is passed as one text and the given title as another, with the counter as
        // id. The id is used and then incremented; after id 100 the counter reaches 101 and resets
        // to 0, so ids cycle from 0 to 100 and later notifications can reuse old ids.
        localNotificationHandler.schedule(showInSeconds, 0, getGameName(), title, localNotificationId++);
        if (localNotificationId > 100)
            localNotificationId = 0;
    }

    public void removeNotifications()
    {
        localNotificationHandler.cancelAll();
    }

    public boolean isPushNotificationsEnabled()
    {
        return localNotificationHandler.isEnabled();
    }

    public void facebookLogin()
    {
        fb.login();
    }

    public void facebookLogout()
    {
        fb.logout();
    }

    public boolean isFacebookLoggedIn()
    {
        return fb.isLoggedIn();
    }

    public String getFacebookUserID()
    {
        return fb.getUserID();
    }

    public String getFacebookUserFirstName()
    {
        return fb.getUserFirstName();
    }

    public void fetchFBFriendList()
    {
        fb.fetchFBFriendList();
    }

    public void fetchFBAvatar(String UID)
    {
        fb.fetchFBAvatar(UID);
    }

    public void inviteFBFriends()
    {
        fb.inviteFBFriends();
    }

    public void sendIceToFBFriend(String FBUID)
    {
        fb.sendIceToFBFriend(FBUID);
    }

    public void processReceivedFBRequests()
    {
        fb.processReceivedFBRequests();
    }

    /**
     * Copies an asset of the given name into the app's external files directory, replacing any
     * existing file. If the old file cannot be deleted, the copy is skipped. On any failure it
     * prints the error and deletes the partial destination file.
     */
    private void CopyFile(String fileName)
    {
        File externalFilesDir = GearActivity.getInstance().getExternalFilesDir(null);
        File dstFile = new File(externalFilesDir.getAbsolutePath() + "/" + fileName);
        if (dstFile.exists())
            dstFile.delete();
        if (!dstFile.exists())
        {
            try
            {
                dstFile.createNewFile();
            } catch (IOException e)
            {
                e.printStackTrace();
                System.out.print(e.getCause());
                System.out.print(e.getMessage());
                return;
            }

            InputStream inputStream;
            try
            {
                inputStream = parentActivity.getAssets().open(fileName);
            }
            catch (IOException e)
            {
                dstFile.delete();
                e.printStackTrace();
                System.out.print(e.getCause());
                System.out.print(e.getMessage());
                return;
            }

            FileOutputStream fileOutputStream = null;
            try
            {
                try
                {
                    fileOutputStream = new FileOutputStream(dstFile);
                }
                catch(FileNotFoundException e1)
                {
                    dstFile.delete();
                    e1.printStackTrace();
                    return;
                }

                // Streams through a 1 MiB buffer until read returns -1.
                byte[] buff = new byte[1024 * 1024];
                int len;
                try
                {
                    while ((len = inputStream.read(buff)) != -1)
                        fileOutputStream.write(buff, 0, len);
                }
                catch(IOException e)
                {
                    dstFile.delete();
                    e.printStackTrace();
                }
            }
            finally
            {
                // Both streams are closed whatever happens in the copy, and a failed close of the
                // output also deletes the destination, since its contents may be incomplete.
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                if (fileOutputStream != null)
                {
                    try
                    {
                        fileOutputStream.close();
                    }
                    catch (IOException e)
                    {
                        dstFile.delete();
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected int GetSplashScreenImageResource()
    {
        return R.drawable.splash_screen;
    }

    @Override
    protected float GetSplashScreenMaxAspectRatio()
    {
        return 2.1666667f;
    }

    /**
     * Implemented in native code; the lifecycle, dialog and billing callbacks above reach them
     * through GameLoop.RunOnNextTick, and they are called from the game loop thread.
     */
    native boolean nativeAreCheatsEnabled();
    native boolean nativeAreFBDebugEventsEnabled();
    native void nativeOnMainActivityCreated(AdSystem adSystem);
    native void nativeOnMainActivityDestroyed();
    native void nativeOnResume();
    native void nativeShouldPause();
    native void nativeOnPause();
    native void nativeOnExitButtonPressed();
    native void nativeDialogClicked(int buttonIndex);
    native void nativeRequestProducts(boolean connectedAccount);
    native void nativeOnGooglePlayLoginResult(boolean success);
    native void nativeSetConnectionStatus(boolean isConnected);

    /**
     * Left empty, so this class takes no action when billing becomes ready.
     */
    public void onBillingReady()
    {
    }
}
