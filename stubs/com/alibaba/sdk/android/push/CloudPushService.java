// Stand-in for the EMAS push SDK (see README): only the members the app calls.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
  void register(Context context, String appKey, String appSecret, CommonCallback callback);
}
