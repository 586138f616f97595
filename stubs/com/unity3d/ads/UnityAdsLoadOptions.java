// Stand-in for Unity Ads (ad service, not rebuilt): options of a load: the bid's ad markup and
// the object ID that ties the load to its show.
package com.unity3d.ads;

public class UnityAdsLoadOptions {
    String adMarkup;
    String objectId;

    public void setAdMarkup(String adMarkup) {
        this.adMarkup = adMarkup;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
