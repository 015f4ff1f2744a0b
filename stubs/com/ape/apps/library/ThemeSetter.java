// Stand-in for the maker's theme helper (stubs/, see README): picks a readable foreground
// for a colour and colours the theme, the action bar and the system bars with it.
package com.ape.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.R;
import androidx.appcompat.widget.Toolbar;

public class ThemeSetter {
    public static String getForeground(String color) {
        return getForegroundDark(color) ? "#000000" : "#ffffff";
    }

    public static boolean getForegroundDark(String color) {
        int c = Color.parseColor(color);
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.5;
    }

    public static void setThemeNoTitlebar(Activity activity, String color) {
        activity.setTheme(getForegroundDark(color) ? R.style.Theme_AppCompat_Light_NoActionBar : R.style.Theme_AppCompat_NoActionBar);
    }

    public static void setActionBar(final Activity activity, final String color) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toolbar toolbar = findToolbar(activity.getWindow().getDecorView());
                if (toolbar != null) {
                    int foreground = Color.parseColor(getForeground(color));
                    toolbar.setBackground(new ColorDrawable(Color.parseColor(color)));
                    toolbar.setTitleTextColor(foreground);
                    toolbar.setSubtitleTextColor(foreground);
                }
            }
        });
    }

    public static void setNavAndStatusBar(final Activity activity, final String color) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.getWindow().setStatusBarColor(Color.parseColor(color));
                activity.getWindow().setNavigationBarColor(Color.parseColor(color));
            }
        });
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar toolbar = findToolbar(group.getChildAt(i));
                if (toolbar != null) {
                    return toolbar;
                }
            }
        }
        return null;
    }
}
