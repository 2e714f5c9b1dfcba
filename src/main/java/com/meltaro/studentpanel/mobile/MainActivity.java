/*
 * Hosts the web app in a bridge activity, holds back loading until privacy consent exists, and
 * layers native chrome over the web view. On creation it paints the system bars white, pads
 * content below the status bar and pushes bar heights into the page as CSS variables. It then
 * installs an offline overlay, an error-aware web view client and a launch overlay. The launch
 * overlay is polled on the main-thread handler until a minimum time has passed and a remote page
 * reports full progress. Main-frame errors show the offline overlay, and a later finished page
 * hides it only if its retry button started that load.
 */
package com.meltaro.studentpanel.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
  private static final String DEFAULT_REMOTE_APP_URL = "https://www.studentpanel.example/app";
  private static final long LAUNCH_LOADING_MIN_VISIBLE_MS = 900;
  private static final long LAUNCH_LOADING_POLL_INTERVAL_MS = 120;
  private static final int SYSTEM_BAR_SURFACE_COLOR = 0xffffffff;

  private final Handler launchLoadingHandler = new Handler(Looper.getMainLooper());
  private View launchLoadingView;
  private View offlineStateView;
  private Button offlineRetryButton;
  private long launchLoadingShownAt = 0;
  private boolean offlineRetryInProgress = false;
  private int statusBarInsetTop = 0;
  private int navigationBarInsetBottom = 0;
  private final Runnable launchLoadingPoller = new Runnable() {
    @Override
    public void run() {
      pollLaunchLoadingOverlay();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration comes before super.onCreate, where the bridge is built.
    registerPlugin(StudentPanelShellPlugin.class);
    super.onCreate(savedInstanceState);
    // getBridge() can be null here, e.g. when load() sent the user to the consent screen instead
    // of loading, so every installer is skipped together.
    if (getBridge() != null) {
      applyShellSystemBarChrome();
      installOfflineStateOverlay();
      installOfflineAwareWebViewClient();
      installLaunchLoadingOverlay();
    }
  }

  @Override
  protected void load() {
    // Without stored consent the bridge is never loaded: the consent screen receives the original
    // intent and this activity finishes.
    if (!PrivacyConsentManager.hasAccepted(this)) {
      PrivacyConsentActivity.startForConsent(this, getIntent());
      finish();
      return;
    }
    super.load();
  }

  @Override
  public void onDestroy() {
    // Drops any pending poll so the runnable cannot touch views after destruction.
    launchLoadingHandler.removeCallbacks(launchLoadingPoller);
    super.onDestroy();
  }

  private void applyShellSystemBarChrome() {
    Window window = getWindow();
    View decorView = window.getDecorView();
    View contentView = findViewById(android.R.id.content);

    if (contentView != null) {
      contentView.setBackgroundColor(SYSTEM_BAR_SURFACE_COLOR);
      if (contentView instanceof ViewGroup) {
        ViewGroup viewGroup = (ViewGroup) contentView;
        // The first child of the content view is painted as well, so both layers match the bar
        // color.
        if (viewGroup.getChildCount() > 0) {
          viewGroup.getChildAt(0).setBackgroundColor(SYSTEM_BAR_SURFACE_COLOR);
        }
      }
    }

    Bridge bridge = getBridge();
    if (bridge != null && bridge.getWebView() != null) {
      bridge.getWebView().setVerticalScrollBarEnabled(false);
      bridge.getWebView().setHorizontalScrollBarEnabled(false);
      bridge.getWebView().setScrollbarFadingEnabled(true);
      // Over-scroll glow is disabled on the web view and its parent so no other color shows at the
      // edges.
      bridge.getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);
      View parent = (View) bridge.getWebView().getParent();
      if (parent != null) {
        parent.setBackgroundColor(SYSTEM_BAR_SURFACE_COLOR);
        parent.setOverScrollMode(View.OVER_SCROLL_NEVER);
      }
    }

    window.setStatusBarColor(SYSTEM_BAR_SURFACE_COLOR);
    window.setNavigationBarColor(SYSTEM_BAR_SURFACE_COLOR);

    WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(
      window,
      decorView
    );
    if (insetsController != null) {
      // Dark icons are requested because both bars are painted white.
      insetsController.setAppearanceLightStatusBars(true);
      insetsController.setAppearanceLightNavigationBars(true);
    }
    installSystemBarInsetBridge(decorView, contentView);
  }

  private void installSystemBarInsetBridge(View rootView, View contentView) {
    // Runs on every insets dispatch; the insets are returned unchanged so child views still
    // receive them.
    ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
      Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
      Insets navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

      if (contentView != null) {
        // Posted so the web view's screen position is read after layout has applied the current
        // padding.
        contentView.post(() -> {
          Bridge bridge = getBridge();
          if (bridge == null || bridge.getWebView() == null) {
            return;
          }
          // Pad the content so the web view starts just below the status bar.
          int[] bridgeLocation = new int[2];
          bridge.getWebView().getLocationOnScreen(bridgeLocation);
          // Self-stabilising: with a 63px status bar, web view at y=0 and padding 0, padding
          // becomes 63; on the next pass the web view sits at 63, so 63-63+63 keeps it at 63.
          int paddingTop = Math.max(
            0,
            statusBarInsets.top - bridgeLocation[1] + contentView.getPaddingTop()
          );
          // Padding is set only when it differs, so a stable layout does not trigger another
          // layout pass.
          if (contentView.getPaddingTop() != paddingTop) {
            contentView.setPadding(
              contentView.getPaddingLeft(),
              paddingTop,
              contentView.getPaddingRight(),
              contentView.getPaddingBottom()
            );
          }
        });
      }
      // Non-forced, so repeated dispatches with the same insets skip the script.
      syncSystemBarInsets(statusBarInsets.top, navigationBarInsets.bottom, false);
      return insets;
    });

    ViewCompat.requestApplyInsets(rootView);
  }

  /**
   * Stores the pixel insets and writes them, in CSS px, as custom properties on the page root;
   * force re-sends unchanged values, e.g. after a new page load.
   */
  private void syncSystemBarInsets(int topInset, int bottomInset, boolean force) {
    if (!force && topInset == statusBarInsetTop && bottomInset == navigationBarInsetBottom) {
      return;
    }

    // Fields are stored before the bridge check so later forced calls can replay the latest
    // values.
    statusBarInsetTop = topInset;
    navigationBarInsetBottom = bottomInset;

    Bridge bridge = getBridge();
    if (bridge == null || bridge.getWebView() == null) {
      return;
    }

    float density = getResources().getDisplayMetrics().density;
    // Converts physical pixels to CSS px, e.g. 63px at density 2.625 becomes 24px.
    int topPx = Math.round(topInset / density);
    int bottomPx = Math.round(bottomInset / density);

    String script =
      "document.documentElement.style.setProperty('--student-panel-native-status-bar-height','" + topPx + "px');"
      + "document.documentElement.style.setProperty('--student-panel-native-navigation-bar-height','" + bottomPx + "px')";

    bridge.getWebView().evaluateJavascript(script, null);
  }

  private void installLaunchLoadingOverlay() {
    launchLoadingView = findViewById(R.id.student_panel_launch_loading);
    if (launchLoadingView == null) {
      return;
    }

    // Starts the minimum-visibility window that the poller measures against.
    launchLoadingShownAt = System.currentTimeMillis();
    launchLoadingView.bringToFront();
    launchLoadingHandler.postDelayed(launchLoadingPoller, LAUNCH_LOADING_POLL_INTERVAL_MS);
  }

  private void installOfflineStateOverlay() {
    offlineStateView = findViewById(R.id.student_panel_offline_state);
    offlineRetryButton = findViewById(R.id.student_panel_offline_retry_button);
    if (offlineRetryButton == null) {
      return;
    }
    offlineRetryButton.setOnClickListener(v -> retryRemotePage());
  }

  private void installOfflineAwareWebViewClient() {
    Bridge bridge = getBridge();
    if (bridge == null) {
      return;
    }
    bridge.setWebViewClient(new StudentPanelWebViewClient(bridge));
  }

  private void pollLaunchLoadingOverlay() {
    if (launchLoadingView == null) {
      return;
    }

    // With 120ms polls, the first poll past 900ms is roughly at 960ms, so the overlay stays at
    // least that long even if the page is ready sooner.
    boolean minimumDisplayMet =
      System.currentTimeMillis() - launchLoadingShownAt >= LAUNCH_LOADING_MIN_VISIBLE_MS;

    if (minimumDisplayMet && isRemotePageReady()) {
      hideLaunchLoadingOverlay();
      return;
    }

    launchLoadingHandler.postDelayed(launchLoadingPoller, LAUNCH_LOADING_POLL_INTERVAL_MS);
  }

  private boolean isRemotePageReady() {
    Bridge bridge = getBridge();
    if (bridge == null || bridge.getWebView() == null) {
      return false;
    }

    WebView webView = bridge.getWebView();
    String currentUrl = webView.getUrl();
    // about: and bundled asset URLs mean the remote app has not loaded yet.
    if (currentUrl == null || currentUrl.startsWith("about:") || currentUrl.startsWith("file:///android_asset/")) {
      return false;
    }

    return webView.getProgress() >= 100;
  }

  private void hideLaunchLoadingOverlay() {
    // Re-sends bar heights so the page has them before it is revealed.
    syncSystemBarInsets(statusBarInsetTop, navigationBarInsetBottom, true);
    View overlay = launchLoadingView;
    // Nulling the field first makes a queued poll and a later hideLaunchLoadingOverlayIfPresent
    // no-ops, so the overlay is hidden once.
    launchLoadingView = null;
    launchLoadingHandler.removeCallbacks(launchLoadingPoller);
    overlay
      .animate()
      .alpha(0f)
      .setDuration(180)
      .withEndAction(() -> {
        // The overlay is detached only after the fade ends.
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) {
          parent.removeView(overlay);
        }
      })
      .start();
  }

  private void showOfflineState() {
    // Clearing the retry flag keeps the error page's own onPageFinished from hiding this overlay.
    offlineRetryInProgress = false;
    // The launch overlay is removed at once so it cannot cover the offline state.
    hideLaunchLoadingOverlayIfPresent();
    if (offlineRetryButton != null) {
      offlineRetryButton.setEnabled(true);
      offlineRetryButton.setText("重试");
    }
    if (offlineStateView != null) {
      offlineStateView.setAlpha(1f);
      offlineStateView.setVisibility(View.VISIBLE);
      offlineStateView.bringToFront();
    }
  }

  private void hideOfflineStateAfterSuccessfulRetry() {
    // Only a load started by retryRemotePage hides the overlay; other finished pages leave it as
    // is.
    if (!offlineRetryInProgress) {
      return;
    }

    offlineRetryInProgress = false;
    if (offlineRetryButton != null) {
      offlineRetryButton.setEnabled(true);
      offlineRetryButton.setText("重试");
    }
    if (offlineStateView != null) {
      offlineStateView.setVisibility(View.GONE);
    }
  }

  private void retryRemotePage() {
    Bridge bridge = getBridge();
    if (bridge == null || bridge.getWebView() == null) {
      return;
    }

    // Set before loading so this load's onPageFinished is allowed to hide the offline overlay.
    offlineRetryInProgress = true;
    if (offlineRetryButton != null) {
      offlineRetryButton.setEnabled(false);
      offlineRetryButton.setText("重试中");
    }

    WebView webView = bridge.getWebView();
    String currentUrl = webView.getUrl();
    // When no remote page is loaded there is nothing to reload, so the default remote URL is
    // loaded instead.
    if (currentUrl == null || currentUrl.startsWith("about:") || currentUrl.startsWith("file:///android_asset/")) {
      webView.loadUrl(DEFAULT_REMOTE_APP_URL);
    } else {
      webView.reload();
    }
  }

  /**
   * Unanimated counterpart of hideLaunchLoadingOverlay, used when the offline state must appear
   * immediately.
   */
  private void hideLaunchLoadingOverlayIfPresent() {
    if (launchLoadingView == null) {
      return;
    }
    View overlay = launchLoadingView;
    launchLoadingView = null;
    launchLoadingHandler.removeCallbacks(launchLoadingPoller);
    ViewGroup parent = (ViewGroup) overlay.getParent();
    if (parent != null) {
      parent.removeView(overlay);
    }
  }

  /**
   * Keeps the bridge's default handling and adds the offline-state and inset hooks.
   */
  private class StudentPanelWebViewClient extends BridgeWebViewClient {
    StudentPanelWebViewClient(Bridge bridge) {
      super(bridge);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);
      // Subresource failures are ignored; only a main-frame failure counts as offline.
      if (request != null && request.isForMainFrame()) {
        showOfflineState();
      }
    }

    @Override
    public void onReceivedHttpError(
      WebView view,
      WebResourceRequest request,
      WebResourceResponse errorResponse
    ) {
      super.onReceivedHttpError(view, request, errorResponse);
      if (request != null && request.isForMainFrame()) {
        showOfflineState();
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Forced because a new document starts without the injected CSS variables.
      syncSystemBarInsets(statusBarInsetTop, navigationBarInsetBottom, true);
      hideOfflineStateAfterSuccessfulRetry();
    }
  }
}
