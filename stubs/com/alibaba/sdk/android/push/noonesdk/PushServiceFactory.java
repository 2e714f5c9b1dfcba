// Stand-in for the EMAS push SDK, which no registry here serves: only the members the app calls.
// It reaches no push service: a registration without key or secret is refused, as the service
// would, and any other is answered with a device id made here.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

import java.util.UUID;

public final class PushServiceFactory {
  private static final String DEVICE_ID = UUID.randomUUID().toString().replace("-", "");
  private static CloudPushService service;

  public static void init(Context context) {
    service = (ctx, appKey, appSecret, callback) -> {
      if (appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty()) {
        callback.onFailed("INVALID_APP_KEY", "appKey and appSecret are required");
      } else {
        callback.onSuccess(DEVICE_ID);
      }
    };
  }

  public static CloudPushService getCloudPushService() {
    return service;
  }
}
