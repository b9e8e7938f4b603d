/*
 * Runs a banner AdView and keeps a floating action button above it. An enable flag lives in the
 * default shared preferences under PREF_VAR and defaults to true, and create loads an ad only when
 * it is set. resume, pause and destroy forward to the banner. They and the ad listener callbacks
 * change the banner's visibility and then post this object, whose run recomputes the FAB's bottom
 * margin. run moves nothing until setFab has been called.
 */
package ua.dp.altermann.abcdo.alt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ua.dp.altermann.abcdo.R;

public class AltAdMob extends AdListener implements Runnable {

    public static final String LOG_TAG = "Ads";    // TAG for logs
    public static final String PREF_VAR = "admob";  // Preference variable

    protected FloatingActionButton fab;
    protected AdView adView;                        // AdView
    protected Context cntx;                         // Context
    protected SharedPreferences sp;                 // Shared preferences

    public AltAdMob(AdView adView) {
        this.adView = adView;
        // Only the application context is kept, and it serves the resource lookup in run and the
        // preferences.
        cntx = adView.getContext().getApplicationContext();
        sp = PreferenceManager.getDefaultSharedPreferences(cntx);
    }

    public boolean isEnabled() {
        // A missing key reads as true, so ads stay on until setEnable(false) has been stored.
        return sp.getBoolean(PREF_VAR, true);
    }

    public void setEnable(boolean enable) {
        // Writes only when the stored value differs. It does not touch the banner itself, which
        // reacts at the next create or resume.
        if (sp.getBoolean(PREF_VAR, true) != enable) {
            sp.edit().putBoolean(PREF_VAR, enable).apply();
        }
    }

    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }

    @Override
    public void run() {
        AltLog.d(LOG_TAG, "Ads size: " + adView.getMeasuredWidth() + "x" + adView.getMeasuredHeight());
        // run() is posted through the banner's own queue, so it runs on the UI thread after the
        // current visibility change. The FAB sits above the banner by its measured height plus
        // fab_margin. A 150 px banner with a 48 px margin gives 198 px; a hidden banner, or one
        // measured at 0, leaves just the margin.
        if (fab != null) {
            // Lift the FAB above the ad banner
            int fabMargin = cntx.getResources().getDimensionPixelSize(R.dimen.fab_margin);
            // Needs the FAB to sit directly in a CoordinatorLayout; any other layout params make
            // this cast throw ClassCastException.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            params.bottomMargin = (adView.getVisibility() == View.VISIBLE ? adView.getMeasuredHeight() : 0) + fabMargin;
            fab.setLayoutParams(params);
        }
    }

    public void create() {
        AltLog.d(LOG_TAG, "AltAdMob.create(" + (isEnabled() ? "enable" : "disable") + ")");
        // Ads
        if (isEnabled()) {
            adView.setVisibility(View.VISIBLE);
            // Set up ads
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("4df7db226a6d1143")
                    .addTestDevice("c16071f682c525f")
                    .build();
            // The listener is registered before loadAd so that onAdLoaded or onAdFailedToLoad
            // reach this object.
            adView.setAdListener(this);
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

    }

    public void resume() {
        AltLog.d(LOG_TAG, "AltAdMob.resume()");
        if (adView != null) {
            adView.resume();
            // Shows the banner again after pause hid it, but only when enabled; a disabled banner
            // keeps its current visibility.
            if (isEnabled()) {
                adView.setVisibility(View.VISIBLE);
            }
            adView.post(this);
        }
    }

    public void pause() {
        AltLog.d(LOG_TAG, "AltAdMob.pause()");
        if (adView != null) {
            // Turn off
            adView.setVisibility(View.GONE);
            // The banner is hidden before this, so the run posted next sees GONE and lowers the
            // FAB to fab_margin alone.
            adView.pause();
            adView.post(this);
        }
    }

    public void destroy() {
        AltLog.d(LOG_TAG, "AltAdMob.destroy()");
        if (adView != null) {
            // No run is posted here, so the FAB keeps whatever margin it last had.
            adView.setVisibility(View.GONE);
            adView.destroy();
        }
    }

    /**
     * Ads listener callback methods
     */

    @Override
    public void onAdLoaded() {
        AltLog.d(LOG_TAG, "AltAdMob.onAdLoaded()");
        // Makes the banner visible and posts run, so the FAB is lifted by the loaded banner's
        // measured height.
        adView.setVisibility(View.VISIBLE);
        adView.post(this);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // The error code only picks a log message, and a code outside the four known ones logs
        // nothing.
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                AltLog.d(LOG_TAG, "AltAdMob.onAdFailedToLoad(ERROR_CODE_INTERNAL_ERROR)");
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                AltLog.d(LOG_TAG, "AltAdMob.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST)");
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                AltLog.d(LOG_TAG, "AltAdMob.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR)");
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                AltLog.d(LOG_TAG, "AltAdMob.onAdFailedToLoad(ERROR_CODE_NO_FILL)");
                break;
            default:
                // Nothing to do!
        }
        // Remove ads
        adView.setVisibility(View.GONE);
        // Posting after hiding lets run lower the FAB back to fab_margin, whatever the error code.
        adView.post(this);
    }

    /**
     * The open, leave-application and close callbacks only log, and leave the banner and FAB
     * unchanged.
     */
    @Override
    public void onAdOpened() {
        AltLog.d(LOG_TAG, "AltAdMob.onAdOpened()");
    }

    @Override
    public void onAdLeftApplication() {
        AltLog.d(LOG_TAG, "AltAdMob.onAdLeftApplication()");
    }

    @Override
    public void onAdClosed() {
        AltLog.d(LOG_TAG, "AltAdMob.onAdClosed()");
    }

}
