// Stand-in for Unity Ads (ad service, not rebuilt): options of a show: the object ID given at
// load.
package com.unity3d.ads;

public class UnityAdsShowOptions {
    String objectId;

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
