/*
 * Runs MainActivity under Robolectric with the overlay permission set through ShadowSettings,
 * checks which screen or service it starts, then feeds the consent result into FloatingIconService
 * with the helpers of FloatingIconServiceTest.
 */
package com.sollarel.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.sollarel.screenshot.FloatingIconServiceTest.consentData;
import static com.sollarel.screenshot.FloatingIconServiceTest.deliverFrame;
import static com.sollarel.screenshot.FloatingIconServiceTest.overlay;
import static com.sollarel.screenshot.FloatingIconServiceTest.screenshots;
import static com.sollarel.screenshot.FloatingIconServiceTest.start;
import static com.sollarel.screenshot.FloatingIconServiceTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void withoutOverlayPermissionOpensItsSettingsScreen() {
    ShadowSettings.setCanDrawOverlays(false);

    // setup runs onCreate through onResume.
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
    assertEquals("package:com.sollarel.screenshot", settings.getDataString());
    // The activity finishes instead of waiting for the permission screen to return.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void consentStartsServiceWhoseTapSavesJpeg() {
    ShadowSettings.setCanDrawOverlays(true);
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Robolectric records the consent request instead of showing it.
    ShadowActivity.IntentForResult consentRequest = shadowOf(activity).getNextStartedActivityForResult();
    MediaProjectionManager projectionManager = activity.getSystemService(MediaProjectionManager.class);
    // filterEquals compares action, data, type, component and categories but not extras.
    assertTrue(projectionManager.createScreenCaptureIntent().filterEquals(consentRequest.intent));

    Intent consent = consentData();
    // Delivers the result under the request code that was used, which calls onActivityResult.
    shadowOf(activity).receiveResult(consentRequest.intent, Activity.RESULT_OK, consent);

    Intent serviceIntent = shadowOf(activity).getNextStartedService();
    assertEquals(FloatingIconService.class.getName(), serviceIntent.getComponent().getClassName());
    assertEquals(Activity.RESULT_OK, serviceIntent.getIntExtra(FloatingIconService.EXTRA_RESULT_CODE, 0));
    // Intent doesn't override equals, so this holds only when the very same object is handed on.
    assertEquals(consent, serviceIntent.getParcelableExtra(FloatingIconService.EXTRA_RESULT_INTENT));
    assertTrue(activity.isFinishing());

    // The service starts from exactly the intent the activity sent.
    FloatingIconService service = start(serviceIntent).get();
    tap(overlay().findViewById(R.id.floating_view));
    deliverFrame(service);
    assertEquals(1, screenshots().length);
  }
}
