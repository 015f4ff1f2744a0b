// Stand-in for the maker's sign-in service (stubs/, see README): no account server here.
// Signed out at first; the drawer's account row signs in under a typed user name with
// session ids made at random, and signs out again.
package com.ape.apps.library;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class ApeAppsAccountHelper {
    private String username = null;
    private String sidA = null;
    private String sidB = null;
    private String sidC = null;
    private boolean isPremium = false;

    void signIn(String username) {
        this.username = username;
        sidA = UUID.randomUUID().toString();
        sidB = UUID.randomUUID().toString();
        sidC = UUID.randomUUID().toString();
    }

    void signOut() {
        username = null;
        sidA = null;
        sidB = null;
        sidC = null;
    }

    public boolean getIsAccountLoggedIn() {
        return username != null;
    }

    public boolean getIsAccountPremium() {
        return isPremium;
    }

    public String getSidA() {
        return sidA;
    }

    public String getSidB() {
        return sidB;
    }

    public String getSidC() {
        return sidC;
    }

    public String getAccountUsername() {
        return username;
    }

    public String getLoginCredentialsDataJson() {
        try {
            return new JSONObject().put("username", username).put("sida", sidA).put("sidb", sidB).put("sidc", sidC).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public void alertPaypalPremiumUpgrade(boolean upgraded) {
        isPremium = upgraded;
    }

    public void alertAmazonPremiumUpgrade(boolean upgraded) {
        isPremium = upgraded;
    }

    public void alertGplayPremiumUpgrade(boolean upgraded) {
        isPremium = upgraded;
    }
}
