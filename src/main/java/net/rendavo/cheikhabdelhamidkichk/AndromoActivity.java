package net.rendavo.cheikhabdelhamidkichk;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content through the setContentView() hook, then
 * installs the toolbar as the action bar, with an Up arrow for detail screens and screens whose
 * parent is reachable. Up goes to that parent, or else finishes the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate before it returns. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must be in place before the toolbar lookup below, or
        // findViewById(R.id.toolbar) finds nothing to install.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            onToolbarSwatchReady(-1, -1);
        }
        ActionBar actionBar = getSupportActionBar();
        // The action bar is null when neither the theme nor an installed toolbar provides one, and
        // then no Up arrow is shown.
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // setStatusBarColor exists only from API 21. -1 is getThemeColor's "no color" answer, so a
        // primary of exactly 0xFFFFFFFF (opaque white, also -1 as an int) leaves the bar untinted.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            int color = AppUtils.getThemeColor(this);
            if (color != -1) {
                getWindow().setStatusBarColor(color);
            }
        }
        // The ad load waits until the screen is up.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The post runs after onCreate has returned, so a screen that finishes during
                // creation gets no ad load.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** True when R.id.toolbar is to become the support action bar. */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Called once the toolbar is set; -1 means the color is unknown (no swatch is taken). */
    protected void onToolbarSwatchReady(int color, int titleColor) {
    }

    /** True to tint the status bar with the theme's primary color. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A detail screen shows Up, which finishes it when no parent is reachable. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Called once, after onCreate, when the screen is up. */
    public void onDelayedAdLoad() {
    }

    /**
     * False here, so Up only finishes the screen unless a subclass names a parent and reports it
     * reachable.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens Up may go to, first reachable one wins. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Declared for the screens; there are no analytics. */
    protected String getActivityTitleForAnalytics() {
        return null;
    }

    /** Declared for the screens; there are no analytics. */
    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called by the screens once they have filled the options menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // isParentReachable is checked again, so a parent list is ignored unless the screen says a
        // parent is reachable.
        if (isParentReachable()) {
            for (String className : getParentClassNamesArray()) {
                if (ParentReachability.isActivity(this, className)) {
                    Intent intent = new Intent().setClassName(this, className);
                    // CLEAR_TOP brings an instance of the parent already in the task to the front
                    // and closes the screens above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // Only the first parent found in the manifest is started.
                    break;
                }
            }
        }
        // This runs on every Up, whether or not a parent was started, so this screen always leaves
        // the stack.
        finish();
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
    }

    /**
     * Tells whether a screen's Up parent is an activity of this app. Each screen holds one static
     * instance, so the manifest is looked up once.
     */
    public static class ParentReachability {
        /**
         * Null until the first isReachable call. After that the answer is kept for the life of the
         * instance, so a later change to the parent list is not seen.
         */
        private Boolean reachable;

        /** The style is always "material" and not used. */
        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                boolean found = false;
                for (String className : activity.getParentClassNamesArray()) {
                    // The || short-circuits, so after the first hit no further manifest lookups
                    // are made.
                    found = found || isActivity(activity, className);
                }
                reachable = found;
            }
            return reachable;
        }

        static boolean isActivity(AndromoActivity activity, String className) {
            try {
                // Throws NameNotFoundException when the class is not declared as an activity of
                // this package.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
