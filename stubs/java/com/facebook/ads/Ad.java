/*
 * Stand-in for the Facebook Audience Network SDK, which no registry serves: the ad type the
 * interstitial listener methods take.
 */
package com.facebook.ads;

public interface Ad {
}
