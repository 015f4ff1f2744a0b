// Stand-in for the maker's store helper (stubs/, see README): tells the store the app was
// installed from, its market id and the address of its store page.
package com.ape.apps.library;

import android.content.Context;

public class ApeAppsPromotion {
    private Context context;
    private String apeMarketId;

    public ApeAppsPromotion(Context context, String apeMarketId) {
        this.context = context;
        this.apeMarketId = apeMarketId;
    }

    public String getPlatform() {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if ("com.android.vending".equals(installer)) {
            return "2";
        }
        if ("com.amazon.venezia".equals(installer)) {
            return "3";
        }
        return "1";
    }

    public String getApeMarketId() {
        return apeMarketId;
    }

    public String getShareURL() {
        if (getPlatform().contentEquals("3")) {
            return "https://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
        }
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }
}
