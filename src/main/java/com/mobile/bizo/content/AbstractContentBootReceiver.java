package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the content downloading service on every broadcast it receives; the subclass decides
 * which helper, if any.
 */
public abstract class AbstractContentBootReceiver extends BroadcastReceiver {

	/**
	 * Method should return ContentHelper object which will be used to start the content downloading service
	 * @param context
	 * @return the ContentHelper, or null to skip starting the service
	 */
	public abstract ContentHelper getContentHelper(Context context);

	@Override
	public void onReceive(Context context, Intent intent) {		
		ContentHelper contentHelper = getContentHelper(context);
		
		if(contentHelper != null) {
			contentHelper.startContentDownloadingService(context);
		}
	}

}
