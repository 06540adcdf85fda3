package org.caldeto.util;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;

/**
 * Starts a mail with the given subject, and the recipient and HTML body where they are given.
 */
public class EmailComposer {

    public static void compose(Activity activity, String subject, String to, String htmlBody) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/html")
                .putExtra(Intent.EXTRA_SUBJECT, subject);
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        }
        if (htmlBody != null) {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody));
        }
        activity.startActivity(Intent.createChooser(intent, subject));
    }
}
