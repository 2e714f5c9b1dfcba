/*
 * Keeps the user's privacy consent as one boolean in private shared preferences: hasAccepted reads
 * it, defaulting to false when it was never written, and markAccepted sets it to true, with no
 * call here that clears it again.
 */
package com.meltaro.studentpanel.mobile;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrivacyConsentManager {
  private static final String PREFS_NAME = "student_panel_privacy";
  private static final String KEY_ACCEPTED = "privacy_accepted";

  private PrivacyConsentManager() {}

  public static boolean hasAccepted(Context context) {
    return prefs(context).getBoolean(KEY_ACCEPTED, false);
  }

  static void markAccepted(Context context) {
    // Committed synchronously so the restarted MainActivity already sees the consent.
    prefs(context).edit().putBoolean(KEY_ACCEPTED, true).commit();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }
}
