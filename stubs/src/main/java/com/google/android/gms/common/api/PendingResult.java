// Stand-in for Google Play services (com.google.android.gms.common.api.PendingResult): the result of a client call.
package com.google.android.gms.common.api;

/**
 * The app ignores these results, so the stand-in's carry nothing.
 */
public interface PendingResult<R> {
}
