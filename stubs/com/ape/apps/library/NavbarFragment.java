// Stand-in for the maker's navigation drawer (stubs/, see README): the feature image, the
// primary commands, the app's own items, an account row and the app's description, in a
// list built in code. Choosing an item hands it to the listener.
package com.ape.apps.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NavbarFragment extends Fragment {
    public interface onItemSelectedListener {
        void onItemSelected(NavbarItem item);
    }

    public interface onApeAppsLoginStatusChange {
        void onApeAppsLoginStatusChanged(boolean isLoggedIn);
    }

    private onItemSelectedListener itemSelectedListener;
    private onApeAppsLoginStatusChange loginStatusListener;
    private ApeAppsAccountHelper accountHelper = new ApeAppsAccountHelper();
    private List<NavbarItem> primaryCommands = new ArrayList<>();
    private LinearLayout list;
    private ImageView featureImage;
    private int textColor = Color.BLACK;
    private boolean premiumVisible = false;
    private boolean sponsorVisible = true;
    private boolean accountVisible = false;
    private String appDescription = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getContext());
        list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        featureImage = new ImageView(getContext());
        featureImage.setAdjustViewBounds(true);
        featureImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        refresh();
        return scroll;
    }

    public void initNavbar(boolean showHome, String appId, ApeAppsPromotion aap, boolean showMoreApps, boolean dark) {
        textColor = dark ? Color.WHITE : Color.BLACK;
        refresh();
    }

    public void setNavItemSelected(onItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setOnApeAppsLoginStatusListener(onApeAppsLoginStatusChange listener) {
        loginStatusListener = listener;
    }

    public ApeAppsAccountHelper getApeAppsAccountHelper() {
        return accountHelper;
    }

    public void setNavbarFeatureImage(int resource) {
        featureImage.setImageResource(resource);
    }

    public void setNavbarFeatureImage(final String url) {
        new Thread(new Runnable() {
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap image = BitmapFactory.decodeStream(in);
                    featureImage.post(new Runnable() {
                        public void run() {
                            featureImage.setImageBitmap(image);
                        }
                    });
                } catch (Exception e) {
                    Log.d("NavbarFragment", "feature image not loaded: " + url);
                }
            }
        }).start();
    }

    public void addPrimaryCommand(NavbarItem item) {
        primaryCommands.add(item);
        refresh();
    }

    public void clearPrimaryCommands() {
        primaryCommands.clear();
        refresh();
    }

    public void setPremiumVisibility(boolean visible) {
        premiumVisible = visible;
        refresh();
    }

    public void setSponsorVisibility(boolean visible) {
        sponsorVisible = visible;
        refresh();
    }

    public void setApeAccountVisibility(boolean visible) {
        accountVisible = visible;
        refresh();
    }

    public void setAppDescription(String description) {
        appDescription = description;
        refresh();
    }

    private void refresh() {
        if (list == null) {
            return;
        }
        list.removeAllViews();
        list.addView(featureImage);
        for (NavbarItem item : primaryCommands) {
            addItem(item);
        }
        addItem(new NavbarItem("Share", "share", null, "shareapp"));
        addItem(new NavbarItem("Fanmail", "mail", null, "fanmail"));
        if (premiumVisible) {
            addItem(new NavbarItem("Remove Ads", "premium", null, "premium"));
        }
        if (sponsorVisible) {
            addItem(new NavbarItem("Sponsor", "sponsor", null, "sponsor"));
        }
        addItem(new NavbarItem("Donate", "donation", null, "donation"));
        if (accountVisible) {
            String account = accountHelper.getIsAccountLoggedIn() ? "Sign out " + accountHelper.getAccountUsername() : "Sign in";
            addRow(account, 16).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onAccountRow();
                }
            });
        }
        if (appDescription != null) {
            addRow(appDescription, 12);
        }
    }

    private void addItem(final NavbarItem item) {
        addRow(item.getText(), 16).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (itemSelectedListener != null) {
                    itemSelectedListener.onItemSelected(item);
                }
            }
        });
    }

    private TextView addRow(String text, int size) {
        TextView row = new TextView(getContext());
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setText(text);
        row.setTextSize(size);
        row.setTextColor(textColor);
        list.addView(row);
        return row;
    }

    private void onAccountRow() {
        if (accountHelper.getIsAccountLoggedIn()) {
            accountHelper.signOut();
            loginStatusChanged();
            return;
        }
        final EditText username = new EditText(getContext());
        username.setHint("User name");
        new AlertDialog.Builder(getContext())
                .setTitle("Sign in")
                .setView(username)
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (username.getText().toString().trim().length() > 0) {
                            accountHelper.signIn(username.getText().toString().trim());
                            loginStatusChanged();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void loginStatusChanged() {
        refresh();
        if (loginStatusListener != null) {
            loginStatusListener.onApeAppsLoginStatusChanged(accountHelper.getIsAccountLoggedIn());
        }
    }
}
