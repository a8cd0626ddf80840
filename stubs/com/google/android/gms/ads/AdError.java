/* Stand-in for the Google Mobile Ads SDK, which is not served here: it fills every request. */
package com.google.android.gms.ads;

/**
 * Empty in this stub, unlike the SDK's AdError, which carries a code, message and domain.
 */
public class AdError {
}
