/*
 * Builds Play Store intents for this app, its ".pro" package and a publisher search. Each is tried
 * first as a market URI, then as a web link. shareApp sends the web link as text through the
 * chooser.
 */
package com.rennevia.widgets.weather.forecast.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rennevia.widgets.weather.forecast.R;

/**
 * Share, rate and store links of the app.
 */
public class ShareHelper {

    private static final String MARKET_DETAILS = "market://details?id=";
    private static final String WEB_DETAILS = "https://play.google.com/store/apps/details?id=";

    /**
     * Opens the store page of a package in the store app, or in the browser when there is none.
     */
    private static void openStore(Context context, String marketUri, String webUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        // Starting an activity from a non-Activity context, such as a service, requires NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
            if (!(context instanceof Activity)) web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
        }
    }

    /**
     * Shares the app name and its store link through the chooser.
     */
    public static void shareApp(Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // share_app_text is given the app name and the web link as format arguments; for package p
        // the link ends in id=p.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text,
                activity.getString(R.string.app_name), WEB_DETAILS + activity.getPackageName()));
        // The chooser is shown every time, even when the user has set a default share target.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_app_chooser)));
    }

    public static void rateApp(Context context) {
        openStore(context, MARKET_DETAILS + context.getPackageName(), WEB_DETAILS + context.getPackageName());
    }

    /**
     * The store page of the pro version (this package name with ".pro").
     */
    public static void openProVersion(Context context) {
        // E.g. package a.b gives a.b.pro for both the market and web links.
        String pro = context.getPackageName() + ".pro";
        openStore(context, MARKET_DETAILS + pro, WEB_DETAILS + pro);
    }

    /**
     * The publisher's other apps in the store.
     */
    public static void openDeveloperPage(Context context) {
        // The publisher name is URI-encoded, so spaces and symbols survive in the pub: query.
        String publisher = Uri.encode(context.getString(R.string.more_apps_publisher));
        openStore(context, "market://search?q=pub:" + publisher,
                "https://play.google.com/store/search?q=pub:" + publisher);
    }
}
