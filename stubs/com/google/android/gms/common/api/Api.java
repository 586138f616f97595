// Stand-in for Api of Google Play services' play-services-base (not rebuilt): names a service API
// a GoogleApiClient is built with (here only Games.API).
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
