/*
 * Stand-in for com.amazon.device.ads.AdTargetingOptions (Amazon Mobile Ads SDK). The app sets no
 * options.
 */
package com.amazon.device.ads;

public class AdTargetingOptions {
}
