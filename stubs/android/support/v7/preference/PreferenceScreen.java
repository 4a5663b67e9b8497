/*
 * Stand-in for the support library's android.support.v7.preference (see Preference.java).
 */
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of a preference XML: the preferences it holds, in order.
 */
public final class PreferenceScreen {
    final List<Preference> preferences = new ArrayList<>();
}
