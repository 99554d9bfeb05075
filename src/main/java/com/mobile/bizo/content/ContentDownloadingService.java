/*
 * An IntentService that runs one content-download check per intent on its worker thread. It reads
 * the ContentHelper serialized into the intent's extras and gets a ConfigDataManager from it. It
 * then does one of three things: reschedules the alarm if the last successful download is recent,
 * returns if a download is already running, or starts an async download. The download's callbacks
 * forward to the helper's listener and then set the next alarm, after the success gap once data is
 * persisted or after the failure gap otherwise.
 */
package com.mobile.bizo.content;

import android.app.IntentService;
import android.content.Intent;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;

import java.io.InvalidClassException;
import java.util.List;
import java.util.Map;

public class ContentDownloadingService extends IntentService {

    /**
     * ContentHelper.createContentDownloadingServiceIntent stores the helper itself as a
     * Serializable under this key.
     */
    public static final String CONTENT_HELPER_EXTRA_KEY = "contentHelper";
    /**
     * A missing value reads as false; intents fired by the helper's alarm always carry false.
     */
    public static final String DISABLE_NOTIFICATION_KEY = "disableNotification";

    public ContentDownloadingService() {
        super("ContentDownloadingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContentHelper contentHelper = getContentHelperFromExtras(intent);
        
        if (contentHelper == null) {
            Log.e("ContentDownloadingService", "No ContentHelper in intent's extras, aborting");
            return;
        }
        
        ConfigDataManager cdm = contentHelper.getContentDataManager(getApplication());
        
        cdm.setDisableNotification(intent != null && intent.getBooleanExtra(DISABLE_NOTIFICATION_KEY, false));
        
        // Gated by the last successful download; a failed run records no time, so its retry alarm
        // still passes this check. A reboot clears the alarm, so the one for the due download is
        // set again.
        if (!contentHelper.isNextDownloadingNecessary(this)) {
            contentHelper.scheduleDueDownloading(this);
            return;
        }
        
        // This avoids starting a second download on the same manager; no alarm is set here, since
        // the running download's callbacks set one.
        if (cdm.isDownloadInProgress()) {
            return;
        }
        
        // The listener may be null; each callback checks for that.
        final ContentHelper.ContentDataListener listener = contentHelper.getContentDataListener();
        
        cdm.downloadConfigurationAsync(new ConfigDataManager.ConfigDataListener() {
            @Override
            public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager dataManager, List<Map<String, String>> entries) {
            	Log.i("test", "ContentDownloadingService onConfigEntriesObtained");
            	// Whatever list is returned is what gets persisted; without a listener the entries
            	// pass through unchanged.
            	return listener != null ? listener.onContentObtained(getApplicationContext(), dataManager, entries) : entries;
            }

            @Override
            public void onConfigEntriesPersisted(ConfigDataManager dataManager, List<Map<String, String>> entries) {
            	Log.i("test", "ContentDownloadingService onConfigEntriesPersisted");
            	
                if (listener != null) {
                    listener.onContentPersisted(getApplicationContext(), dataManager, entries);
                }
                
                // true saves the current time as the last download time and sets the alarm one
                // success gap later, 24 hours by default.
                contentHelper.scheduleNextDownloading(ContentDownloadingService.this, true);
            }

            @Override
            public void onConfigDownloadingFailed(ConfigDataManager dataManager) {
            	Log.i("test", "ContentDownloadingService onConfigDownloadingFailed");
            	
                if (listener != null) {
                    listener.onConfigDownloadingFailed(getApplicationContext(), dataManager);
                }
                
                // false leaves the last download time unchanged and sets the alarm after the
                // failure gap, one hour by default.
                contentHelper.scheduleNextDownloading(ContentDownloadingService.this, false);
            }
        });
    }
    
    protected ContentHelper getContentHelperFromExtras(Intent intent) {
        ContentHelper cd = null;
        
        if (intent != null && intent.getExtras() != null) {
        	try {
        		// Deserialization problems surface here as a RuntimeException whose cause holds
        		// the real error.
        		cd = (ContentHelper) intent.getExtras().getSerializable(CONTENT_HELPER_EXTRA_KEY);
        	} catch(RuntimeException e) {
        		// A serialized ContentHelper that can't be deserialized (changed or missing class) is only logged
        		if(e.getCause() instanceof InvalidClassException || e.getCause() instanceof ClassNotFoundException) {
        			Log.e("ContentDownloadingService", "getContentHelperFromExtras exception", e);
        		} else {
        			// Any other runtime failure is rethrown unchanged.
        			throw e;
        		}
        	}
        }
        
        // Null when the intent or its extras are missing or deserialization failed; onHandleIntent
        // then logs and aborts.
        return cd;
    }
}
