/*
 * Starts push messaging at process start, but only once privacy consent is stored.
 */
package com.meltaro.studentpanel.mobile;

import android.app.Application;

public class MainApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    if (PrivacyConsentManager.hasAccepted(this)) {
      StudentPanelPushManager.initialize(this);
    }
  }
}
