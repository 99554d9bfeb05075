/*
 * Receives file events from Android's FileObserver for one path and turns each event code into a
 * readable name. It passes the code, the name, the event's own path and the watched path to each
 * registered callback, in array order. The two nested callbacks write this as one log line, one
 * through LoggerSP with an optional tag prefix and one through Log.i. Events only arrive after
 * FileObserver's startWatching has been called.
 */
package com.mobile.bizo.common;

import android.os.FileObserver;

import java.util.Locale;

/**
 * Simple utility class for using with FileObserver.
 */
public class FileLogObserver extends FileObserver {
	/**
	 * Basic logger implementation
	 */
	public static class LoggerSPEventCallback implements EventCallback {
		protected String format;		
		protected LoggerSP logger;
		
		public LoggerSPEventCallback(LoggerSP logger, final String tag) {
			this.logger = logger;
			
			// A null tag gives the bare format; a tag such as "FS" gives "FS %s : %s : %s".
			format = ((tag != null)?tag + " ":"") + "%s : %s : %s";
		}
		
		@Override
		public void onEvent(final int event, final String eventName, final String path, final String filePath) {			
			// Arguments go in the order watched path, event name, event path.
			logger.log(String.format(Locale.US, format, filePath, eventName, path));
		}		
	}
	
	/**
	 * Basic logger implementation
	 */
	public static class LogEventCallback implements EventCallback {		
		protected String tag;
		
		public LogEventCallback(final String tag) {
			this.tag = tag;
		}
		
		@Override
		public void onEvent(final int event, final String eventName, final String path, final String filePath) {
			// Same layout as the LoggerSP callback, but the tag is passed to Log.i instead of
			// being written into the text.
			Log.i(tag, filePath + " : " + eventName + " : " + path);
		}		
	}
	
	public static interface EventCallback {
		/**
		 * path comes straight from FileObserver and may be null for events on the watched path
		 * itself.
		 */
		void onEvent(final int event, final String eventName, final String path, final String filePath);
	}
	
	public static int MASK_ALL_EXCEPT_ACCESS = 0xFFE;
	
	protected EventCallback[] callbacks;
	protected String filePath;
	
	public FileLogObserver(final String path, final EventCallback... callbacks) {
		super(path);
		
		filePath = path;
		// An empty varargs call stores an empty array; an explicit null is stored as null, which
		// onEvent checks for.
		this.callbacks = callbacks;
	}
	
	public FileLogObserver(final String path, final int mask, final EventCallback... callbacks) {
		super(path, mask);
		
		filePath = path;
		this.callbacks = callbacks;
	}

	@Override
	public void onEvent(int event, String path) {
		if(callbacks != null) {
			// The name is worked out once per event and shared by all callbacks.
			String eventName = getEventName(event);
			
			for(EventCallback c : callbacks) {
				c.onEvent(event, eventName, path, filePath);
			}			
		}
	}

	protected String getEventName(final int event) {
		String eventName;
		
		// Only exact values match, so an event code with extra bits set falls to default and
		// becomes "UNKNOWN_" followed by the code in decimal.
		switch (event) {
		case FileObserver.ACCESS:
			eventName = "ACCESS";
			break;
		case FileObserver.ATTRIB:
			eventName = "ATTRIB";
			break;
		case FileObserver.CLOSE_NOWRITE:
			eventName = "CLOSE_NOWRITE";
			break;
		case FileObserver.CLOSE_WRITE:
			eventName = "CLOSE_WRITE";
			break;
		case FileObserver.CREATE:
			eventName = "CREATE";
			break;
		case FileObserver.DELETE:
			eventName = "DELETE";
			break;
		case FileObserver.DELETE_SELF:
			eventName = "DELETE_SELF";
			break;
		case FileObserver.MODIFY:
			eventName = "MODIFY";
			break;
		case FileObserver.MOVED_FROM:
			eventName = "MOVED_FROM";
			break;
		case FileObserver.MOVED_TO:
			eventName = "MOVED_TO";
			break;
		case FileObserver.MOVE_SELF:
			eventName = "MOVE_SELF";
			break;
		case FileObserver.OPEN:
			eventName = "OPEN";
			break;
		case 0x8000: // watch removed (inotify IN_IGNORED)
			eventName = "WATCH_REMOVED";
			break;
		default:
			eventName = "UNKNOWN_"+event;
		}
		
		return eventName;
	}
}
