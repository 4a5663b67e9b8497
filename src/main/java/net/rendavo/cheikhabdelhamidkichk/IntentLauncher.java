package net.rendavo.cheikhabdelhamidkichk;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run, e.g. as the follow-up of an interstitial.
 */
public class IntentLauncher implements Runnable {
    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // The context is used as given. A non-Activity context needs FLAG_ACTIVITY_NEW_TASK set on
        // the intent.
        context.startActivity(intent);
    }
}
