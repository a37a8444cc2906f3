/* Stand-in for the Facebook SDK: a sign-in service is not rebuilt. The Facebook app's part (its login screen) is played by whoever answers LoginManager's request; the Graph answers from what that login granted. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** Hands the link to the Facebook app when it is installed, else to Facebook's share page in the browser. */
    public void show(ShareLinkContent content) {
        String url = content.getContentUrl() == null ? "" : content.getContentUrl().toString();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.setPackage("com.facebook.katana");
        if (intent.resolveActivity(activity.getPackageManager()) == null)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(url)));
        activity.startActivity(intent);
    }
}
