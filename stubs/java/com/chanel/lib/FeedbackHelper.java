// Stand-in for the maker's feedback helper, written from its callers: opens a mail app on a new message.
package com.chanel.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FeedbackHelper {
    /** A mailto message to email with the subject, the hint as its starting text. */
    public static void sendFeedback(Context context, String email, String subject, String hint) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, hint);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
