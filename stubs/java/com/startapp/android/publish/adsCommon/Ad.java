/*
 * Stand-in for the StartApp SDK, which no registry serves: the ad type the load listener takes.
 */
package com.startapp.android.publish.adsCommon;

public class Ad {
}
