// Stand-in for AdRequest of the ad service (com.google.android.gms.ads), which is not rebuilt.
package com.google.android.gms.ads;

/**
 * The Builder here offers only build(), unlike the library's.
 */
public final class AdRequest {
  public static final class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }
}
