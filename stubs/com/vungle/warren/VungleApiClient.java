// Stand-in for the Vungle SDK 6.x "warren" (ad service, not rebuilt): names of the wrapper frameworks an app
// reports it uses.
package com.vungle.warren;

public class VungleApiClient {
    public enum WrapperFramework {
        vunglehbs
    }
}
