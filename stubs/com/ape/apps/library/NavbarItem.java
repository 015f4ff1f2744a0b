// Stand-in for the maker's drawer item (stubs/, see README): a drawer entry's text and tag.
package com.ape.apps.library;

public class NavbarItem {
    private String text;
    private String tag;

    public NavbarItem(String text, String icon, String color, String tag) {
        this.text = text;
        this.tag = tag;
    }

    public String getText() {
        return text;
    }

    public String getTag() {
        return tag;
    }
}
