/*
 * Stand-in for com.amazon.device.ads.AdProperties (Amazon Mobile Ads SDK). The stand-in never
 * loads an ad, so no properties are ever made.
 */
package com.amazon.device.ads;

public class AdProperties {
}
