/*
 * Robolectric tests of the consent gate. launchWithoutConsent starts MainActivity from a notice
 * link carrying an extra, checks that it finishes with no bridge and no push channel, then builds
 * the consent screen from the intent MainActivity started. The tests press agree or decline and
 * check what was recorded and which activity, if any, was started next.
 */
package com.meltaro.studentpanel.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Jobs 3 to 5: the consent gate, the consent screen and push setup at start. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {
  private static final Uri NOTICE = Uri.parse("studentpanel://notice/7");
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

  /** Starts MainActivity without consent and opens the consent screen it asked for. */
  private PrivacyConsentActivity launchWithoutConsent() {
    // The link and the noticeId extra of 7 are what the agree test later expects to find on the
    // resumed intent.
    Intent launch = new Intent(Intent.ACTION_VIEW, NOTICE).putExtra("noticeId", 7);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    assertTrue(activity.isFinishing());
    assertNull(activity.getBridge());
    assertNull(notifications.getNotificationChannel(BuildConfig.EMAS_DEFAULT_CHANNEL_ID));

    Intent consent = shadowOf(activity).getNextStartedActivity();
    assertEquals(PrivacyConsentActivity.class.getName(), consent.getComponent().getClassName());
    // Built from the recorded intent itself, so the wrapped original intent comes along as its
    // extra.
    return Robolectric.buildActivity(PrivacyConsentActivity.class, consent).setup().get();
  }

  @Test
  public void agreeRecordsConsentSetsUpPushAndResumesTheOriginalIntent() {
    PrivacyConsentActivity screen = launchWithoutConsent();
    screen.findViewById(R.id.privacy_consent_agree).performClick();

    assertTrue(PrivacyConsentManager.hasAccepted(app));
    // The channel only appears now, since the gate kept push setup from running at launch.
    assertNotNull(notifications.getNotificationChannel(BuildConfig.EMAS_DEFAULT_CHANNEL_ID));
    Intent resumed = shadowOf(screen).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), resumed.getComponent().getClassName());
    assertEquals(NOTICE, resumed.getData());
    assertEquals(7, resumed.getIntExtra("noticeId", 0));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void declineRecordsNothingAndTheNextLaunchAsksAgain() {
    PrivacyConsentActivity screen = launchWithoutConsent();
    screen.findViewById(R.id.privacy_consent_decline).performClick();

    assertFalse(PrivacyConsentManager.hasAccepted(app));
    assertNull(shadowOf(screen).getNextStartedActivity());
    assertTrue(screen.isFinishing());
    // Running the gate again passes only if decline left no consent behind.
    launchWithoutConsent();
  }

  @Test
  public void startWithConsentSetsUpPush() {
    PrivacyConsentManager.markAccepted(app);
    // Calling onCreate again, now with consent recorded, runs the push setup the application does
    // at start.
    app.onCreate();
    assertNotNull(notifications.getNotificationChannel(BuildConfig.EMAS_DEFAULT_CHANNEL_ID));
    // The push SDK's answer to the registration is logged.
    assertEquals(1, ShadowLog.getLogsForTag("StudentPanelPush").size());
  }
}
