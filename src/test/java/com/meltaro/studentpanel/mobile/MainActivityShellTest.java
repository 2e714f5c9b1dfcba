/*
 * Robolectric tests of MainActivity once consent is recorded. Before each test, consent is marked,
 * a WebView package is supplied for the bridge, and the activity is built from the app's launcher
 * intent, keeping its bridge WebView and WebViewClient. The tests then call the client's callbacks
 * and advance the main looper by hand, while two shadows supply a service worker controller and a
 * page progress the tests can set.
 */
package com.meltaro.studentpanel.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 2 and 6 to 9: the launcher intent starts MainActivity, with consent recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(
  qualifiers = "xxhdpi",
  shadows = {
    MainActivityShellTest.ShadowServiceWorkerController.class,
    MainActivityShellTest.ShadowProgressWebView.class
  },
  // The overlay's 900 ms are read from System.currentTimeMillis, which then follows the looper.
  instrumentedPackages = "com.meltaro.studentpanel.mobile"
)
public class MainActivityShellTest {
  private static final String APP_URL = "https://www.studentpanel.example/app";

  private final Application app = RuntimeEnvironment.getApplication();
  private MainActivity activity;
  private WebView webView;
  private WebViewClient client;

  @Before
  public void launchWithConsent() {
    // Recorded before the build, since without it MainActivity finishes and opens the consent
    // screen instead of loading the app.
    PrivacyConsentManager.markAccepted(app);
    // Robolectric lacks the device's WebView package, which Capacitor's Bridge asks for.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // The progress field is static, so it is reset here to keep a value set by one test from
    // leaking into the next.
    ShadowProgressWebView.progress = 0;
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup takes the activity through create, start and resume, so the bridge and its WebView
    // exist by the next line.
    activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    webView = activity.getBridge().getWebView();
    // The shadow holds the client MainActivity installed, which lets the tests invoke its
    // callbacks directly.
    client = shadowOf(webView).getWebViewClient();
  }

  @Test
  public void launcherIntentStartsTheShellWhoseBridgeLoadsTheApp() {
    assertTrue(app instanceof MainApplication);
    assertFalse(activity.isFinishing());
    assertEquals(APP_URL, webView.getUrl());
    assertNotNull(activity.getBridge().getPlugin("StudentPanelShell"));
  }

  @Test
  public void systemBarsAreWhiteAndInsetsReachThePageAsCssPixels() {
    assertEquals(0xffffffff, activity.getWindow().getStatusBarColor());
    View decor = activity.getWindow().getDecorView();
    assertTrue(WindowCompat.getInsetsController(activity.getWindow(), decor)
      .isAppearanceLightStatusBars());

    // At xxhdpi's density of 3, the 72 px status bar inset becomes 72 / 3 = 24 CSS pixels and the
    // 48 px navigation bar inset becomes 16, the values the script must carry, while the content
    // view takes the raw 72 px as its top padding.
    ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 72, 0, 0))
      .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
      .build());
    idle(0);
    assertEquals(72, activity.findViewById(android.R.id.content).getPaddingTop());

    // Sent again after a page finishes, as the new document lost the old one's properties.
    webView.evaluateJavascript("void 0", null);
    client.onPageFinished(webView, APP_URL);
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    assertTrue(script, script.contains("'--student-panel-native-status-bar-height','24px'"));
    assertTrue(script, script.contains("'--student-panel-native-navigation-bar-height','16px'"));
  }

  @Test
  public void launchOverlayStaysAtLeast900msThenGoesOnceTheRemotePageIsLoaded() {
    View overlay = activity.findViewById(R.id.student_panel_launch_loading);
    // Times run from launch: at 600 ms the page is loaded but the 900 ms minimum has not passed;
    // at 1200 ms the minimum has passed but progress is 40; only at 1800 ms, with progress back at
    // 100, are both met and the overlay removed from its parent.
    ShadowProgressWebView.progress = 100;
    idle(600);
    assertNotNull(overlay.getParent());
    ShadowProgressWebView.progress = 40;
    idle(600);
    assertNotNull(overlay.getParent());
    ShadowProgressWebView.progress = 100;
    idle(600);
    assertNull(overlay.getParent());
  }

  @Test
  public void loadErrorsShowTheOfflineViewAndRetryRestoresThePage() {
    View offline = activity.findViewById(R.id.student_panel_offline_state);
    Button retry = activity.findViewById(R.id.student_panel_offline_retry_button);
    // A failed request that is not for the main frame leaves the offline view hidden.
    client.onReceivedError(webView, request(false), null);
    assertEquals(View.GONE, offline.getVisibility());

    // The main frame failed before any remote page loaded: retry loads the app URL.
    webView.loadUrl("about:blank");
    client.onReceivedHttpError(webView, request(true), null);
    assertEquals(View.VISIBLE, offline.getVisibility());
    // The main-frame failure also removes the launch overlay, so looking it up returns null.
    assertNull(activity.findViewById(R.id.student_panel_launch_loading));
    retry.performClick();
    assertFalse(retry.isEnabled());
    assertEquals("重试中", retry.getText().toString());
    assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
    client.onPageFinished(webView, APP_URL);
    assertEquals(View.GONE, offline.getVisibility());
    assertTrue(retry.isEnabled());
    assertEquals("重试", retry.getText().toString());

    // With a remote page loaded, retry reloads it.
    client.onReceivedHttpError(webView, request(true), null);
    // Retry's load made the app URL the WebView's URL, so this retry reloads instead of loading
    // again, and the reload count goes from 0 to 1.
    retry.performClick();
    assertEquals(1, shadowOf(webView).getReloadInvocations());
  }

  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  // The proxy answers isForMainFrame with the given flag and every other method with null.
  private static WebResourceRequest request(boolean mainFrame) {
    return (WebResourceRequest) Proxy.newProxyInstance(
      WebResourceRequest.class.getClassLoader(),
      new Class<?>[] {WebResourceRequest.class},
      (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
  }

  /** The device's service worker controller, which Robolectric lacks. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // A controller with no settings that ignores any client set on it.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Robolectric's page progress is always 0; this one is the test's to set. */
  @Implements(WebView.class)
  public static class ShadowProgressWebView extends ShadowWebView {
    /**
     * Static because Robolectric creates the shadow instance and the tests hold no handle to it.
     */
    static int progress;

    @Implementation
    protected int getProgress() {
      return progress;
    }
  }
}
