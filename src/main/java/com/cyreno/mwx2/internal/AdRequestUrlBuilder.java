/*
 * Builds an ad-server request URL whose query string carries device, network and app data read
 * from the RequestData singleton, plus an optional ad unit, keywords and extra parameters.
 * Parameters are appended in a fixed order: version fields, ad unit, device and connection fields,
 * carrier fields when present, screen and app fields, then at most one identifier, keywords and
 * extra parameters. Each value passes through Uri.encode. The identifier is RequestData's MWX ID
 * for the host or, failing that, the app set ID stored in MWXSettings.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.net.Uri;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.AdvertisingInfoUtil;

import java.util.Locale;
import java.util.Map;

public final class AdRequestUrlBuilder {
    private static final String MW_MWX_ID_ZEROS = "00000000-0000-0000-0000-000000000000";
    private static final String MW_MWX_ID_ONES  = "11111111-1111-1111-1111-111111111111";

    private String hostname;
    private String adUnitId;
    private String keywords;
    private Map<String, String> extraParams;
    private Context context;

    public AdRequestUrlBuilder(final Context context, final String hostname, final String adUnitId, final String keywords) {
        // Keeps the application context rather than the caller's, so a retained builder does not
        // hold a shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
        this.hostname = hostname;
        this.adUnitId = adUnitId;
        this.keywords = keywords;
    }

    /**
     * Stores the map reference itself; it is read when getAdRequestUrl runs, so entries must be in
     * place before that call.
     */
    protected void setExtraParams(final Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * Calls on one builder run one at a time, and each call rebuilds the URL from the current
     * RequestData values.
     */
    public synchronized String getAdRequestUrl() {
        final RequestData requestData = RequestData.getInstance(context);

        final String pageId = requestData.getAppVersion();

        final String operator = requestData.getNetworkOperator();

        final String adUnitId = this.adUnitId;
        final String userIdentifier = requestData.getUserIdentifier();
        final String dnt = requestData.isDoNotTrack() ? "1" : "0";
        final String dn = String.format(Locale.US, "%s,%s,%s", requestData.getDeviceManufacturer(), requestData.getDeviceModel(), requestData.getDeviceProduct());
        // WIFI maps to "2"; every other network type, including null, maps to "3".
        final String ct = requestData.getNetworkType() == NetworkType.WIFI ? "2" : "3";
        final String cn = requestData.getNetworkOperatorName();
        final String isn = requestData.getIsoCountryCode();
        // The operator code is the MCC (first three digits) followed by the MNC
        final String mnc = operator == null ? "" : operator.substring(Math.min(3, operator.length()));
        // For "310260" this gives mcc "310" and mnc "260"; for "31" mcc is "31" and mnc is empty,
        // so the mnc parameter is skipped below.
        final String mcc = operator == null ? "" : operator.substring(0, Math.min(3, operator.length()));
        final String w = String.valueOf(requestData.getScreenWidth());
        final String h = String.valueOf(requestData.getScreenHeight());
        final String sc = String.valueOf(requestData.getDensity());
        final String o = requestData.getOrientation();
        final String bundle = requestData.getPackageName();

        final String z = requestData.getTimeZone();

        final String googleAdvertisingID = AdvertisingInfoUtil.getGoogleAdvertisingID();

        final StringBuilder url = new StringBuilder();

        // A null or empty hostname falls back to the default endpoint; the same choice is repeated
        // for the MWX ID lookup so both use one host.
        url.append(String.format(Locale.US, "%s?v=%s&nv=%s&av=%s&mr=1",
                (hostname == null || "".equals(hostname)) ? "https://api.ads-host.example/ads/adserver/m/ad" : hostname,
                MWXSettings.API_VERSION, MWXSettings.SDK_VERSION, pageId));

        if (adUnitId != null) {
            url.append(String.format(Locale.US, "&id=%s", Uri.encode(adUnitId)));
        }

        url.append(String.format(Locale.US, "&udid=%s", Uri.encode(userIdentifier)));
        url.append(String.format(Locale.US, "&dnt=%s", Uri.encode(dnt)));
        url.append(String.format(Locale.US, "&dn=%s", Uri.encode(dn)));
        url.append(String.format(Locale.US, "&ct=%s", Uri.encode(ct)));

        if (cn != null && cn.length() > 0) {
            url.append(String.format(Locale.US, "&cn=%s", Uri.encode(cn)));
        }

        if (isn != null && isn.length() > 0) {
            url.append(String.format(Locale.US, "&iso=%s", Uri.encode(isn)));
        }

        if (mnc.length() > 0) {
            url.append(String.format(Locale.US, "&mnc=%s", Uri.encode(mnc)));
        }

        if (mcc.length() > 0) {
            url.append(String.format(Locale.US, "&mcc=%s", Uri.encode(mcc)));
        }

        url.append(String.format(Locale.US, "&w=%s", Uri.encode(w)));
        url.append(String.format(Locale.US, "&h=%s", Uri.encode(h)));
        url.append(String.format(Locale.US, "&sc=%s", Uri.encode(sc)));
        url.append(String.format(Locale.US, "&o=%s", Uri.encode(o)));
        url.append(String.format(Locale.US, "&bundle=%s", Uri.encode(bundle)));
        url.append(String.format(Locale.US, "&z=%s", Uri.encode(z)));

        String mwxid = RequestData.getMWXID((hostname == null || "".equals(hostname)) ? "https://api.ads-host.example/ads/adserver/m/ad" : hostname);

        // Without a usable MWX ID or advertising ID, fall back to the app set ID
        if (mwxid != null && mwxid.length() > 0 && !mwxid.equals(MW_MWX_ID_ZEROS) && !mwxid.equals(MW_MWX_ID_ONES)) {
            // An MWX ID equal to either constant counts as unusable; asid is sent only when the
            // advertising ID is null or equals MW_MWX_ID_ZEROS and startSession has stored a
            // non-empty app set ID, otherwise neither is added.
            url.append(String.format(Locale.US, "&mwxid=%s", Uri.encode(mwxid)));
        } else if ((googleAdvertisingID == null || googleAdvertisingID.equals(MW_MWX_ID_ZEROS)) && MWXSettings.appSetID != null && MWXSettings.appSetID.length() > 0) {
            url.append(String.format(Locale.US, "&asid=%s", Uri.encode(MWXSettings.appSetID)));
        }

        if (keywords != null) {
            // An empty keywords string still adds "&q=" with no value; only null leaves it out.
            url.append(String.format(Locale.US, "&q=%s", Uri.encode((keywords != null) ? keywords : "")));
        }

        if (extraParams != null && !extraParams.isEmpty()) {
            // Entries follow the map's iteration order, a null value becomes an empty string, and
            // a key matching an earlier parameter adds a second copy rather than replacing it.
            for (String key : extraParams.keySet()) {
                String value = extraParams.get(key);
                url.append(String.format(Locale.US, "&%s=%s", Uri.encode(key), Uri.encode((value != null) ? value : "")));
            }
        }

        return url.toString();
    }
}
