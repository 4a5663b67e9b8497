// Stand-in: ads are not rebuilt. Banners show nothing, an interstitial runs its follow-up at once,
// and no call keeps any state.
package net.rendavo.cheikhabdelhamidkichk;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The ad calls the screens make, answered without an ad service.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Shows no banner; the container may be null. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** No interstitial: runs the follow-up at once. */
    public static void showInterstitial(Activity activity, Runnable then) {
        // then must not be null; it runs on the caller's thread before this method returns, so the
        // follow-up is synchronous.
        then.run();
    }

    public static void onActivityRestart() {
    }

    /**
     * Called from every screen's onStop; it keeps nothing between calls.
     */
    public static void onActivityStop(Activity activity) {
    }
}
