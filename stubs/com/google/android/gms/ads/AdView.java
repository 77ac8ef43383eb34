// Stand-in for the Google Mobile Ads banner view: an ad service is not rebuilt here. No ad ever
// loads, so the listener is never told of one and the banner stays hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setAdListener(AdListener adListener) {
  }

  public void loadAd(AdRequest adRequest) {
  }
}
