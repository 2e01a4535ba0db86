/*
 * Stand-in for com.amazon.device.ads.Ad (Amazon Mobile Ads SDK): the ad view a listener callback
 * is about.
 */
package com.amazon.device.ads;

public interface Ad {
}
