package com.sollarel.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Launcher start without a view: asks for screen-capture consent and hands the answer to
 * FloatingIconService, which takes the MediaProjection from it.
 */
public class MainActivity extends Activity {

  private static final int REQUEST_SCREEN_CAPTURE = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The service's overlay needs the draw-over-other-apps permission, given on the system's screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
      startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName())));
      finish();
      return;
    }
    MediaProjectionManager projectionManager =
        (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
    startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A refused answer is handed on too: the service then has no projection and shows error_text.
    Intent intent = new Intent(this, FloatingIconService.class);
    intent.putExtra(FloatingIconService.EXTRA_RESULT_CODE, resultCode);
    intent.putExtra(FloatingIconService.EXTRA_RESULT_INTENT, data);
    startService(intent);
    finish();
  }
}
