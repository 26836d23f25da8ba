/*
 * Holds a single app-wide interstitial ad for the viewer screen. onCreate stores the instance in a
 * static field so activities reach it through getInstance. loadInterstitialAd fetches one ad,
 * showInterstitialAd displays it and isAdLoaded tells callers whether one is ready. Two flags keep
 * at most one load running and stop reloading while an unused ad is held. They reset when the ad
 * is dismissed or fails to show or load, so the next load call fetches a fresh ad.
 */
package com.dradavex.lotterysambad;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class MyApplication extends Application {
    private static MyApplication instance;
    private InterstitialAd mInterstitialAd;
    /**
     * True from the start of a load until its success or failure callback.
     */
    private boolean adIsLoading = false;
    private boolean isAdLoaded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public void loadInterstitialAd() {
        // The early return means each viewer opened while a load is pending, or while an unshown
        // ad is held, neither starts a parallel request nor replaces that ad.
        if (adIsLoading || isAdLoaded) {
            return;
        }
        adIsLoading = true;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(instance, getResources().getString(R.string.admob_interstitial_ad_unit_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        adIsLoading = false;
                        isAdLoaded = true;
                        Log.d("MyApplication", "Interstitial Ad loaded successfully.");
                        // Dismissal and a failure to show both drop the ad and clear isAdLoaded,
                        // so the next loadInterstitialAd call requests a new one.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                mInterstitialAd = null;
                                isAdLoaded = false;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.d("MyApplication", "Ad failed to show: " + adError.getMessage());
                                mInterstitialAd = null;
                                isAdLoaded = false;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d("MyApplication", "Ad showed successfully.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Clearing both flags lets a later call try the load again.
                        mInterstitialAd = null;
                        adIsLoading = false;
                        isAdLoaded = false;
                        Log.d("MyApplication", "Failed to load Interstitial Ad: " + loadAdError.getMessage());
                    }
                });
    }

    public void showInterstitialAd(Activity activity) {
        // mInterstitialAd is null before a load completes and after the ad has been used; in both
        // cases nothing is shown and only a log line is written.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(activity);
        } else {
            Log.d("MyApplication", "The interstitial ad wasn't ready yet.");
        }
    }

    public boolean isAdLoaded() {
        return isAdLoaded;
    }
}
