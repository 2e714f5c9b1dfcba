package com.meltaro.studentpanel.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyConsentActivity extends AppCompatActivity {
  private static final String EXTRA_ORIGINAL_INTENT = "student_panel_original_intent";

  public static void startForConsent(Activity activity, Intent originalIntent) {
    Intent intent = new Intent(activity, PrivacyConsentActivity.class);
    intent.putExtra(EXTRA_ORIGINAL_INTENT, originalIntent);
    activity.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.privacy_consent);
    findViewById(R.id.privacy_consent_agree).setOnClickListener(v -> agree());
    // Declining records nothing, so the next launch asks again and the web app never loads.
    findViewById(R.id.privacy_consent_decline).setOnClickListener(v -> finish());
  }

  private void agree() {
    PrivacyConsentManager.markAccepted(this);
    // MainApplication skipped push setup at start because consent was missing.
    StudentPanelPushManager.initialize(getApplicationContext());

    // The original intent is resumed so its data and extras reach MainActivity.
    Intent intent = getIntent().getParcelableExtra(EXTRA_ORIGINAL_INTENT);
    intent.setClass(this, MainActivity.class);
    startActivity(intent);
    finish();
  }
}
