/*
 * Drives FloatingIconService under Robolectric the way the system would: a consent intent carrying
 * a mocked projection binder, touch events dispatched to the overlay's views, and mocked
 * ImageReader frames pushed straight into onImageAvailable. Each test checks the service's effects
 * through shadows: the window manager's views, toasts, the vibrator, shutter sound counts, sent
 * broadcasts, and the files under ScreenShotApp on external storage. A capture runs in two steps,
 * a tap and then a frame, so tests call tap before deliverFrame. The helpers are static so that
 * MainActivityTest can reuse them.
 */
package com.sollarel.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.media.projection.IMediaProjection;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class FloatingIconServiceTest {

  /**
   * Used only to look up the expected error string.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * The system's consent answer: an intent holding the binder of a granted projection. Robolectric
   * turns on every compat change; a target-28 app never has MediaProjection's "register a callback
   * first" (269849258).
   */
  static Intent consentData() {
    // The first set (enabled changes) is empty; the second set disables only the listed change.
    Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<>(),
        new HashSet<>(Collections.singleton(269849258L))));
    // useConstructor runs the Stub's own constructor, so the object is a working Binder, and
    // CALLS_REAL_METHODS keeps the Stub's code instead of mock defaults.
    IMediaProjection.Stub projection = mock(IMediaProjection.Stub.class,
        withSettings().useConstructor().defaultAnswer(CALLS_REAL_METHODS));
    // The key under which MediaProjectionManager reads the projection binder from a consent
    // result.
    return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
  }

  /**
   * Down and up at the same point with no move in between, so the gesture has zero travel.
   */
  static void tap(View view) {
    touch(view, MotionEvent.ACTION_DOWN, 10, 10);
    touch(view, MotionEvent.ACTION_UP, 10, 10);
  }

  /** Presses the view at (50, 50), moves the finger to (toX, toY) and lifts it there. */
  static void drag(View view, float toX, float toY) {
    touch(view, MotionEvent.ACTION_DOWN, 50, 50);
    touch(view, MotionEvent.ACTION_MOVE, toX, toY);
    touch(view, MotionEvent.ACTION_UP, toX, toY);
  }

  static void touch(View view, int action, float x, float y) {
    // Coordinates are relative to the view; a down time of 0 and a meta state of 0 are enough for
    // the listeners.
    view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
  }

  /** Plays the system: hands the service one RGBA frame of the display's size. */
  static void deliverFrame(FloatingIconService service) {
    DisplayMetrics metrics = service.getResources().getDisplayMetrics();
    Image.Plane plane = mock(Image.Plane.class);
    // The buffer is all zeros, so the frame is black; width times 4 bytes per row means no row
    // padding, e.g. a 480-pixel-wide display gives 1920-byte rows.
    when(plane.getBuffer()).thenReturn(ByteBuffer.allocate(metrics.widthPixels * metrics.heightPixels * 4));
    when(plane.getPixelStride()).thenReturn(4);
    when(plane.getRowStride()).thenReturn(metrics.widthPixels * 4);
    Image image = mock(Image.class);
    when(image.getPlanes()).thenReturn(new Image.Plane[] {plane});
    ImageReader reader = mock(ImageReader.class);
    when(reader.acquireLatestImage()).thenReturn(image);
    // Calls the listener directly, with no virtual display behind it.
    service.onImageAvailable(reader);
  }

  static File[] screenshots() {
    // listFiles returns null while the folder doesn't exist, so before any save this reports zero
    // files.
    File[] files = new File(Environment.getExternalStorageDirectory(), "ScreenShotApp").listFiles();
    return files == null ? new File[0] : files;
  }

  static ServiceController<FloatingIconService> start(Intent consent) {
    // create, then onStartCommand with the consent intent, flags 0 and start id 1.
    return Robolectric.buildService(FloatingIconService.class, consent).create().startCommand(0, 1);
  }

  private Intent granted() {
    return new Intent()
        .putExtra(FloatingIconService.EXTRA_RESULT_CODE, Activity.RESULT_OK)
        .putExtra(FloatingIconService.EXTRA_RESULT_INTENT, consentData());
  }

  /** The windows on screen that hold the floating button. */
  static List<View> overlays() {
    Object wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
    // Keeps only windows whose tree holds the button, so other windows the window manager holds
    // are ignored.
    return Shadow.<ShadowWindowManagerImpl>extract(wm).getViews().stream()
        .filter(view -> view.findViewById(R.id.floating_view) != null).collect(Collectors.toList());
  }

  static View overlay() {
    List<View> views = overlays();
    // Exactly one window proves the button is shown and was not added twice.
    assertEquals(1, views.size());
    return views.get(0);
  }

  @Test
  public void onCreateShowsOverlayTopLeftAt0And100() {
    start(granted());

    View overlay = overlay();
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
    assertEquals(android.view.Gravity.TOP | android.view.Gravity.LEFT, params.gravity);
    assertEquals(0, params.x);
    assertEquals(100, params.y);
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
    assertTrue(overlay.findViewById(R.id.floating_view).isShown());
    assertTrue(overlay.findViewById(R.id.close_btn).isShown());
  }

  @Test
  public void eachTapSavesOneJpegOfTheDisplay() {
    FloatingIconService service = start(granted()).get();
    DisplayMetrics metrics = service.getResources().getDisplayMetrics();

    // Two rounds check that the overlay and feedback come back after a shot, ready for the next
    // one.
    for (int shot = 1; shot <= 2; shot++) {
      tap(overlay().findViewById(R.id.floating_view));
      // Neither the button nor the toast may be on screen when the frame is taken.
      assertTrue(overlays().isEmpty());
      // Only the previous round's toast is counted; none appears before the frame arrives.
      assertEquals(shot - 1, ShadowToast.shownToastCount());
      assertEquals(120, shadowOf(service.getSystemService(android.os.Vibrator.class)).getMilliseconds());
      // The shutter sounds on the tap, before any frame.
      assertEquals(shot, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
      deliverFrame(service);
      assertEquals("captured", ShadowToast.getTextOfLatestToast());
      // The button's window is back once the frame is handled.
      overlay();
      // Advances Robolectric's clock between shots; the test expects two distinct files.
      SystemClock.sleep(5);
    }

    File[] files = screenshots();
    assertEquals(2, files.length);
    for (File file : files) {
      assertTrue(file.getName().matches("Image-\\d+\\.jpg"));
      Bitmap saved = BitmapFactory.decodeFile(file.getPath());
      assertEquals(metrics.widthPixels, saved.getWidth());
      assertEquals(metrics.heightPixels, saved.getHeight());
    }
    List<Intent> scans = shadowOf(service).getBroadcastIntents();
    assertEquals(2, scans.size());
    for (Intent scan : scans) {
      assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
      // Each scan names one of the saved files.
      assertTrue(Arrays.asList(files).contains(new File(scan.getData().getPath())));
    }
  }

  @Test
  public void dragMovesOverlayByTravelAndTakesNoScreenshot() {
    start(granted());

    // Travel from (50, 50) to (80, 75) is (30, 25), so the window goes from (0, 100) to (30, 125).
    drag(overlay().findViewById(R.id.floating_view), 80, 75);

    WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay().getLayoutParams();
    assertEquals(30, params.x);
    assertEquals(125, params.y);
    // No toast means no capture ran.
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void crossStopsServiceAtStartAndAfterDrag() {
    Intent consent = granted();
    // The same consent intent starts a fresh service in each round.
    for (boolean dragFirst : new boolean[] {false, true}) {
      ServiceController<FloatingIconService> controller = start(consent);
      View overlay = overlay();
      if (dragFirst) {
        // Travel of (40, 0) before the close button is tapped.
        drag(overlay.findViewById(R.id.floating_view), 90, 50);
      }

      tap(overlay.findViewById(R.id.close_btn));

      assertTrue(shadowOf(controller.get()).isStoppedBySelf());
      // stopSelf is only recorded by the shadow; destroy runs onDestroy, which must take the
      // overlay away.
      controller.destroy();
      assertTrue(overlays().isEmpty());
    }
  }

  @Test
  public void onlyTheTwentiethCaptureTriesTheInterstitial() {
    FloatingIconService service = start(granted()).get();
    String notLoaded = "The interstitial wasn't loaded yet.";

    for (int capture = 1; capture <= 20; capture++) {
      // Cleared each round, so only logs from this tap are checked.
      ShadowLog.clear();
      tap(overlay().findViewById(R.id.floating_view));
      boolean logged = ShadowLog.getLogsForTag("ScreenShot:FIService").stream()
          .anyMatch(log -> notLoaded.equals(log.msg));
      // InterstitialAd.isLoaded always returns false here, so the twentieth capture logs the
      // not-loaded message and taps 1 to 19 must not.
      assertEquals(capture == 20, logged);
      // Finishes each capture before the next tap.
      deliverFrame(service);
    }
  }

  @Test
  public void tapWithoutConsentShowsErrorText() {
    // No result code and no data, so the service has no projection.
    start(new Intent());

    tap(overlay().findViewById(R.id.floating_view));
    // Runs what was posted to the main looper, so the toast is shown before it is checked.
    shadowOf(android.os.Looper.getMainLooper()).idle();

    assertEquals(context.getString(R.string.error_text), ShadowToast.getTextOfLatestToast());
    assertEquals(0, screenshots().length);
    // The button is still on screen after the failed attempt.
    overlay();
  }
}
