// Stand-in for the maker's banner ad helper (stubs/, see README): no ad network here, so it
// puts a plain labelled placeholder in the ad container, in the given colour.
package com.ape.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BannerAdHelper {
    private Activity activity;

    public BannerAdHelper(Activity activity, String platform, String apeMarketId, String admobApp, String admobId, boolean isTest, ConsentHelper consentHelper) {
        this.activity = activity;
    }

    public void showBannerAndBlend(RelativeLayout container, String color) {
        TextView banner = new TextView(activity);
        banner.setText("Ad banner");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.parseColor(color));
        banner.setTextColor(Color.parseColor(ThemeSetter.getForeground(color)));
        int height = Math.round(50 * activity.getResources().getDisplayMetrics().density);
        container.removeAllViews();
        container.addView(banner, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        container.setVisibility(View.VISIBLE);
    }
}
