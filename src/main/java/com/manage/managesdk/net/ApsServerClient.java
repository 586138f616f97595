/*
 * Sends one bid request and keeps its outcome in an AdMetadata. load posts the request map as a
 * JSON body over HttpURLConnection on the calling thread. It stores the raw response and the
 * elapsed milliseconds, then parses the response's external args to fill the VAST media file and
 * voxel fields. getAdMetadataResponse and isLoaded read the stored response, so they depend on
 * load having run. isCacheRequired combines the stored request time with the current Wi-Fi state.
 */
package com.manage.managesdk.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.manage.managesdk.json.AdMetadataObject;
import com.manage.managesdk.json.ExternalArgsObject;
import com.manage.managesdk.json.JsonResponseFactory;
import com.manage.managesdk.json.ParseException;
import com.manage.managesdk.model.AdMetadata;
import com.manage.managesdk.utils.IOUtils;

import java.net.HttpURLConnection;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ApsServerClient {

    private static final String TAG = "MANAGE." + ApsServerClient.class.getSimpleName();

    private static final String MNG_HOSTNAME = "bidder.sdk-host.example";
    private static final String MNG_AD_PATH = "2/bid";
    /** System property holding another bid URL, e.g. "http://127.0.0.1:8080/2/bid"; unset means the host above. */
    public static final String MNG_BID_URL_PROPERTY = "managesdk.bid.url";

    private Activity activity;

    private AdMetadata adMetadata;
    private JsonResponseFactory jsonResponseFactory;

    public AdMetadata getAdMetadata() {
        return adMetadata;
    }

    /**
     * Voxel fields start at campaign 0 and empty URLs, so they hold values before any load and
     * after a load that fails before parsing.
     */
    public ApsServerClient(Activity activity){
        this.activity = activity;

        jsonResponseFactory = new JsonResponseFactory();
        adMetadata = new AdMetadata();

        adMetadata.setVoxelCampaignID(0);
        adMetadata.setVoxelStartTrackUrl("");
        adMetadata.setVoxelTrackUrl("");
    }

    public AdMetadataObject getAdMetadataResponse() throws ParseException {
        return jsonResponseFactory.parseCachedResponse(getAdMetadata().getAdResponse());
    }

    public void load(Map<String, String> requestParameters) throws Exception {
        Log.d(TAG, "start to make request");
        long startTime = System.currentTimeMillis();

        HttpPost httpRequest =  createServerRequest(requestParameters);
        String response = createResponseResult(httpRequest);
        // The response is stored before it is parsed. If parsing throws, isLoaded already reports
        // true while the VAST and voxel fields keep their earlier values.
        getAdMetadata().setAdResponse(response);

        // Elapsed time covers building the request, connecting, sending and reading the whole
        // response, but not parsing; 350 ms is stored as 350.
        getAdMetadata().setRequestUsedTime((int)(System.currentTimeMillis() - startTime));
        Log.d(TAG, "connection time : " + getAdMetadata().getRequestUsedTime());

        setupExternalArgs(getAdMetadataResponse().getExternalArgs());
    }

    public boolean isLoaded() {
        return getAdMetadata().getAdResponse() != null && !getAdMetadata().getAdResponse().isEmpty();
    }

    private void setupExternalArgs(String externalArgsJson) throws ParseException {
        ExternalArgsObject externalArgs = jsonResponseFactory.parseExternalArgs(externalArgsJson);
        getAdMetadata().setVastMediaFile(externalArgs.getVastMediaFile());
        getAdMetadata().setVoxelCampaignID(externalArgs.getVoxelCampaignId());
        getAdMetadata().setVoxelTrackUrl(externalArgs.getVoxelTrackUrl());
        getAdMetadata().setVoxelStartTrackUrl(externalArgs.getVoxelStartTrackUrl());
    }

    private HttpPost createServerRequest(Map<String, String> requestParams) {
        String apsPathUrl = System.getProperty(MNG_BID_URL_PROPERTY, String.format("https://%s/%s", MNG_HOSTNAME, MNG_AD_PATH));
        HttpPost httpRequest = new HttpPost(apsPathUrl);
        try {
            // JSONObject turns every value into a JSON string. The body is encoded as UTF-8.
            JSONObject json = new JSONObject(requestParams);
            StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
            httpRequest.setEntity(stringEntity);
        }catch(UnsupportedCharsetException e) {
        }
        return httpRequest;
    }

    private String createResponseResult(HttpPost httpRequest) throws Exception{
        String apiResp = null;

        HttpURLConnection conn = null;
        try {
            // HttpPost only carries the URL and body here. The transfer goes through
            // HttpURLConnection, which sends a POST because doOutput is set. A status of 400 or
            // above makes getInputStream throw IOException, and load passes that up.
            conn = (HttpURLConnection) httpRequest.getURI().toURL().openConnection();
            // Both the connect step and reads are bounded.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            httpRequest.getEntity().writeTo(conn.getOutputStream());
            httpRequest.getEntity().writeTo(System.out);
            apiResp = IOUtils.toString(conn.getInputStream());
        } finally {
            if(conn != null)
                conn.disconnect();
        }

        return apiResp;
    }

    /**
     * Returns false, meaning no caching, only when the limit is positive and either Wi-Fi is
     * connected or the last request took less than the limit. With limit 500, no Wi-Fi and a 300
     * ms request it returns false. With a 700 ms request, or a limit of 0, it returns true.
     */
    public boolean isCacheRequired(int vastMaxNetworkLatencyMilliSec) {
        boolean isCache = true;

        NetworkInfo wifiNetworkInfoState =
                ((ConnectivityManager) activity
                                .getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if(vastMaxNetworkLatencyMilliSec > 0
                && ((wifiNetworkInfoState != null && wifiNetworkInfoState.isConnected())
                || getAdMetadata().getRequestUsedTime() < vastMaxNetworkLatencyMilliSec))
            isCache = false;

        return isCache;
    }
}
