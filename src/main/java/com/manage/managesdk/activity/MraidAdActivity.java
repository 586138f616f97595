/*
 * Hosts an MRAID interstitial built from the MraidAdActivityEntity in the launch intent, and acts
 * as both its interstitial listener and its native-feature listener. Once loaded the ad is shown,
 * showing it fires the win URL, and hiding it sends the close messages and finishes unless a
 * browser click was already reported. Native feature requests become Android intents or services:
 * dialer, calendar insert, video player, DownloadManager and SMS. Browser opens are reported
 * through ReportAdClickedTask. All messages go to the MessageCenter for the entity's controller
 * id.
 */
package com.manage.managesdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.manage.managesdk.message.InterstitialAdMessage;
import com.manage.managesdk.messaging.MessageCenter;
import com.manage.managesdk.model.MraidAdActivityEntity;
import com.manage.managesdk.mraid.MraidInterstitial;
import com.manage.managesdk.mraid.MraidInterstitialListener;
import com.manage.managesdk.mraid.MraidNativeFeatureListener;
import com.manage.managesdk.net.ReportAdClickedTask;
import com.manage.managesdk.net.WinURLPageTask;
import com.manage.managesdk.video.MraidVideoViewController;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MraidAdActivity extends Activity implements MraidInterstitialListener, MraidNativeFeatureListener {
    public static final String APS_MRAID_ACTIVITY_ENTITY_KEY = "mraidActivityEntity";
    private final static String TAG = "MANAGE." + MraidAdActivity.class.getSimpleName();
    private final static String MNG_FILES_FOLDER_NAME = "/manage_files";
    private MraidAdActivityEntity activityEntity;
    private MraidInterstitial mraidInterstitial;

    /**
     * Set only by mraidNativeFeatureOpenBrowser and never reset, so after one browser open, later
     * hides send nothing.
     */
    private ReportAdClickedTask adClickedTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        activityEntity = (MraidAdActivityEntity) intent.getSerializableExtra(APS_MRAID_ACTIVITY_ENTITY_KEY);

        // Passes this activity as both listeners; the ad is shown only once
        // mraidInterstitialLoaded is called back.
        mraidInterstitial = new MraidInterstitial(this, activityEntity.getBaseUrl(),
                activityEntity.getContent(), activityEntity.getSupportedNativeFeatures(), this, this);
    }

    @Override
    public void mraidNativeFeatureCallTel(String url) {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:" + url.replaceFirst("^(?i)tel:(//)?", "")));
        startActivity(dialIntent);
    }

    @Override
    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
        createCalendarEvent(eventJSON);
    }

    @SuppressLint("SimpleDateFormat")
    private void createCalendarEvent(String eventJSON) {
        try {
            // start and end are required, and getString throws JSONException when either is
            // absent; optString gives the optional fields an empty string.
            JSONObject externalObj = new JSONObject(eventJSON);

            String title = externalObj.optString("description");
            String description = externalObj.optString("description");
            String eventLocation = externalObj.optString("location");
            String dateInString = externalObj.getString("end");
            String startDateInString = externalObj.getString("start");

            // Expects a T between date and time, time to the minute, and a numeric zone such as
            // +0200; other text throws ParseException.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
            Date startDate = sdf.parse(startDateInString);
            Date endDate = sdf.parse(dateInString);

            Calendar beginTime = Calendar.getInstance();
            beginTime.setTime(startDate);

            Calendar endTime = Calendar.getInstance();
            endTime.setTime(endDate);

            Intent calIntent = new Intent(Intent.ACTION_INSERT)
                    .setData(Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                    .putExtra(Events.TITLE, title)
                    .putExtra(Events.DESCRIPTION, description)
                    .putExtra(Events.EVENT_LOCATION, eventLocation)
                    .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_FREE);
            // ACTION_INSERT opens the calendar editor prefilled, so the user still confirms the
            // event.
            startActivity(calIntent);
        } catch (JSONException e)
        {
            // Failures are only logged, so an invalid event opens nothing and the ad is not told.
            Log.e(TAG, "Unable to parse calendar event info" );
        } catch (ParseException e)
        {
            Log.e(TAG, "Unable to parse calendar event date" );
        }
    }
    @Override
    public void mraidNativeFeaturePlayVideo(String url) {
        // will_disappear is sent before the video controller takes over; no close message is sent
        // here.
        sendMessage("will_disappear");
        MraidVideoViewController videoViewController = new MraidVideoViewController(this);
        videoViewController.loadAndShowVideoUrl(url);
    }

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        sendMessage("will_disappear");
        sendMessage("ad_clicked");

        // Assigning the field also silences the close messages of a later hide; the thread pool
        // lets the report run even while other AsyncTasks are queued.
        adClickedTask = new ReportAdClickedTask(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            adClickedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            adClickedTask.execute(url);
        }
    }

    @Override
    public void mraidNativeFeatureStorePicture(String url) {
        saveImageToGallery(url);
    }

    private void saveImageToGallery(String url) {
        // The folder is created under the external storage root, a failed mkdirs is ignored, and
        // the download goes to the public directory of the same name.
        File direct = new File(Environment.getExternalStorageDirectory() + MNG_FILES_FOLDER_NAME);

        if (!direct.exists()) {
            direct.mkdirs();
        }

        DownloadManager mgr = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setDestinationInExternalPublicDir(MNG_FILES_FOLDER_NAME, getLastBitFromUrl(url));
        mgr.enqueue(request);
    }

    public String getLastBitFromUrl(String url) {
        return url.replaceFirst(".*/([^/?]+).*", "$1");
    }

    @Override
    public void mraidNativeFeatureSendSms(String url) {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("smsto:" + url.replace("sms://", "")));
        startActivity(smsIntent);
    }

    @Override
    public void mraidInterstitialLoaded(MraidInterstitial mraidInterstitial) {
        // Shows the ad as soon as its content has finished loading.
        this.mraidInterstitial.show();
    }

    @Override
    public void mraidInterstitialShow(
            MraidInterstitial mraidInterstitial) {
        WinURLPageTask wintask = new WinURLPageTask();
        // Unlike InterstitialAdActivity, the win URL here gets no sub4 suffix.
        wintask.execute(activityEntity.getWinUrl());
    }

    @Override
    public void mraidInterstitialHide(MraidInterstitial mraidInterstitial) {
        // If adClickedTask is not null, that means we have already dismissed the mraid ad view
        // so, we don't need to do it again.
        if (adClickedTask == null) {
            sendMessage("will_disappear");
            sendMessage("close_btn_clicked");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The close messages are sent before the default handling finishes the activity, and are
        // sent even after a browser click.
        sendMessage("will_disappear");
        sendMessage("close_btn_clicked");
        super.onBackPressed();
    }
    
    private void sendMessage(String messageString) {
        InterstitialAdMessage message = new InterstitialAdMessage(messageString);
        MessageCenter.getInstance(activityEntity.getControllerId()).sendMessage(message);
    }
}
