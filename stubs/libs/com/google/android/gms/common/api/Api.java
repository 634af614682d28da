// Stand-in for Google Play services' Api (not served for this app's host): the type of the API
// tokens given to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
    public Api() {
    }
}
