/*
 * Builds banners in three sizes and full-screen interstitials. They share one empty AdRequest, and
 * the unit ids come from resources. Each factory sets the listener before loadAd, so no load
 * result is missed. showAdInView places an existing view into a container.
 */
package com.rennevia.widgets.weather.forecast.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rennevia.widgets.weather.forecast.R;

/**
 * Creates the app's ads and places them. Every ad starts loading when created and reports to the
 * given listener (with the Play services ads stand-in nothing fills: the views stay empty and the
 * listener hears onAdFailedToLoad).
 */
public class AdManager {

    /**
     * A single request object shared by every load, built with no extras.
     */
    public static final AdRequest adRequest = new AdRequest.Builder().build();

    public static AdView createBannerAd(Context context, AdListener listener) {
        // The three banners differ only in size: BANNER is 320x50 dp, SMART_BANNER spans the
        // screen width and MEDIUM_RECTANGLE is 300x250 dp.
        return createAdView(context, AdSize.BANNER, listener);
    }

    public static AdView createFooterAd(Context context, AdListener listener) {
        return createAdView(context, AdSize.SMART_BANNER, listener);
    }

    public static AdView createExitDialogAd(Context context, AdListener listener) {
        return createAdView(context, AdSize.MEDIUM_RECTANGLE, listener);
    }

    public static InterstitialAd createInterstitial(Context context, AdListener listener) {
        InterstitialAd ad = new InterstitialAd(context);
        ad.setAdUnitId(context.getString(R.string.interstitial_full_screen));
        // A null listener leaves the ad without one until the caller sets it, as
        // createGiftInterstitial does.
        if (listener != null) ad.setAdListener(listener);
        ad.loadAd(adRequest);
        return ad;
    }

    /** Loads at once; the caller sets its listener straight after, before the result arrives. */
    public static InterstitialAd createGiftInterstitial(Context context) {
        return createInterstitial(context, null);
    }

    /**
     * Shows the ad as the only child of the container, taking it out of any container it was in
     * before. A null container or ad (not created yet) leaves the container as it is.
     */
    public static void showAdInView(ViewGroup container, View ad) {
        if (container == null || ad == null) return;
        // A view already in this container is left where it is, so calling this again changes
        // nothing.
        if (ad.getParent() == container) return;
        // A View can have only one parent and addView throws otherwise, so it is first taken out
        // of its old container.
        if (ad.getParent() instanceof ViewGroup) ((ViewGroup) ad.getParent()).removeView(ad);
        // Anything else in the container, such as a placeholder or an earlier ad, is cleared
        // first.
        container.removeAllViews();
        container.addView(ad);
    }

    private static AdView createAdView(Context context, AdSize size, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(size);
        adView.setAdUnitId(context.getString(R.string.banner_ad_unit));
        adView.setAdListener(listener);
        adView.loadAd(adRequest);
        return adView;
    }
}
