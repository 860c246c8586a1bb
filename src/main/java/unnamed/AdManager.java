/*
 * Keeps one lazily created instance and offers a connectivity check. Its load method reads the
 * interstitial unit id from default preferences under "INTERSTITIAL", with "" when unset. It shows
 * the ad as soon as it loads and hands control back to the caller through AdCallback. The callback
 * runs when the ad closes or when loading fails, so the caller continues either way.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

/** Loads the interstitial ad shown when the player closes. */
public class AdManager {

    public interface AdCallback {
        void callbackCall();
    }

    private static AdManager instance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public static boolean isInternetOn(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline here.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Shows the ad once it has loaded; the callback runs when it closes or fails to load. */
    public void loadintertialads(Activity activity, final AdCallback callback) {
        // A new ad object is made on each call; the listener captures it so onAdLoaded can show
        // that same ad.
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(Prefs.getString(activity, "INTERSTITIAL", ""));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                callback.callbackCall();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                callback.callbackCall();
            }
        });
        // Loads with the shared request from AdRequestHolder; the listener above reacts to the
        // outcome.
        interstitialAd.loadAd(AdRequestHolder.getI().myreq());
    }
}
