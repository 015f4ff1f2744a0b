// Stand-in for the maker's billing library (stubs/, see README): no store or PayPal here, so
// it always answers unpaid. Only a test's own call to reportPurchase marks it paid.
package com.pelvivia.apeappsbillinglibrary;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

public class PremiumHelper {
    public interface onPremiumUpgradedListener {
        void onPremiumUpgraded(String platform);
    }

    private Activity activity;
    private boolean isPremium = false;
    private onPremiumUpgradedListener premiumUpgradedListener;

    public PremiumHelper(Activity activity, String platform, String paypalId, String gplaySubId, String gplaySku, String amazonId) {
        this.activity = activity;
    }

    public boolean getIsPremium() {
        return isPremium;
    }

    public void removeAds(String price, String apeMarketId, String sidA, String sidB, String sidC) {
        Toast.makeText(activity, "Purchases are not available here.", Toast.LENGTH_LONG).show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //no purchase flow here to finish
    }

    public void setOnPremiumUpgradedListener(onPremiumUpgradedListener listener) {
        premiumUpgradedListener = listener;
    }

    public void reportPurchase(String platform) {
        isPremium = true;
        if (premiumUpgradedListener != null) {
            premiumUpgradedListener.onPremiumUpgraded(platform);
        }
    }
}
