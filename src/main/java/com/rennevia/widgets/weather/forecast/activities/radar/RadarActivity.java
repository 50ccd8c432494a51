/*
 * Shows a weather radar web page in a WebView centered on a location from the launching intent,
 * with an overlay layer picked from a drop-down menu. onCreate reads the saved radar type and the
 * intent's coordinates, lets RadarPresenter push the address to the title, then builds the page
 * URL. Later location and layer changes are sent as JavaScript calls into the loaded page rather
 * than reloading it. A lazily created Handler runs a timeout that reveals the WebView if a load
 * stalls, and onDestroy clears it together with the shared banner ad.
 */
package com.rennevia.widgets.weather.forecast.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rennevia.widgets.weather.forecast.FeatureFlags;
import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.activities.radar.views.RadarDropMenuView;
import com.rennevia.widgets.weather.forecast.base.BaseActivity;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.AppSettings;
import com.rennevia.widgets.weather.forecast.models.radar.RadarType;
import com.rennevia.widgets.weather.forecast.utils.AdManager;
import com.rennevia.widgets.weather.forecast.utils.radar.RadarHelper;
import com.rennevia.widgets.weather.forecast.weather.WeatherAdHolder;
import com.google.android.gms.ads.AdListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {
    /**
     * 90 * 1000 milliseconds, that is 90 seconds, passed to postDelayed by startLoadTimeout.
     */
    private final int LOAD_TIMEOUT_MS = 90 * 1000;
    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    private RadarPresenter presenter;
    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;
    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;
    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;
    /**
     * True while the overlay-type menu is shown; toggleDropMenu flips it, and onRadarTypeSelected
     * clears it when a choice closes the menu.
     */
    private boolean dropMenuOpen = false;
    private RadarDropMenuView overlayMenu;
    private Context context;
    /**
     * Cleared by onPageStarted and set by onPageFinished, so the progress overlay is hidden once
     * per load.
     */
    private boolean pageLoaded = false;
    /**
     * Stay 0.0 when the intent carries no ADDRESS_NAME extra; updateLocation overwrites them.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private String addressName;
    /**
     * Replaced in onCreate by the stored preference and on each menu choice; loadRadarPage and
     * updateLocation both read it.
     */
    private String radarType = RadarHelper.DEFAULT_RADAR_TYPE;
    /**
     * Created on first use by startLoadTimeout or onPageFinished and shared by the timeout and the
     * reveal task.
     */
    private Handler handler;
    /**
     * startLoadTimeout posts this on every page start, and onPageFinished removes it, so it runs
     * only when a load outlasts LOAD_TIMEOUT_MS. It hides the progress overlay and shows what the
     * WebView has loaded so far.
     */
    Runnable loadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                // Stops the stalled load before the WebView is shown with whatever it has
                // rendered.
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
                webViewRadar.setVisibility(View.VISIBLE);

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        context = this;
        // Read before the page is built, because loadRadarPage takes its overlay and metric
        // parameters from radarType.
        this.radarType = PreferenceHelper.getRadarType(context);
        readIntentExtras();
        // readIntentExtras must run first because the presenter copies these values. attachView
        // must come before start, since start delivers the address through the attached view.
        presenter = new RadarPresenter(context, addressName, latitude, longitude);
        presenter.attachView(this);
        presenter.start();
        loadAds();
        // Needs latitude, longitude and radarType already set above.
        loadRadarPage();
        tvTypeRadar.setText(RadarHelper.getRadarTitle(context, this.radarType));


    }

    /**
     * Coordinates are read only when ADDRESS_NAME is present. Otherwise addressName stays null, so
     * the presenter pushes no address, and the map is centered on 0.0, 0.0.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("ADDRESS_NAME")) {
                this.addressName = getIntent().getStringExtra("ADDRESS_NAME");
                latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0.0);
                longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0.0);
            }
        }
    }

    private void toggleDropMenu() {
        //check internet
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }

        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        if (frDropMenuRadar != null) {
            // A new menu view is built on each open with this activity passed in; hideDropMenu
            // removes all views from the frame again.
            overlayMenu = new RadarDropMenuView(getActivityContext(), this);
            this.frDropMenuRadar.addView(overlayMenu);

        }
    }

    private void hideDropMenu() {
        // Also called from onRadarTypeSelected, which resets dropMenuOpen itself so the next tap
        // opens the menu again.
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);

    }

    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    @OnClick(R.id.btn_radar_gift)
    void onShowGift() {
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        // Re-centers the existing page on the stored coordinates and reapplies the layer through
        // JavaScript instead of reloading the URL.
        this.updateLocation(latitude, longitude);
    }

    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // Reset here because this path closes the menu without going through toggleDropMenu.
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();
        // Stored before the layer call so a later reload through updateLocation reapplies this
        // layer.
        this.radarType = radarType.type;
        loadOverlayLayer(radarType.type);
    }

    /**
     * Runs JS commands in the radar page to switch the overlay layer and its metric.
     */
    void loadOverlayLayer(String layer) {
        StringBuilder builder = new StringBuilder();
        // For an overlay name X this sends javascript:W.store.set('overlay', 'X').
        builder.append("W.store.set('overlay', '" + RadarHelper.getOverlayName(layer) + "')");

        webViewRadar.loadUrl("javascript:" + builder.toString());
        DebugLog.loge("changeLayer\n" + builder.toString());

        // Runs after the overlay switch, since the metric call addresses W.overlays.<name> for the
        // same layer.
        updateOverlayMetric(layer);


    }

    void updateOverlayMetric(String overlay) {
        String metric = RadarHelper.getMetric(getActivityContext(), overlay);
        // With an empty metric no call is sent and the layer keeps its current metric.
        if (metric.isEmpty())
            return;

        StringBuilder builder = new StringBuilder();
        builder.append("W.overlays." + RadarHelper.getOverlayName(overlay) + ".setMetric('" + metric + "')");

        webViewRadar.loadUrl("javascript:" + builder.toString());
        DebugLog.loge("changeMetric:\n" + builder.toString());
    }

    @Override
    public void onSettingsLoaded(AppSettings settings) {

    }

    @Override
    public void onAddressChanged(String address) {
        this.tvAddressRadar.setText(address);
        // Also refreshes the layer title from the stored preference; during onCreate this equals
        // radarType.
        tvTypeRadar.setText(RadarHelper.getRadarTitle(context, PreferenceHelper.getRadarType(context)));
    }


    /**
     * Stores the coordinates so the next reload uses them, then moves the map and reapplies the
     * current layer. For example, 12.5 and 3.0 send javascript:W.maps.setView([12.5,3.0]).
     */
    public void updateLocation(double latitude, double longitude) {
        try {

            this.latitude = latitude;
            this.longitude = longitude;
            webViewRadar.loadUrl("javascript:" + "W.maps.setView([" + latitude + "," + longitude + "])");
            loadOverlayLayer(this.radarType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadRadarPage() {
        // Coordinates are appended as Java prints doubles, for example ?lat=0.0&lng=0.0 when the
        // intent had none. The overlay name and whatever metric parameter RadarHelper returns
        // follow.
        String link = "http://radar.example/en/radar-mobile?lat=" + latitude + "&lng=" + longitude;
        link += "&overlay=" + RadarHelper.getOverlayName(this.radarType);
        link += RadarHelper.getMetricParam(getActivityContext(), radarType);

        // JavaScript is needed both by the page and by the javascript: calls from updateLocation
        // and loadOverlayLayer.
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(link);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            // Wrapped so a failure resuming the WebView only prints a stack trace.
            webViewRadar.onResume();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // For example, progress 42 shows "42%"; the %% in the format is a literal
                    // percent sign.
                    tvProgress.setText(String.format("%d%%", progress));
                } catch (Exception ignored) {
                }
            }
        });

        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start hides the WebView behind the progress overlay and restarts the
                // timeout, and its finish reveals the WebView again.
                pageLoaded = false;
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                // Restarts the timeout rather than stacking another one, since startLoadTimeout
                // first removes any pending one.
                startLoadTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    if (handler == null)
                        handler = new Handler();
                    // A finished load cancels the pending timeout so it won't stop the page later.
                    handler.removeCallbacks(loadTimeoutTask);
                } catch (Exception ignored) {
                }
                // onPageStarted clears pageLoaded, so each finished load reveals the WebView once.
                if (!pageLoaded) {
                    pageLoaded = true;
                    // The reveal is posted to the handler instead of running inline.
                    handler.postDelayed(() -> {
                        if (rlProgress != null) {
                            rlProgress.setVisibility(View.GONE);
                            webViewRadar.setVisibility(View.VISIBLE);
                        }


                    }, 000);

                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // the default implementation cancels the load on an invalid certificate
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors are only logged with an empty message; the default handling is kept.
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }
        });


    }

    /**
     * Removing first keeps one pending timeout, so repeated page starts count 90 seconds from the
     * latest start.
     */
    private void startLoadTimeout() {
        if (handler == null)
            handler = new Handler();
        handler.removeCallbacks(loadTimeoutTask);
        handler.postDelayed(loadTimeoutTask, LOAD_TIMEOUT_MS);
    }

    public void loadAds() {
        // The gift button is hidden in every case, before the production and network checks.
        btnRadarGift.setVisibility(View.GONE);
        if (!FeatureFlags.isProduction) {
            return;
        }
        if (UtilsLib.isNetworkConnect(context)) {
            // The banner is kept in the shared WeatherAdHolder field, which the listener reads
            // back to show it on load or hide it on failure.
            WeatherAdHolder.bannerAdView = AdManager.createBannerAd(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (WeatherAdHolder.bannerAdView != null) {
                        WeatherAdHolder.bannerAdView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (WeatherAdHolder.bannerAdView != null) {
                        WeatherAdHolder.bannerAdView.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Placed in the ad container right away; the listener above then sets its visibility.
            AdManager.showAdInView(llAdsRadar, WeatherAdHolder.bannerAdView);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup errors are swallowed so super.onDestroy is still reached.
        try {
            // A pending load timeout would otherwise keep this activity until it runs.
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
            webViewRadar.stopLoading();
            presenter.detachView();
            // The banner is built with this activity's context; the holder must not keep it.
            WeatherAdHolder.bannerAdView = null;
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
