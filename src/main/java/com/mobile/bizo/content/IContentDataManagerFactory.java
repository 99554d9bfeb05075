/*
 * One method that supplies a ConfigDataManager for the given Application.
 */
package com.mobile.bizo.content;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;

/**
 * Gives ContentDownloadingService the ConfigDataManager of a ContentHelper.
 */
public interface IContentDataManagerFactory {
	ConfigDataManager getConfigDataManager(Application application);
}
