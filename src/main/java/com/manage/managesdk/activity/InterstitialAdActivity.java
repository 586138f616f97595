/*
 * Shows a full-screen interstitial ad described by the InterstitialAdActivityEntity in the launch
 * intent. When launched with a "url" extra, it instead only reports a click on that URL. On the
 * entity path, setupAdUrl parses the Voxel arguments and then either hands the ad to VoxelSDK
 * through InterstitialAdListener or builds a frame holding a dimmer, a WebView with the ad HTML
 * and a close button. A navigation away from the ad HTML counts as a click: it closes this screen
 * and starts a fresh instance in a new task that carries the click URL. Lifecycle events go out as
 * InterstitialAdMessage strings on the MessageCenter for the entity's controller id, and win and
 * click URLs get a sub4 parameter that encodes the Voxel state.
 */
package com.manage.managesdk.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.manage.managesdk.json.ExternalArgsObject;
import com.manage.managesdk.json.JsonResponseFactory;
import com.manage.managesdk.json.ParseException;
import com.manage.managesdk.message.InterstitialAdMessage;
import com.manage.managesdk.messaging.MessageCenter;
import com.manage.managesdk.model.InterstitialAdActivityEntity;
import com.manage.managesdk.net.ReportAdClickedTask;
import com.manage.managesdk.net.WinURLPageTask;
import com.manage.managesdk.settings.SettingsManagerFactory;
import android.util.Base64;
import com.manage.managesdk.utils.GooglePlayServicesChecker;
import com.manage.managesdk.view.AdWebView;
import com.manage.managesdk.view.CloseButton;
import com.manage.voxel.sdk.VoxelSDK;

import java.io.UnsupportedEncodingException;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("NewApi")
public class InterstitialAdActivity extends Activity {
    /**
     * Intent extra key for the serialized entity; the click-report launch from
     * startNewTaskActivity does not set it.
     */
    public static final String APS_INTERSTITIAL_ACTIVITY_ENTITY_KEY = "interstitialActivityEntity";
    private final static String TAG = "MANAGE." + InterstitialAdActivity.class.getSimpleName();
    /**
     * Extra key for a click URL; when it is non-empty, onCreate reports that URL instead of
     * building an ad.
     */
    private static final String APS_URL_KEY = "url";
    private WebView webview;
    private InterstitialAdActivityEntity activityEntity;
    /**
     * Configuration.orientation captured in setupOrientation, restored in finish only when
     * needToResetOrientation was set.
     */
    private int originalOrientation;
    private FrameLayout frameLayout;
    private boolean needToResetOrientation;
    /**
     * Both stay 0, meaning no Voxel ad, unless setupVoxel parses non-empty external arguments;
     * every Voxel decision tests them for > 0.
     */
    private int voxelCampaignID = 0;
    private int voxelInterstitialEnabled = 0;
    private JsonResponseFactory jsonResponseFactory;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check Google Play services
        if (SettingsManagerFactory.getPublicSettingsManager(this).isPlayServicesCheckEnabled()) {
            GooglePlayServicesChecker.checkPlayServices(this);
        }

        Intent intent = getIntent();
        activityEntity = (InterstitialAdActivityEntity) intent.getSerializableExtra(APS_INTERSTITIAL_ACTIVITY_ENTITY_KEY);
        jsonResponseFactory = new JsonResponseFactory();

        // Window features must be requested before any content is set, and setupAdUrl only calls
        // setContentView later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle bundle = intent.getExtras();
        String adUrl = "";
        if (bundle.getString(APS_URL_KEY) != null) {
            adUrl = bundle.getString(APS_URL_KEY);
        }

        // Without a click URL the ad is built; savedInstanceState == null marks the first
        // creation, so a recreated activity does not fire the win URL again.
        if (adUrl.isEmpty()) {
            setupAdUrl(savedInstanceState == null);
        } else {
            ReportAdClickedTask adClickedTask = new ReportAdClickedTask(this);

            // From Honeycomb on, AsyncTask runs serially by default, so the thread pool lets the
            // click report run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                adClickedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adUrl);
            } else {
                adClickedTask.execute(adUrl);
            }
        }
    }

    private void setupAdUrl(boolean isFirstSetup) {
        String html = activityEntity.getHtml();
        // Must run before the Voxel test below, which reads the two fields it sets.
        setupVoxel(activityEntity.getExternalArguments());

        Log.d(TAG, "SDK actitivy html content " + html);

        int width = activityEntity.getWidth();
        int height = activityEntity.getHeight();

        // Null or blank HTML closes the screen without any message or win URL, and because this
        // check comes first, a Voxel ad also needs HTML.
        if (html == null || html.trim().isEmpty()) {
            finish();

            return;
        }

        // All three conditions are needed for the Voxel interstitial; on that path the win URL is
        // fired from onAdDisplayed rather than here.
        if (voxelCampaignID > 0 && voxelInterstitialEnabled > 0 && canRunVoxelAd()) {
            Log.d(TAG, "SDK flow VoxelSDK.displayInterstitial");

            displayInterstitial();
        } else {
            setupOrientation();
            setupFrameLayout(html, width, height);

            // Only on first creation, so recreation does not count a second win; the URL gets the
            // sub4 suffix, e.g. "&sub4=1" when a campaign id is set but VoxelSDK is not
            // connectable.
            if (isFirstSetup) {
                WinURLPageTask wintask = new WinURLPageTask();
                wintask.execute(activityEntity.getWinUrl()+getSub4String());
            }
            // Needs the webview created by setupFrameLayout, so it must follow it.
            setupWebViewClient();
            setContentView(frameLayout);
        }
    }

    @Override
    public void onBackPressed() {
        // When the Voxel interstitial is shown, the Voxel listener sends the close messages, so
        // they are not sent here.
        if (!(voxelCampaignID > 0 && voxelInterstitialEnabled > 0 && canRunVoxelAd())) {
            sendMessage("will_disappear");
            sendMessage("close_btn_clicked");
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // An entity orientation of 2 is requested as landscape, any other as portrait. This runs
        // on every configuration change so the ad keeps the entity's orientation.
        int orientation = activityEntity.getOrientation() == 2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setRequestedOrientation(orientation);
    }

    private void setupFrameLayout(String html, int width, int height) {
        // Converts dp to pixels with the display density, e.g. 320 dp at density 2.0 gives 640 px.
        int widthInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
        int heightInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // Children are added as dimmer, then web view, then close button; FrameLayout draws later
        // children on top, so the button stays above the ad.
        frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));

        setupDimmerView();
        setupWebView(html, widthInPx, heightInPx);
        setupCloseButton();
    }

    private void setupWebViewClient() {
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                onAdPageStarted(view, url);
            }

            // Returning false leaves the WebView to load the URL itself, which raises
            // onPageStarted, where onAdPageStarted handles it as a possible click.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.stopLoading();

                return false;
            }

        });
    }

    private void onAdPageStarted(WebView view, String url) {
        // The ad HTML is loaded as a data URL, so a URL containing data:text/html is the ad
        // itself; any other URL is a navigation away and is handled as a click.
        if (url.indexOf("data:text/html") > -1) {
            // page starts loading resources, ignore
        } else {
            view.stopLoading();
            sendMessage("ad_clicked");
            // Unlike setupAdUrl, this test does not require voxelInterstitialEnabled, so a
            // campaign id plus a connectable SDK is enough to swap the WebView for the Voxel
            // interstitial.
            if (voxelCampaignID > 0 && canRunVoxelAd()) {
                Log.d(TAG, "SDK flow VoxelSDK.createSessionDialog");
                Log.i(TAG, "start voxel flow");

                // Clears the dimmer, web view and close button; the screen closes only when
                // VoxelAdListener reports onAdClosed.
                frameLayout.removeAllViews();

                VoxelSDK.displayInterstitial(this, voxelCampaignID, new VoxelAdListener(new VoxelAdListener.VoxelAdStateListener() {
                    @Override
                    public void onInstallRequested() {
                        startNewTaskActivity();
                    }

                    @Override
                    public void onAdClosed() {
                        finishPopup();
                    }
                }));
            } else {
                finishPopup();
                startNewTaskActivity();
            }
        }
    }

    /**
     * Starts another instance of this activity carrying only the click URL plus sub4, so its
     * onCreate takes the report path. FLAG_ACTIVITY_NEW_TASK is required because it starts from
     * the application context rather than from this activity.
     */
    private void startNewTaskActivity() {
        Intent newIntent = new Intent(getApplicationContext(), InterstitialAdActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.putExtra(APS_URL_KEY, activityEntity.getClickUrl()+getSub4String());
        startActivity(newIntent);
    }

    private void setupWebView(String html, int width, int height) {
        webview = new AdWebView(this);

        try {
            // Base64 with flag 0 (Base64.DEFAULT) keeps characters such as '#' and '%' in raw HTML
            // from being misread by loadData.
            html = Base64
                    .encodeToString(html.getBytes("UTF-8"),
                            0);

            webview.loadData(html, "text/html; charset=utf-8",
                    "base64");
        } catch (UnsupportedEncodingException e) {
            Log.e(
                    TAG,
                    "Unsupported encoding error occured, trying to use UTF-8 encoding.",
                    e);
            // Loads the HTML unencoded; Java requires every platform to support UTF-8, so getBytes
            // is not expected to throw here.
            webview.loadData(html, "text/html", "utf-8");
        }
        setupWebViewSize(width, height);

        frameLayout.addView(webview);
    }

    /**
     * Sizes the web view to the measured content view, or to the whole display when that has no
     * size yet.
     */
    private void setupWebViewSize(int width, int height) {
        View contentView = findViewById(android.R.id.content);

        int deviceWidth = contentView.getMeasuredWidth();
        int deviceHeight = contentView.getMeasuredHeight();

        // Before the first layout pass, measured sizes are 0, so the display size is used instead,
        // e.g. a 1080 x 1920 display gives a 1080 x 1920 web view.
        if (deviceWidth < 1 || deviceHeight < 1) {
            WindowManager windowManager = getWindowManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                deviceWidth = size.x;
                deviceHeight = size.y;
                Log.d(TAG, "level 13+ got device width " + String.valueOf(deviceWidth) + "and height " + String.valueOf(deviceHeight));
            } else {
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                deviceWidth = metrics.widthPixels;
                deviceHeight = metrics.heightPixels;
                Log.d(TAG, "got device width " + String.valueOf(deviceWidth) + "and height " + String.valueOf(deviceHeight));
            }
        }

        // getLayoutParams must be non-null here, because the web view has not yet been added to
        // frameLayout.
        webview.getLayoutParams().width = deviceWidth;
        webview.getLayoutParams().height = deviceHeight;        
    }

    private void setupCloseButton() {
        ImageButton imageButton = new CloseButton(this);
        frameLayout.addView(imageButton);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both close messages are sent here, and finishPopup then sends will_disappear as
                // well before finishing.
                sendMessage("will_disappear");
                sendMessage("close_btn_clicked");
                finishPopup();
            }
        });
    }

    private void setupDimmerView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        View dimmerView = new View(this);
        dimmerView.setId(256);
        dimmerView.setBackgroundColor(Color.DKGRAY);
        dimmerView.setLayoutParams(params);

        // setAlpha exists only from Honeycomb on; older versions fade from 1.0 to 0.8 over 3 ms,
        // and setFillAfter keeps the 0.8 result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dimmerView.setAlpha(0.8f);
        } else {
            AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.8F);
            alpha.setDuration(3L);
            alpha.setFillAfter(true);
            dimmerView.startAnimation(alpha);
        }

        frameLayout.addView(dimmerView);
    }

    private void setupOrientation() {
        // Configuration.orientation uses 2 for landscape, and the entity value is compared on the
        // same scale; a mismatch locks the requested orientation and marks it for reset in finish.
        originalOrientation = getResources().getConfiguration().orientation;
        if (originalOrientation != activityEntity.getOrientation()) {
            needToResetOrientation = true;
            int orientation = activityEntity.getOrientation() == 2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            setRequestedOrientation(orientation);
        }
    }

    private void displayInterstitial() {
        // The Voxel callbacks replace the WebView flow: install launches the click report, failure
        // or close finishes, and display fires the win URL with sub4, which is 3 here because all
        // Voxel conditions held.
        VoxelSDK.displayInterstitial(this, voxelCampaignID, new InterstitialAdListener(activityEntity, new InterstitialAdListener.InterstitialAdStateListener() {
            @Override
            public void onInstallRequested() {
                startNewTaskActivity();
            }

            @Override
            public void onDisplayFailed() {
                finishPopup();
            }

            @Override
            public void onAdDisplayed() {
                WinURLPageTask wintask = new WinURLPageTask();
                wintask.execute(activityEntity.getWinUrl()+getSub4String());
            }

            @Override
            public void onAdClosed() {
                finishPopup();
            }
        }));
    }

    private void setupVoxel(String externalArguments) {
        try {
            // Empty arguments leave both Voxel fields at 0, and a parse failure is only logged, so
            // the fields keep their previous values.
            if (!externalArguments.isEmpty()) {
                ExternalArgsObject externalArgsObj = jsonResponseFactory.parseExternalArgs(externalArguments);
                voxelCampaignID = externalArgsObj.getVoxelCampaignId();
                voxelInterstitialEnabled = externalArgsObj.getVoxelInterstitialEnabled();
            }
        } catch (ParseException e) {
            Log.e(TAG, "Unable to parse voxel arguments", e);
        }
    }

    @Override
    public void finish() {
        // Restores the saved orientation only when setupOrientation changed it; finishPopup, the
        // back press and the blank-HTML exit all end here.
        if (needToResetOrientation) {
            setRequestedOrientation(originalOrientation);
        }

        super.finish();
    }

    private boolean canRunVoxelAd() {
        // Queried again on each call, so the Voxel decision can differ between setup, back press,
        // click and sub4.
        return VoxelSDK.isConnectable();
    }

    private void finishPopup() {
        sendMessage("will_disappear");

        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    private String getSub4String()
    {
        // Encodes the Voxel state for sub4: 0 without a campaign id, 1 when VoxelSDK is not
        // connectable, 2 when it is connectable but the interstitial flag is 0, and 3 otherwise;
        // e.g. campaign 7, connectable, flag 1 gives "&sub4=3".
        int value = 0;
        if (voxelCampaignID > 0)
        {
            if (canRunVoxelAd())
            {
                if(voxelInterstitialEnabled > 0)
                {
                    value = 3;
                }
                else
                {
                    value = 2;
                }
            }
            else
            {
                value = 1;
            }
        }
        String sub4 = "&sub4="+Integer.toString(value);
        return sub4;
    }
    
    private void sendMessage(String messageString) {
        InterstitialAdMessage message = new InterstitialAdMessage(messageString);
        // Each message goes to the MessageCenter instance for the entity's controller id, so this
        // needs activityEntity to be set.
        MessageCenter.getInstance(activityEntity.getControllerId()).sendMessage(message);
    }
}
