/*
 * Shows live accelerometer readings, rounded to whole numbers and offset by stored calibration
 * values, and lets the user capture and save new offsets. AccelerometerManager feeds
 * onAccelerationChanged while the activity is resumed. The calibrate button copies the latest
 * rounded X and Y into the offsets. The done button writes them to shared preferences and closes
 * the screen.
 */
package torromex.xray;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class Calibration extends Activity
implements AccelerometerListener {
    
    public static final String PREFS_NAME = "NakedScannerPrefs";

    /**
     * Set in onCreate, which runs before onResume, so the sensor check there receives this
     * activity; being static, getContext returns the last created instance.
     */
    private static Context CONTEXT;
    public int cal_x=0;
	public int cal_y=0;
	public int cal_z=0;
	/**
	 * Latest rounded reading per axis, kept so the calibrate button can capture it.
	 */
	public int acc_x=0;
	public int acc_y=0;
	public int acc_z=0;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	protected void onResume() {   
		super.onResume(); 
		
    	// Listening is tied to the resumed state: it starts here and stops in onPause and
    	// onDestroy.
    	if(AccelerometerManager.isSupported(CONTEXT)) {
    		AccelerometerManager.startListening(this, CONTEXT);
    	}
    }
    
    protected void onPause() {
    	super.onPause();
    	
    	if(AccelerometerManager.isListening()) {
    		AccelerometerManager.stopListening();
    	}
    }
    
    protected void onDestroy() {
    	super.onDestroy();
    	
    	if(AccelerometerManager.isListening()) {
    		AccelerometerManager.stopListening();
    	}
    }
    public static Context getContext() {
        return CONTEXT;
    }
    
    public void onShake(float force) {
    }
    
    public void onAccelerationChanged(float x, float y, float z) {
		// Example: x = 3.6 rounds to 4; with cal_x = 1 the label reads "X: 3". cal_z is never
		// taken from a reading, so Z shows the raw rounded value.
		acc_x=Math.round(x);
		acc_y=Math.round(y);
		acc_z=Math.round(z);
		
		((TextView) findViewById(R.id.c_x)).setText("X: " + String.valueOf(Math.round(x)-cal_x));
        ((TextView) findViewById(R.id.c_y)).setText("Y: " + String.valueOf(Math.round(y)-cal_y));
        ((TextView) findViewById(R.id.c_z)).setText("Z: " + String.valueOf(Math.round(z)-cal_z));
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calibration);
        
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// Only X and Y offsets are stored; missing keys default to 0, meaning no correction.
		cal_x=settings.getInt("cal_x", 0);
        cal_y=settings.getInt("cal_y", 0);
        
        Button calibrate_button = (Button) findViewById(R.id.calibrate_button);
		calibrate_button.setOnClickListener(calibrate_Click);
        
		Button done_button = (Button) findViewById(R.id.done_button);
		done_button.setOnClickListener(done_Click);
		
		CONTEXT = this;
    }
    
    private OnClickListener calibrate_Click = new OnClickListener() {
		public void onClick(View v) {
			// Captures the last event's values; before any event arrives these are still 0.
			cal_x=acc_x;
			cal_y=acc_y;
		}
	};
	
	private OnClickListener done_Click = new OnClickListener() {
		public void onClick(View v) {
			SaveSettings();
			
			finish();
		}
	};
	
	public void SaveSettings() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    
	    editor.putInt("cal_x", cal_x);
	    editor.putInt("cal_y", cal_y);
	    // The menu activity reads cal_done at startup to learn that calibration has been saved.
	    editor.putBoolean("cal_done", true);

	    editor.commit();
	}
}
