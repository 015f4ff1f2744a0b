// Stand-in for the maker's ad consent helper (stubs/, see README): no ad network here, so
// there is no consent to ask for.
package com.ape.apps.library;

import android.app.Activity;

public class ConsentHelper {
    public ConsentHelper(Activity activity) {
    }
}
