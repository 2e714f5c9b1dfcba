/*
 * Sets up push notifications: initialize first creates the default notification channel, then
 * initializes the push service and registers this device with the app key and secret from the
 * build configuration. The registration's answer is only logged under one tag, success at info and
 * failure at warning level, and nothing from it is kept.
 */
package com.meltaro.studentpanel.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

public final class StudentPanelPushManager {
  private static final String TAG = "StudentPanelPush";

  private StudentPanelPushManager() {}

  public static void initialize(Context context) {
    createDefaultChannel(context);
    PushServiceFactory.init(context);
    // The service is fetched only after init, the call that prepares it.
    CloudPushService pushService = PushServiceFactory.getCloudPushService();
    pushService.register(
      context,
      BuildConfig.EMAS_APP_KEY,
      BuildConfig.EMAS_APP_SECRET,
      new CommonCallback() {
        @Override
        public void onSuccess(String response) {
          Log.i(TAG, "Push registered: " + response);
        }

        @Override
        public void onFailed(String errorCode, String errorMessage) {
          Log.w(TAG, "Push registration failed: " + errorCode + " " + errorMessage);
        }
      }
    );
  }

  private static void createDefaultChannel(Context context) {
    // Channels exist from Android 8; before that notifications need none.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    // The id comes from the build configuration, the same constant the tests use to look the
    // channel up.
    NotificationChannel channel = new NotificationChannel(
      BuildConfig.EMAS_DEFAULT_CHANNEL_ID,
      "通知",
      NotificationManager.IMPORTANCE_DEFAULT
    );
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }
}
