/*
 * Builds on demand a small dialog with no title that holds one app ad picked at random by the
 * application, and sends the user to that ad's link when tapped. The application object must be an
 * AppLibraryApp.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.bizo.adbutton.AppAdButtonData;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.Log;

/**
 * Activity that can show, over itself, a window with one app ad of the application's
 * AppLibraryApp.getRandomAppAdButtonData(), shown by AdManager when no fullscreen ad is ready.
 */
public class AdsWindowActivity extends Activity {

	public static final String[] DEFAULT_CONFIG_ADDRESSES = new String[] {
			"http://config.example/more_apps/adsWindowConfig.txt"
	};

	protected Dialog adsWindow;

	/**
	 * Shows the ad's icon and text; tapping the ad opens its link and closes the window. With no
	 * ad data nothing shows.
	 */
	public void showAdsWindow() {
		// The cast throws ClassCastException if the app's Application class is not an
		// AppLibraryApp.
		final AppAdButtonData data = ((AppLibraryApp) getApplication()).getRandomAppAdButtonData();
		if (data == null) {
			return;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		ImageView icon = new ImageView(this);
		icon.setImageBitmap(data.loadIconBitmap(this));
		layout.addView(icon);
		TextView text = new TextView(this);
		text.setText(data.getText(this));
		layout.addView(text);

		// Kept in a field so that the click listener built below can dismiss this exact dialog.
		adsWindow = new Dialog(this);
		// Android requires requestWindowFeature to be called before setContentView.
		adsWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adsWindow.setContentView(layout);
		// The listener is set on the whole layout. The icon and text are not clickable by default,
		// so a tap on either one reaches this listener.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The window is dismissed first, so it is gone even when no activity can open the
				// link.
				adsWindow.dismiss();
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getLink())));
				} catch (ActivityNotFoundException e) {
					Log.e("AdsWindowActivity", "No activity for " + data.getLink(), e);
				}
			}
		});
		adsWindow.show();
	}
}
