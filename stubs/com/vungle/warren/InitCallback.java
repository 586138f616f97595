// Stand-in for the Vungle SDK 6.x "warren" (ad service, not rebuilt): told how Vungle.init went.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface InitCallback {
    void onSuccess();

    void onError(VungleException exception);

    void onAutoCacheAdAvailable(String placementId);
}
