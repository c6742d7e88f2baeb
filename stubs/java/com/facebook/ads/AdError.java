/*
 * Stand-in for the Facebook Audience Network SDK, which no registry serves: the error every
 * stand-in interstitial reports (no fill).
 */
package com.facebook.ads;

public class AdError {
}
