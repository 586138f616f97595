// Stand-in for the Vungle SDK 6.x "warren" (ad service, not rebuilt): told how loading an ad for a placement went.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, VungleException exception);
}
