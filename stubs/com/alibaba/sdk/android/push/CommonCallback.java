// Stand-in for the EMAS push SDK (see README): only the members the app calls.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
  void onSuccess(String response);

  void onFailed(String errorCode, String errorMessage);
}
