// Stand-in for the banner AdView of the ad service (com.google.android.gms.ads), which is not rebuilt:
// a plain grey empty frame of the banner's height that keeps the ad unit id it was given.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/**
 * Unlike the library, loadAd fetches nothing and only greys the frame, and destroy does nothing.
 */
public class AdView extends FrameLayout {
  private String adUnitId;

  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  public void setAdSize(AdSize adSize) {
    setMinimumHeight((int)(adSize.height * getResources().getDisplayMetrics().density));
  }

  public void loadAd(AdRequest adRequest) {
    setBackgroundColor(Color.LTGRAY);
  }

  public void destroy() {
  }
}
