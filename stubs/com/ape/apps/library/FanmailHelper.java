// Stand-in for the maker's fan mail helper (stubs/, see README): opens the mail composer
// with the app's name as the subject.
package com.ape.apps.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class FanmailHelper {
    public static void PresentFanmail(Activity activity, String appName) {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mail.putExtra(Intent.EXTRA_SUBJECT, appName);
        activity.startActivity(mail);
    }
}
