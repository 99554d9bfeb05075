/*
 * Main menu activity that wires image buttons to scanning, calibration, instructions, privacy,
 * rating and store pages, and shows a banner, an interstitial and a once-per-session remote promo
 * dialog. onCreate loads both ads, reads the calibration flag saved by Calibration, and calls
 * ShowAd last. onAdLoaded marks the interstitial ready, so the scan button shows it, and its
 * dismissal opens ultrasound through otworzStart. The back key drives a staged exit: the first
 * press sets exitShown, later presses may show the rate dialog, and back presses re-arm the promo
 * by resetting its preference.
 */
package torromex.xray;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.mobile.bizo.moreapps.MoreAppsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class instruction extends Activity implements InterstitialAdListener {
	/**
	 * Same preferences file as Calibration, so values saved there are read here.
	 */
	public static final String PREFS_NAME = "NakedScannerPrefs";
	/**
	 * False until the first back press in this instance; the rate dialog is only reachable after
	 * it turns true.
	 */
	public boolean exitShown = false;
	public Context context = null;
	public Dialog imageDialog;
	public Boolean done = false;
	public Handler mHandler = new Handler();
	/**
	 * Remote text fetched by ShowAd and parsed into czy, obrazek, link and pakiet.
	 */
	public String textSource = "http://server.example/playMarket/zmasowany.txt";
	public String czy, pakiet, obrazek, link;
	/**
	 * A promo whose pakiet equals this value is skipped.
	 */
	public String app_id = "torromex.bodyscanner";
	public Bundle bundle;
	
	/**
	 * Rate dialog switch: when absent it reads as 1 (show), and the dialog's negative button
	 * stores 0 to stop it.
	 */
	private static final String SHOW_RATE_PREF_KEY = "RATE_SHOW";
	public static final int DATABASE_ERROR_DIALOG = 1;
	public static final int RATE_DIALOG = 2;
	private AlertDialog dbDialog;
	private AlertDialog rateDialog;
	/**
	 * 1 once the interstitial has loaded, 0 otherwise; otworzStart resets it.
	 */
	private int reklamaGotowa=0;
	
	/**
	 * Ad sizes in dp, tried largest first by onCreate through canFit.
	 */
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;

	private static final int MED_BANNER_WIDTH = 480;
	private static final int MED_BANNER_HEIGHT = 60;

	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;
	private com.facebook.ads.AdView adViewFb;
	public com.facebook.ads.InterstitialAd interstitialAdFb;
	
	public void onAdLoaded(Ad arg0) {
		// Marks the interstitial ready so scan_now_Click shows it instead of opening the scanner
		// directly.
		if(interstitialAdFb != null) {
			reklamaGotowa=1;
    	}
	}
	
	public void onAdClicked(Ad arg0) {
		
	}

	public void onError(Ad arg0, AdError arg1) {
	}

	public void onInterstitialDismissed(Ad arg0) {
		// Dismissing the interstitial is what opens the scanner screen.
		otworzStart();
	}

	public void onInterstitialDisplayed(Ad arg0) {
	}

	private void loadInterstitialAd() {
        // Loaded once from onCreate and never reloaded here, so after one display later scan taps
        // go straight to ultrasound.
        interstitialAdFb = new InterstitialAd(this, "INTERSTITIAL_PLACEMENT_ID");
        interstitialAdFb.setAdListener(this);
        interstitialAdFb.loadAd();
        
    }
	
	private ImageButton.OnClickListener open_link_Click = new ImageButton.OnClickListener() {
		public void onClick(View v) {
			// The dialog is dismissed before launching, so if no app handles the URI the exception
			// is swallowed and the dialog is already gone.
			Intent intent=new Intent(Intent.ACTION_VIEW);
		    intent.setData(Uri.parse(link));
		    try{
		        imageDialog.dismiss();
		        startActivity(intent);
		    } catch (ActivityNotFoundException e) {
		    		    	
		    }
		}
	};
	
	private ImageButton.OnClickListener close_Click = new ImageButton.OnClickListener() {
		public void onClick(View v) {
			imageDialog.dismiss();
		}
	};
	
	private boolean isNetworkAvailable() {

	    ConnectivityManager connectivityManager

	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

	    // Any active network the system reports counts as available; ShowAd uses this to skip the
	    // fetch.
	    return activeNetworkInfo != null;

	}
	
	// Downloads a promo definition "czy#..|obrazek#..|link#..|pakiet#.." and shows it in a dialog
	public boolean ShowAd()
	{
		// Stays false on every early return and on any exception; it is set true only once the
		// fetch and parse finish without throwing.
		boolean ok = false;
		
		if(isNetworkAvailable())
		{
		    
		    SharedPreferences settings = getSharedPreferences("zmasowanySett", 0);
		    // Session gate: "0" or a missing key is rewritten to "1" and the fetch proceeds; "1"
		    // returns at once; onKeyDown writes "0" back on a back press. Any other stored value
		    // proceeds unchanged.
		    String nazwaBin = settings.getString("zmasowany", "0");
		    
		    if(nazwaBin.equalsIgnoreCase("0"))
		    {
		    	SharedPreferences.Editor editor = settings.edit();
			    editor.putString("zmasowany", "1");
			    editor.commit();
		    }
		    else if(nazwaBin.equalsIgnoreCase("1"))
		    	return false;
		    
		    try {
			        URL textUrl = new URL(textSource);
			        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(textUrl.openStream()));
	
			        String line;
			        String stringText = "";
			        
			        try {
			        	// Lines are concatenated with no separator, so line breaks in the remote
			        	// text are dropped.
			        	while ((line = bufferReader.readLine()) != null)
			        		stringText += line;
			        } finally {
			        	bufferReader.close();
			        }
			        
			        if(stringText != "")
			        {
			        	// Fields are read by position: czy#1|obrazek#A|link#B|pakiet#C yields czy
			        	// "1", obrazek "A", link "B", pakiet "C". A mismatched key leaves that
			        	// field at its earlier value, and too few fields throws, which the general
			        	// handler below catches.
			        	StringTokenizer tokens = new StringTokenizer(stringText, "|");
			        	
			        	String binString = tokens.nextToken();
			        	StringTokenizer tBin = new StringTokenizer(binString, "#");
			        	String tBin1 = tBin.nextToken();
			        	
			        	if(tBin1.equalsIgnoreCase("czy"))
			        		czy = tBin.nextToken();
			        	
			        	// Only the value "1" enables the promo; anything else returns false.
			        	if(!czy.equalsIgnoreCase("1"))
			        		return false;
			        	
			        	binString = tokens.nextToken();
			        	tBin = new StringTokenizer(binString, "#");
			        	tBin1 = tBin.nextToken();
	
			        	if(tBin1.equalsIgnoreCase("obrazek"))
			        		obrazek = tBin.nextToken();
			        	
			        	binString = tokens.nextToken();
			        	tBin = new StringTokenizer(binString, "#");
			        	tBin1 = tBin.nextToken();
	
			        	if(tBin1.equalsIgnoreCase("link"))
			        		link = tBin.nextToken();
			        	
			        	binString = tokens.nextToken();
			        	tBin = new StringTokenizer(binString, "#");
			        	tBin1 = tBin.nextToken();
	
			        	if(tBin1.equalsIgnoreCase("pakiet"))
			        		pakiet = tBin.nextToken();
			        	
			        	// A promo aimed at this app's own id is not shown.
			        	if(pakiet.equalsIgnoreCase(app_id))
			        		return false;
			    		
			    		imageDialog = new Dialog(this);
			    		
			    		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    		final View layout = inflater.inflate(R.layout.ad_dialog,
			    				  (ViewGroup) findViewById(R.id.layout_root));
			    		
			    		ImageView iv = (ImageView) layout.findViewById(R.id.picview);
						
						imageDialog.setContentView(layout);
						
						ImageButton close_button = (ImageButton) layout.findViewById(R.id.button1);
						
						close_button.setOnClickListener(close_Click);
						
						// The dialog appears before the image is fetched; the picture is set after
						// the synchronous download that follows.
						imageDialog.show();
			    		
			    	    InputStream content = (InputStream)new URL(obrazek).getContent();
			    	    Drawable d = Drawable.createFromStream(content , "src");
			    	    content.close();
			    	    
			    	    iv.setImageDrawable(d);
			    	    
			    	    if(link != "")
			    	    	iv.setOnClickListener(open_link_Click);
			        }
			        
			        ok = true;
		    } catch (MalformedURLException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		}
		
		return ok;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
    {
        // Called by showDialog the first time each id is used; the framework then keeps and reuses
        // the returned dialog.
        switch (id) {
        	// Every way out of this dialog finishes the activity.
        	case DATABASE_ERROR_DIALOG: {
	            this.dbDialog = new AlertDialog.Builder(this).setTitle(R.string.main_dbErrorTitle)
	            .setMessage(R.string.main_dbErrorMessage)
	            .setNeutralButton(R.string.main_dbErrorButton, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    finish();
	                }
	            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                    finish();
	                }
	            }).create();
	                
	            return this.dbDialog;
        	}
        	case RATE_DIALOG: {
	            this.rateDialog = new AlertDialog.Builder(this).setTitle(R.string.main_rateTitle)
	            .setMessage(R.string.main_rateMessage)
	            .setPositiveButton(R.string.main_ratePositive, new DialogInterface.OnClickListener() {
	                // Rating stores nothing, so the dialog can appear again on a later back press.
	                public void onClick(DialogInterface dialog, int which) {
	                	rateApp();
	                }
	            })
	            .setNegativeButton(R.string.main_rateNegative, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// Declining stores 0 under RATE_SHOW, so onKeyDown skips this dialog from
	                	// then on, and the activity closes.
	                	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	                    SharedPreferences.Editor editor = prefs.edit();
	                    editor.putInt(SHOW_RATE_PREF_KEY, 0);
	                    editor.commit();
	                    
	                    finish();
	                }
	            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                    finish();
	                }
	            }).create();
	                
	            return this.rateDialog;
        	}
        }
		// Unknown ids fall to the default, which returns null.
		return super.onCreateDialog(id);
    }
    
    protected boolean canFit(int adWidth) {
		DisplayMetrics dm = null;

		// Converts dp to pixels using the screen density, then compares with the screen width in
		// pixels.
		int adWidthPixel = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources()
						.getDisplayMetrics());
		dm = getResources().getDisplayMetrics();
		return (dm.widthPixels >= adWidthPixel);
	}
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		MoreAppsActivity.downloadData(this);
		
		// Window features must be requested before content is set, so these calls come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.menu);
        
        loadInterstitialAd();
        
        final LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout1);
        adViewFb = new AdView(this, "BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        layout.addView(adViewFb);
        adViewFb.loadAd();
        
        bundle = getIntent().getExtras();
        
        ImageView start = (ImageView)findViewById(R.id.main_start);
        start.setOnClickListener(scan_now_Click);
        
        ImageView info_apps = (ImageView)findViewById(R.id.main_info);
        info_apps.setOnClickListener(info_apps_Click);
        
        ImageView about = (ImageView)findViewById(R.id.main_about);
        about.setOnClickListener(show_instr_Click);
        
        ImageView calibrate = (ImageView)findViewById(R.id.main_calibrate);
        calibrate.setOnClickListener(calibrate_Click);
        
        ImageView like = (ImageView)findViewById(R.id.main_like);
        // Starts the browser only when some installed activity handles the URI; otherwise the tap
        // does nothing rather than throwing.
        like.setOnClickListener(new ImageView.OnClickListener() {
        	public void onClick(View arg0){
            	Uri uri = Uri.parse("http://facebook.com/ExampleDeveloper");
                Intent likeIntent = new Intent(Intent.ACTION_VIEW, uri);
        		
        		
        		if (getPackageManager().queryIntentActivities(likeIntent, 0).size() > 0)
                {
                    startActivity(likeIntent);
                }
        	}
       	});
        
        ImageView rate = (ImageView)findViewById(R.id.main_rate);
        rate.setOnClickListener(new ImageView.OnClickListener() {
        	public void onClick(View arg0){
            	rateApp();
        	}
       	});
        
        ImageView pro = (ImageView)findViewById(R.id.main_pro);
        pro.setOnClickListener(new ImageView.OnClickListener() {
        	public void onClick(View arg0){
            	proVersion();
        	}
       	});
        
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // Calibration.SaveSettings writes this as true; it stays false until calibration has been
        // saved.
        done=settings.getBoolean("cal_done", false);
		
		context = this;
		
		int adWidth = BANNER_AD_WIDTH;
		int adHeight = BANNER_AD_HEIGHT;

		// Picks the widest size that fits: leaderboard, else medium banner, else the 320x50
		// banner. Example: a 1080 px wide screen at density 2.0 fails 728 dp (1456 px) but fits
		// 480 dp (960 px), giving 480x60 dp.
		if (canFit(IAB_LEADERBOARD_WIDTH)) {
			adWidth = IAB_LEADERBOARD_WIDTH;
			adHeight = IAB_LEADERBOARD_HEIGHT;
		} else if (canFit(MED_BANNER_WIDTH)) {
			adWidth = MED_BANNER_WIDTH;
			adHeight = MED_BANNER_HEIGHT;
		}

		// At density 2.0, 480x60 dp becomes 960x120 px; the int cast drops any fraction.
		int adWidthPixels = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources()
						.getDisplayMetrics());
		int adHeightPixels = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, adHeight, getResources()
						.getDisplayMetrics());

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				adWidthPixels, adHeightPixels);
		
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
				adWidthPixels, adHeightPixels);
		
		FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(
				adWidthPixels, adHeightPixels, Gravity.TOP | Gravity.LEFT);
		
		// Runs last, once the menu is built; later calls in the same session return false at once
		// because of the preference gate.
		ShowAd();
    }
	
	public void ShowExitAd() {
		// Only records that the exit step happened; nothing is displayed here.
		if (!exitShown) {
			exitShown = true;
		}
	}
	
	public void ShowMoreAppsAd() {

	}
	
	private void rateApp()
	{
		// Built from the running package name, so it opens this app's own store page.
		Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
		
		try {
			// If no app handles market URIs, the exception is swallowed and the tap does nothing.
			startActivity(rateIntent);
		} catch (ActivityNotFoundException e) {
		}
	}
	
	private void proVersion()
	{
		Uri uri = Uri.parse("market://details?id=torromex.bodyscanner.ar.pro");
        Intent proIntent = new Intent(Intent.ACTION_VIEW, uri);
		
		try {
			startActivity(proIntent);
		} catch (ActivityNotFoundException e) {
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {

    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	SharedPreferences settings2 = getSharedPreferences("zmasowanySett", 0);
    	
		// A positive int under "show" sends every key to default handling, skipping the promo
		// reset and the rate dialog.
		int rate_window = settings.getInt("show", 0);
		
		if(rate_window>0)
		{
			return super.onKeyDown(keyCode, msg);
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
			// Clears the ShowAd gate so the next onCreate may fetch the promo again.
			SharedPreferences.Editor editor = settings2.edit();
		    editor.putString("zmasowany", "0");
		    editor.commit();
		    
			// The first back press only sets exitShown, then reaches default handling below.
			if(exitShown==false)
			{
				ShowExitAd();
			}
			else
			{
				// Defaults to 1, so the rate dialog is offered until the user declines it once.
				int showRate = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt(
		                SHOW_RATE_PREF_KEY, 1);
				
				if(showRate>0)
				{
					showDialog(RATE_DIALOG);
					// The key is consumed, so back does not finish the activity under the dialog.
					return true;
				}
				else
				{
					// With rating declined, this only sets exitShown again, which is already true.
					ShowExitAd();
				}
			}
			
			// Back presses that aren't consumed reach default handling, which leads to the
			// activity closing.
			return super.onKeyDown(keyCode, msg);
		}
		else
		{
			return super.onKeyDown(keyCode, msg);
		}

    }
	
	private ImageView.OnClickListener show_instr_Click = new ImageView.OnClickListener() {
        public void onClick(View arg0){
			// ShowMoreAppsAd has an empty body, so this only opens Instrukcja.
			ShowMoreAppsAd();
			startActivity(new Intent(instruction.this, Instrukcja.class));
        }
   	};
    
    private ImageView.OnClickListener info_apps_Click = new ImageView.OnClickListener() {
    	public void onClick(View arg0){
		   		Uri uri = Uri.parse("http://privacy.example/privacy-policy_bs.html");
		   		Intent privacyIntent = new Intent(Intent.ACTION_VIEW, uri);
		   		
		   		
		   		if (getPackageManager().queryIntentActivities(privacyIntent, 0).size() > 0)
		   	    {
		   	        startActivity(privacyIntent);
		   	    }
			
	        }
	   	};
    
    private ImageView.OnClickListener scan_now_Click = new ImageView.OnClickListener() {
        public void onClick(View arg0){
        	// With the interstitial loaded, the scanner opens later from onInterstitialDismissed;
        	// otherwise it opens now.
        	if(reklamaGotowa > 0)
        		interstitialAdFb.show();
        	else
        	{
        		otworzStart();
        	}
        }
   	};

	private ImageView.OnClickListener calibrate_Click = new ImageView.OnClickListener() {
    	public void onClick(View arg0){
			Intent myIntent = new Intent(instruction.this, Calibration.class);
			startActivity(myIntent);
        }
   	};
   	
   	public void otworzStart()
   	{
   		// Clearing the flag keeps a used interstitial from being shown again on the next scan tap.
   		reklamaGotowa = 0;
   		Intent myIntent = new Intent(instruction.this, ultrasound.class);
		startActivity(myIntent);
   	}
}
