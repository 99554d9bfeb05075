/*
 * Shows the live camera preview behind a hand or foot bitmap and scrolls that bitmap as the device
 * tilts away from calibration values stored in shared preferences. onCreate opens the camera,
 * attaches this activity to the surface holder, adds a banner and decodes the first image. After
 * that, surfaceCreated and surfaceDestroyed open and release the camera, and onResume and onPause
 * start and stop accelerometer updates that arrive in onAccelerationChanged. The buttons change
 * the picture through a context menu, set the scroll step through a dialog, toggle the torch, hide
 * the picture or open a feedback screen.
 */
package torromex.xray;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import torromex.FeedbackLib.feedback;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

/**
 * The activity registers itself both as the surface holder's callback and as the accelerometer
 * listener, so camera and tilt events both arrive here on this instance.
 */
public class ultrasound extends Activity implements AccelerometerListener,
		Callback {

	/**
	 * Assigned near the end of onCreate and read by the accelerometer calls in onResume and
	 * onPause, by the speed dialog and by getContext.
	 */
	private static Context CONTEXT;

	public static final String PREFS_NAME = "RoentgenScannerPrefs";
	/**
	 * Set by the first back press through ShowExitAd; the shown code never clears it.
	 */
	public boolean exitShown = false;

	private Camera mCamera;
	/**
	 * Tracks whether torch mode was last requested; flash_Click flips it and surfaceDestroyed
	 * clears it.
	 */
	private boolean flashOn = false;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private AdView adViewFb;

	/**
	 * Read from the camera in surfaceCreated after the display is attached; stays null if that
	 * step throws.
	 */
	public Camera.Size previewSize = null;

	private RelativeLayout rl = null;

	/**
	 * Scroll offset of the bitmap inside iv, in pixels; it starts at the image centre and moves by
	 * delta on each tilted accelerometer event.
	 */
	private int pos_x = 0;
	private int pos_y = 0;

	private ImageView iv = null;
	private Bitmap bmp = null;

	// Sample size used when decoding the images
	private int sampleSize = 1;

	// variables to store initial accelerometer values
	public int cal_x = 0;
	/**
	 * Both default to 0 when no calibration has been saved, so raw readings are then compared
	 * against zero.
	 */
	public int cal_y = 0;

	// size and position of the image view
	private int view_width = 0;
	/**
	 * A width of 0 also means "not measured yet": the first accelerometer event reads the real
	 * view size, because a view has no size until layout.
	 */
	private int view_height = 0;
	private int view_x = 0;
	private int view_y = 0;

	/**
	 * Reset every time a bitmap is decoded; the scroll limit on each axis is the image size minus
	 * the view size.
	 */
	public int image_width = 0;
	public int image_height = 0;

	public int screen_width = 0;
	public int screen_height = 0;

	// defines the speed of image scrolling
	public int delta = 2;

	// Scroll speed dialog
	public Dialog dialog = null;
	
	/**
	 * Ad sizes in dp. onCreate takes the largest that canFit allows, e.g. a 600 px wide screen at
	 * density 1.0 rejects 728 and takes 480 by 60.
	 */
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int MED_BANNER_HEIGHT = 60;
	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * Runs each time the surface appears, so a camera released in surfaceDestroyed is reopened
	 * here.
	 */
	@Override
	@SuppressLint("NewApi")
	public void surfaceCreated(SurfaceHolder holder) {
		// The camera released with the surface is opened again when the surface comes back.
		if (mCamera == null) {
			try {
				mCamera = Camera.open();
			} catch (Exception e) {}
		}
		if (mCamera != null) {

			// Reapplying the current parameters and stopping any running preview sit in their own
			// try, so a failure there still lets the next block attach the display.
			try {
				Camera.Parameters params = mCamera.getParameters();
				mCamera.setParameters(params);
				mCamera.stopPreview();
			} catch (Exception e) {
			}

			try {
				mCamera.setPreviewDisplay(holder);
				previewSize = mCamera.getParameters().getPreviewSize();
				mCamera.startPreview();
			} catch (Exception e) {
			}

		} else {
			Toast.makeText(getApplicationContext(), "Camera not available!",
					Toast.LENGTH_LONG).show();
			// Reached only when both onCreate and this method failed to open the camera.
			finish();
		}
	}

	// Stop the camera
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// If the camera was never opened, the null pointer exception is swallowed. Setting mCamera
		// to null after release makes the next surfaceCreated open a fresh camera.
		try {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			// The torch goes out with the released camera.
			flashOn = false;
		} catch (Exception e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// CONTEXT is already set here, because onCreate always runs before onResume.
		if (AccelerometerManager.isSupported(CONTEXT)) {
			AccelerometerManager.startListening(this, CONTEXT);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (AccelerometerManager.isListening()) {
			AccelerometerManager.stopListening();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The accelerometer is started on every resume and stopped on every pause.
		if (AccelerometerManager.isListening()) {
			AccelerometerManager.stopListening();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Only records that the exit step happened; nothing is displayed.
	 */
	public void ShowExitAd() {
		if (!exitShown) {
			exitShown = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only marks exitShown and then falls through to super, so the normal back handling
		// still runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (!exitShown) {
				ShowExitAd();
			}
		} else if ((keyCode == KeyEvent.KEYCODE_HOME)) {
			// Ends the whole process; returning false is never reached in practice.
			System.exit(0);
			return false;
		}
		return super.onKeyDown(keyCode, event);

	}

   	@Override
	public void onShake(float force) {
	}

	// Here image rolling occurs
	@Override
	public void onAccelerationChanged(float x, float y, float z) {
		// Centring example: screen width 1080 and view width 800 give view_x = 140.
		if (view_width == 0) {
			view_width = iv.getWidth();
			view_height = iv.getHeight();
			view_x = (screen_width - view_width) / 2;
			view_y = (screen_height - view_height) / 2;
		}
		// tilt on the X axis scrolls the image vertically
		if (x - cal_x > 1.0f) {
			if (iv.getScrollY() < (image_height - view_height)) {
				pos_y = pos_y + delta;
			}

		}
		else if (x - cal_x < -1.0f) {
			if (iv.getScrollY() > 0) {
				pos_y = pos_y - delta;
			}

		}
		// tilt on the Y axis scrolls the image horizontally
		if (y - cal_y > 1.0f) {
			// Horizontal movement stops once scrollX reaches image_width minus view_width, e.g.
			// 1600 - 800 = 800.
			if (iv.getScrollX() < (image_width - view_width)) {
				pos_x = pos_x + delta;
			}

		}
		else if (y - cal_y < -1.0f) {
			if (iv.getScrollX() > 0) {
				pos_x = pos_x - delta;
			}
		}

		// Applied on every event, even when neither position changed.
		iv.scrollTo(pos_x, pos_y);

	}
	
	/**
	 * Converts dp to pixels with the screen density. At density 2.0, 728 dp becomes 1456 px, which
	 * fits only if the screen is at least 1456 px wide.
	 */
	protected boolean canFit(int adWidth) {
	    int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth,
	            getResources().getDisplayMetrics());

	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    return metrics.widthPixels >= adWidthPx;
	}

	// Called when the activity is first created. This is where you should do
	// all of your normal static set up: create views, bind data to lists, and
	// so on. This method is passed a Bundle object containing the activity's
	// previous state, if that state was captured.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		try{
			// If opening the camera fails, mCamera stays null, and surfaceCreated then tries once
			// more, shows a message and closes the activity.
			mCamera = Camera.open();
		} catch (Exception e){}

		surfaceView = (SurfaceView) findViewById(R.id.surface_camera);
		surfaceHolder = surfaceView.getHolder();
		// we want to enable the preview without having to have user to actively
		// create it
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// This registration is what makes the activity's surfaceCreated and surfaceDestroyed run.
		surfaceHolder.addCallback(this);
		
		int adWidth = BANNER_AD_WIDTH;
		int adHeight = BANNER_AD_HEIGHT;
		if (canFit(IAB_LEADERBOARD_WIDTH)) {
		    adWidth = IAB_LEADERBOARD_WIDTH;
		    adHeight = IAB_LEADERBOARD_HEIGHT;
		}
		else if (canFit(MED_BANNER_WIDTH)) {
		    adWidth = MED_BANNER_WIDTH;
		    adHeight = MED_BANNER_HEIGHT;
		}
		int adSizeWidthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth,
		      getResources().getDisplayMetrics());
		int adSizeHeightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight,
		      getResources().getDisplayMetrics());
		
		RelativeLayout.LayoutParams adParams1 = new RelativeLayout.LayoutParams(adSizeWidthPixels, adSizeHeightPixels);
		FrameLayout.LayoutParams adParams2 = new FrameLayout.LayoutParams(adSizeWidthPixels, adSizeHeightPixels, Gravity.LEFT | Gravity.TOP);
		LinearLayout.LayoutParams adParams3 = new LinearLayout.LayoutParams(adSizeWidthPixels, adSizeHeightPixels);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		
		// The banner goes into linearLayout1 and starts loading at once.
		adViewFb = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
		adLayout.addView(adViewFb);
		adViewFb.loadAd();

		// Restore preferences of (initial) accelerometer values
		SharedPreferences settings = getSharedPreferences(Calibration.PREFS_NAME,
				MODE_PRIVATE);
		// Calibration values come from the preferences file named in Calibration, not from this
		// class's PREFS_NAME.
		cal_x = settings.getInt("cal_x", 0);
		cal_y = settings.getInt("cal_y", 0);

		System.gc();

		iv = (ImageView) findViewById(R.id.baby);
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Purgeable pixels can be reclaimed under memory pressure. The 16 KB array is decode
		// scratch space, and a sample size of 1 keeps full resolution.
		o.inPurgeable = true;
		o.inTempStorage = new byte[16 * 1024];
		o.inSampleSize = sampleSize;

		// By default we show right hand
		if (bmp != null) {
			bmp.recycle();
		}
		bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.prawareka, o);

		iv.setImageBitmap(bmp);

		// Start at the image centre, e.g. a 2000 by 1600 bitmap scrolls to (1000, 800).
		pos_x = bmp.getWidth() / 2;
		pos_y = bmp.getHeight() / 2;
		iv.scrollTo(pos_x, pos_y);
		image_width = bmp.getWidth();
		image_height = bmp.getHeight();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		screen_width = display.getWidth();
		screen_height = display.getHeight();

		// Set after the views exist so the dialog and accelerometer code get a fully created
		// activity.
		CONTEXT = this;

		// Image change button
		ImageView change_image = (ImageView) findViewById(R.id.scan_pic);
		change_image.setOnClickListener(change_image_Click);
		// Needed so that openContextMenu in change_image_Click shows the menu built in
		// onCreateContextMenu.
		registerForContextMenu(change_image);
		// Image scroll speed button
		ImageView speed_image = (ImageView) findViewById(R.id.scan_speed);
		speed_image.setOnClickListener(change_speed_Click);
		// Flash button
		ImageView flash_image = (ImageView) findViewById(R.id.scan_flash);
		flash_image.setOnClickListener(flash_Click);
		// Turnoff button
		ImageView turnoff_button = (ImageView) findViewById(R.id.turnoff_button);
		turnoff_button.setOnClickListener(turnoff_Click);
		// Feedback button
		ImageView feedback_button = (ImageView) findViewById(R.id.scan_feedback);
		feedback_button.setOnClickListener(feedback_Click);
	}

	public static Context getContext() {
		return CONTEXT;
	}

	/**
	 * Item ids 0 to 3 come from onCreateContextMenu. Each choice recycles the current bitmap
	 * before decoding the next one, so only one image is held at a time.
	 */
	private MenuItem.OnMenuItemClickListener menuItemClick = new MenuItem.OnMenuItemClickListener() {
    	
        @Override
        public boolean onMenuItemClick(MenuItem m) {
            System.gc();
            Options o = new Options();
			o.inPurgeable = true;
			o.inSampleSize = sampleSize;
			o.inTempStorage = new byte[16 * 1024];
            
    		switch (m.getItemId()) {
            case 0:
				if (bmp != null) {
					bmp.recycle();
				}
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.prawareka, o);
				iv.setImageBitmap(bmp);

				image_width = bmp.getWidth();
				image_height = bmp.getHeight();
				pos_x = bmp.getWidth() / 2;
				pos_y = bmp.getHeight() / 2;
				iv.scrollTo(pos_x, pos_y);
				break;
			case 1:
				if (bmp != null) {
					bmp.recycle();
				}
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.lewareka, o);
				iv.setImageBitmap(bmp);

				image_width = bmp.getWidth();
				image_height = bmp.getHeight();
				pos_x = bmp.getWidth() / 2;
				pos_y = bmp.getHeight() / 2;
				iv.scrollTo(pos_x, pos_y);
				break;
			case 2:
				if (bmp != null) {
					bmp.recycle();
				}
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.prawastopa, o);
				iv.setImageBitmap(bmp);
				image_width = bmp.getWidth();
				image_height = bmp.getHeight();
				pos_x = bmp.getWidth() / 2;
				// Feet start a quarter of the way down instead of at the centre, e.g. a height of
				// 1600 gives pos_y = 400.
				pos_y = bmp.getHeight() / 4;
				iv.scrollTo(pos_x, pos_y);
				break;
			case 3:
				if (bmp != null) {
					bmp.recycle();
				}
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.lewastopa, o);
				iv.setImageBitmap(bmp);
				image_width = bmp.getWidth();
				image_height = bmp.getHeight();
				pos_x = bmp.getWidth() / 2;
				pos_y = bmp.getHeight() / 4;
				iv.scrollTo(pos_x, pos_y);
				break;
            }
        return true;
        }
     };
	

	// Defines the action for flash button
	private OnClickListener flash_Click = new OnClickListener() {

		// Flash modes are set only on ECLAIR or newer. Any exception, such as a missing camera, is
		// swallowed and the torch stays as it was.
		@SuppressLint("NewApi")
		@Override
		public void onClick(View arg0) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
					// toggle flash
					flashOn = !flashOn;
					Parameters p = mCamera.getParameters();
					if (!flashOn) {
						p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					} else {
						p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					}

					// Apply new flash setting
					mCamera.setParameters(p);

					// The preview is restarted after the new parameters are applied.
					mCamera.startPreview();

				}
			} catch (Exception e) {
			}
		}

	};

	// Turnoff button action
	private OnClickListener turnoff_Click = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Toggles only the overlay between VISIBLE and GONE; the camera preview keeps running
			// underneath.
			if (iv.getVisibility() == View.VISIBLE) {
				iv.setVisibility(View.GONE);
			} else {
				iv.setVisibility(View.VISIBLE);
			}
		}

	};

	// Change scroll speed action
	private OnClickListener change_speed_Click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each click builds a new dialog; the field keeps the latest one so ok_button_Click
			// can dismiss it. The seek bar starts at the current delta.
			dialog = new Dialog(ultrasound.CONTEXT);
			dialog.setContentView(R.layout.speed);
			Button ok_Button = (Button) dialog.findViewById(R.id.speed_ok_button);
			ok_Button.setOnClickListener(ok_button_Click);
			
			SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekBar1);  
			seekBar.setKeyProgressIncrement(1);
			seekBar.setProgress(delta);
			seekBar.setOnSeekBarChangeListener(seekBarChanged);
			dialog.setTitle("Scroll Speed");
			dialog.show();

		}

	};
	
	// Change scroll speed action
	private android.widget.SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromuser) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
					// delta changes only when the finger lifts. Progress 0 maps to 1 so tilting
					// always moves the image, e.g. 0 gives 1 and 5 gives 5.
					int progress = seekbar.getProgress();
					if (progress > 0) {
						delta = progress;
					} else {
						delta = 1;
					}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar sb) {
			}
		};

		private OnClickListener ok_button_Click = new OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();				
			}

		};
		
	private OnClickListener change_image_Click = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// Shows the menu registered for this view in onCreate.
			openContextMenu(v);

		}
	};

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

     	//here you set the menu items
		if (v.getId() == R.id.scan_pic) {
			menu.setHeaderIcon(android.R.drawable.ic_menu_more);
			menu.setHeaderTitle("Select Image");
			MenuItem m = menu.add(Menu.NONE, 0, Menu.NONE, "Right hand");
			m.setOnMenuItemClickListener(menuItemClick);

			m = menu.add(Menu.NONE, 1, Menu.NONE, "Left hand");
			m.setOnMenuItemClickListener(menuItemClick);

			m = menu.add(Menu.NONE, 2, Menu.NONE, "Right foot");
			m.setOnMenuItemClickListener(menuItemClick);

			m = menu.add(Menu.NONE, 3, Menu.NONE, "Left foot");
			m.setOnMenuItemClickListener(menuItemClick);
		}
                
    	// Called last, after this activity's items are added.
    	super.onCreateContextMenu(menu, v, menuInfo);
    }
    private OnClickListener feedback_Click =     	
            new OnClickListener() {
                    @Override
                    public void onClick(View v) {
						// Open feedback screen
						Intent myIntent = new Intent(ultrasound.this,feedback.class) ;
    	    	     	Bundle bundle= new Bundle(); 
    	       	    	bundle.putString("tab", "feedback"); 
    	               	myIntent.putExtras(bundle); 
    	                startActivity(myIntent);
    	                System.exit(0);
                      
                    }
                    
            };
  
}
