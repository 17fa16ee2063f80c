// Stand-in for com.google.android.gms.common.api.Api (Google Play services base): names, by its
// identity, an API a GoogleApiClient is built with (LocationServices.API).
package com.google.android.gms.common.api;

/**
 * Unlike the real generic Api<O>, this has no options type or name.
 */
public final class Api {
}
