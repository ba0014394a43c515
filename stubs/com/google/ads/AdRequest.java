// Stands in for com.google.ads.AdRequest of the legacy AdMob SDK (ads are not rebuilt): a request
// carries nothing here, the stand-in AdView shows no served ads.
package com.google.ads;

public class AdRequest {
}
