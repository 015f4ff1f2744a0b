// Stand-in for the maker's icon set (stubs/, see README): maps the icon names that pages
// send to platform bitmap drawables, with a default for unknown names.
package com.ape.apps.library;

public class IconSetter {
    public static int GetIconResource(String name) {
        switch (name) {
            case "chat":
                return android.R.drawable.sym_action_chat;
            case "search":
                return android.R.drawable.ic_menu_search;
            case "add":
            case "new":
                return android.R.drawable.ic_menu_add;
            case "edit":
            case "reply":
                return android.R.drawable.ic_menu_edit;
            case "share":
                return android.R.drawable.ic_menu_share;
            case "send":
                return android.R.drawable.ic_menu_send;
            case "delete":
                return android.R.drawable.ic_menu_delete;
            case "user":
            case "profile":
                return android.R.drawable.ic_menu_myplaces;
            default:
                return android.R.drawable.ic_menu_info_details;
        }
    }
}
