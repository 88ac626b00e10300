/*
 * Activity that hosts a splash ad: it reads the placement id from its launch intent, loads a
 * splash into its ad_container layout, shows it as soon as loading succeeds, and finishes itself
 * on a load error or when the ad closes.
 */
package com.welvovio.adklein.library.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.welvovio.adklein.R;
import com.welvovio.adklein.ad.AdKleinError;
import com.welvovio.adklein.ad.AdKleinSplashAd;
import com.welvovio.adklein.ad.AdKleinSplashAdListener;

public class KleinSplashAdActivity extends Activity {

    public FrameLayout adContainer;
    public AdKleinSplashAd kleinSplash;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.klein_ad_activity_splash);

        adContainer = (FrameLayout) findViewById(R.id.ad_container);

        Intent intent = getIntent();
        // Null when the extra is missing; it is passed on to AdKleinSplashAd unchecked.
        String posId = intent.getStringExtra("SplashPlaceId");
        loadSplashAd(posId);
    }

    /**
     * Empty body without a super call, so Back neither finishes nor leaves the activity; only the
     * error and close callbacks end it.
     */
    @Override
    public void onBackPressed() {

    }


    private void loadSplashAd(String posId) {

        kleinSplash = new AdKleinSplashAd(this, adContainer, posId, new AdKleinSplashAdListener() {
            @Override
            public void onAdShow() {

                LogUtils.d("AdKleinSDK", "onAdShow");
            }

            @Override
            public void onAdLoaded() {

                LogUtils.d("AdKleinSDK", "onAdLoaded");
                // kleinSplash is assigned before load() is called, so this reference is set when
                // loading reports success.
                kleinSplash.show();
            }

            @Override
            public void onError(AdKleinError adKleinError) {

                LogUtils.e("AdKleinSDK", "splash load error:" + adKleinError.toString());
                finish();
            }

            @Override
            public void onAdClicked() {

                LogUtils.d("AdKleinSDK", "onAdClicked");
            }

            @Override
            public void onAdSkip() {

            }

            @Override
            public void onAdClosed() {

                LogUtils.d("AdKleinSDK", "onAdClosed");
                finish();
            }

            @Override
            public void onAdTick(int millisUntilFinished) {

            }
        });
        kleinSplash.load();
    }

}
