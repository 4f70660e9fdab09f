// Stand-in for InterstitialAd of the ad service (com.google.android.gms.ads), which is not rebuilt:
// it counts as loaded once loadAd was called, and show() uses it up.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Unlike the library, loadAd loads nothing and show displays nothing.
 */
public final class InterstitialAd {
  private String adUnitId;
  private boolean loaded;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void loadAd(AdRequest adRequest) {
    loaded = true;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void show() {
    loaded = false;
  }
}
