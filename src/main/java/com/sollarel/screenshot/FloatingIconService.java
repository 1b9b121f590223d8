/*
 * Runs a draggable floating button as a system overlay that captures the screen when tapped and
 * saves the frame as a JPEG. onStartCommand turns the screen-capture permission result passed in
 * the start intent into a MediaProjection, which must exist before the button is tapped. onTouch
 * tells a tap from a drag by how far the finger moved. A tap calls captureScreen, which hides the
 * overlay and gives haptic and sound feedback. takeScreenShot then points a virtual display at an
 * ImageReader, and onImageAvailable crops and saves the frame and puts the overlay back.
 */
package com.sollarel.screenshot;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FloatingIconService extends Service implements View.OnTouchListener, ImageReader.OnImageAvailableListener {

  private static String TAG = "ScreenShot:FIService";
  public static final String EXTRA_RESULT_CODE = "extra_result";
  public static final String EXTRA_RESULT_INTENT = "extra_intent";
  /**
   * The virtual display shows only what is rendered into its own surface and is marked public.
   */
  private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY |
      DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
  WindowManager.LayoutParams params;
  WindowManager wm;
  View screenShotView;
  private MediaProjectionManager mMediaProjectManager;
  private MediaProjection mMediaProjection;
  private int resultCode;
  private Intent resultData;
  private int mWidth, mHeight, mDensity;
  private Handler imageCaptureHandler;
  private ImageView mFloatingButton, mCrossButton;
  private int initialX, initialY;
  private VirtualDisplay vdisplay;
  private ImageReader mImageReader;
  private VirtualDisplay mVirtualDisplay;
  private DisplayMetrics metrics;

  /**
   * Distance in raw screen pixels a finger may move from the touch-down point before the gesture
   * counts as a drag instead of a tap.
   */
  private final float SCROLL_THRESHOLD = 20;
  private float touchX, touchY;

  /**
   * Set on touch-down and cleared once a move passes SCROLL_THRESHOLD, so lifting the finger after
   * a drag does not take a screenshot.
   */
  boolean onClick;
  /**
   * Number of captures since the service was created; captureScreen uses it to show an
   * interstitial on every 20th capture.
   */
  int count = 0;

  private InterstitialAd mInterstitialAd;
  private MediaActionSound sound;

  @Override
  public void onCreate() {
    super.onCreate();

    //get the view from xml
    LayoutInflater layoutInflater = LayoutInflater.from(this);
    //converting xml into view
    screenShotView = layoutInflater.inflate(R.layout.floating_button, null);
    mFloatingButton = screenShotView.findViewById(R.id.floating_view);
    mCrossButton = screenShotView.findViewById(R.id.close_btn);
    mFloatingButton.setOnTouchListener(this);
    mCrossButton.setOnTouchListener(this);


    params = new WindowManager.LayoutParams();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    } else {
      params.type = WindowManager.LayoutParams.TYPE_PHONE;
    }
    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    params.format = PixelFormat.TRANSLUCENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
    params.gravity = Gravity.TOP | Gravity.LEFT;
    params.x = 0;
    params.y = 100;

    //add the floating view as an overlay via wm
    wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    // The overlay is added before any capture; captureScreen removes it and onImageAvailable or
    // the error path in takeScreenShot adds it again.
    wm.addView(screenShotView, params);

    //get device metrics and display size
    Display display = wm.getDefaultDisplay();
    metrics = new DisplayMetrics();
    // The ImageReader uses the size from getSize, but onImageAvailable crops by the widths and
    // heights in these metrics.
    display.getMetrics(metrics);
    Point size = new Point();
    display.getSize(size);
    mWidth = size.x;
    mHeight = size.y;
    mDensity = metrics.densityDpi;
    sound = new MediaActionSound();
    configureInterstitialAds();

  }

  private void configureInterstitialAds() {
    // Initialize the Mobile Ads SDK.
    MobileAds.initialize(getApplicationContext(), App.AD_INTERSTITIAL_APP_ID);
    mInterstitialAd = new InterstitialAd(this);
    mInterstitialAd.setAdUnitId(App.AD_INTERSTITIAL_ID);
    mInterstitialAd.loadAd(new AdRequest.Builder().build());
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Extras are read only when the intent has no action; otherwise the result code and data from
    // an earlier start are used again.
    if (intent.getAction() == null) {
      resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 12344);
      resultData = intent.getParcelableExtra(EXTRA_RESULT_INTENT);
    }

    mMediaProjectManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

    // The projection is created from the stored permission result; takeScreenShot needs it to
    // create its virtual display.
    mMediaProjection = mMediaProjectManager.getMediaProjection(resultCode, resultData);
    return START_NOT_STICKY;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {

    Log.d(TAG, "Touch detected for > " + view.getId());
    int id = view.getId();
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        onClick = true;
        if (id == R.id.floating_view) {
          //remember the initial position.
          initialX = params.x;
          initialY = params.y;
          //get touched x,y coordinate
          touchX = event.getRawX();
          touchY = event.getRawY();

          return true;
        }
      }
      case MotionEvent.ACTION_UP: {
        Log.d(TAG, "Action up onclick " + onClick);

        if (id == R.id.floating_view) {
          // onClick is still true only when no move passed the threshold, so only a tap captures.
          if (onClick) {
            captureScreen();
          }
          return true;
        } else {
          if (onClick) {
            stopSelf();
          }
        }
      }
      case MotionEvent.ACTION_MOVE: {
        if (id == R.id.floating_view) {
          //calculate X and Y co-ordinates of view
          int x = (int) (Math.abs(event.getRawX()) - Math.abs(touchX));
          int y = (int) (Math.abs(event.getRawY()) - Math.abs(touchY));
          // Example: touch-down at raw x 500, move to 530, so x is 30, which is above 20 and turns
          // the gesture into a drag.
          if (onClick && (Math.abs(x) > SCROLL_THRESHOLD || Math.abs(y) > SCROLL_THRESHOLD)) {
            Log.i(TAG, "movement detected");
            onClick = false;
          }

          //update the icon view x, y co-ordinates on WindowManager via LayoutParams
          params.x = initialX + x;
          params.y = initialY + y;
          wm.updateViewLayout(screenShotView, params);
          return true;
        }
      }
    }

    return false;
  }

  void showInterstitialAds() {
    if (mInterstitialAd.isLoaded()) {
      mInterstitialAd.show();
      // A new ad starts loading straight after one is shown, so a later call can find one ready.
      mInterstitialAd.loadAd(new AdRequest.Builder().build());
    } else {
      Log.d(TAG, "The interstitial wasn't loaded yet.");
    }


  }

  void captureScreen() {

    Log.d(TAG, "Count > " + count);
    count++;

    // With count already incremented, the ad shows on captures 20, 40, 60 and so on.
    if (count % 20 == 0) {
      showInterstitialAds();
    }
    // The overlay stays off screen until the frame arrives, so the screenshot does not show it.
    wm.removeView(screenShotView);
    vibrate(120);
    playShutterSound();
    takeScreenShot();
  }

  void takeScreenShot() {
    Log.d(TAG, "Take screen shot");
    try {
      // A new reader is made for each capture with room for two images; onImageAvailable closes it
      // after the first frame.
      mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);

      imageCaptureHandler = new Handler();
      mVirtualDisplay = mMediaProjection.createVirtualDisplay("screenshot",
          mWidth, mHeight, mDensity, VIRTUAL_DISPLAY_FLAGS,
          mImageReader.getSurface(), null, null);

      // Frames are delivered on a Handler bound to the looper of the thread that calls this
      // method.
      mImageReader.setOnImageAvailableListener(this, imageCaptureHandler);
    } catch (Exception e) {
      // If the reader or the virtual display cannot be set up, the hidden overlay is shown again
      // so the button does not stay gone.
      wm.addView(screenShotView, params);
      showErrorToast();
    }
  }

  private void showErrorToast() {

    // Posting to the main looper lets this be called from any thread and still show the toast on
    // the UI thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), R.string.error_text, Toast.LENGTH_SHORT).show();
      }
    });
  }

  void saveScreenShot(Bitmap bitmap) {
    Log.d(TAG, "Save screen shot " + bitmap);

    String baseDir = Environment.getExternalStorageDirectory().toString();
    // The millisecond timestamp gives each capture its own file name.
    String fileName = "Image-" + System.currentTimeMillis() + ".jpg";
    String path = baseDir + "/ScreenShotApp";

    File mkDir = new File(path);
    mkDir.mkdirs();
    File file = new File(mkDir, fileName);
    // A file left with the same name is deleted first so the new JPEG is written from scratch.
    if (file.exists()) {
      file.delete();
    }

    try (FileOutputStream out = new FileOutputStream(file)) {
      // A JPEG quality of 90 is used; if compress reports failure, the exception sends control to
      // the error toast, and no media scan or success toast follows.
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
        throw new IOException("JPEG not written");
      }
      out.flush();
    } catch (Exception e) {
      e.printStackTrace();
      showErrorToast();
      return;
    }
    //notify the media scanner
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    Uri contentUri = Uri.fromFile(file);
    mediaScanIntent.setData(contentUri);
    this.sendBroadcast(mediaScanIntent);
    Toast.makeText(this, "captured", Toast.LENGTH_SHORT).show();
  }

  private void playShutterSound() {
    sound.play(MediaActionSound.SHUTTER_CLICK);
  }


  // vibrates the device for the given duration in milliseconds
  public void vibrate(int duration) {
    Vibrator vs = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
    vs.vibrate(duration);
  }

  @Override
  public void onImageAvailable(ImageReader reader) {
    Log.d(TAG, "onImageAvailable ");

    //current frame as image
    Image image = reader.acquireLatestImage();

    //image as plane
    Image.Plane[] planes = image.getPlanes();

    //contains the pixel data of current frame
    ByteBuffer buffer = planes[0].getBuffer();

    int pixelStride = planes[0].getPixelStride();
    int rowStride = planes[0].getRowStride();

    //We do this to convert the padded byte to bitmap
    int rowPadding = rowStride - pixelStride * metrics.widthPixels;

    // Dividing the padding by pixelStride turns bytes into pixels, so the example gives a
    // 1088-pixel-wide bitmap that takes the buffer row for row.
    Bitmap paddedBitmap = Bitmap.createBitmap(metrics.widthPixels + rowPadding / pixelStride, metrics.heightPixels, Bitmap.Config.ARGB_8888);
    //copy the pixel item to bitmap
    paddedBitmap.copyPixelsFromBuffer(buffer);

    // The pixels are already copied, so the image and the reader can be closed before the bitmap
    // is cropped.
    image.close();
    reader.close();

    // Cropping back to widthPixels drops the padding columns, so 1088 becomes 1080.
    Bitmap bitmap = Bitmap.createBitmap(paddedBitmap, 0, 0, metrics.widthPixels, paddedBitmap.getHeight());

    paddedBitmap.recycle();
    saveScreenShot(bitmap);
    // The virtual display is released after the save, so each capture uses its own display,
    // created in takeScreenShot.
    mVirtualDisplay.release();
    wm.addView(screenShotView, params);
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "Destroy service");
    super.onDestroy();

    // The overlay is removed when the service stops, and the projection is stopped only if
    // onStartCommand ever created one.
    wm.removeView(screenShotView);
    sound.release();
    if (mMediaProjection != null) {
      mMediaProjection.stop();
    }
  }
}
