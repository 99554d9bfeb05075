/*
 * Shows a popup with a message and an OK button at the bottom of the screen. When the user taps
 * that button, a flag is saved in private shared preferences so that the popup can be skipped
 * later. The constructor sizes the window to the full display width and a fraction of the display
 * height, inflates the layout, wires the button, and takes the activity's content view as the
 * anchor. Both show and showDelayed post their work to the anchor's queue, so the window appears
 * after the call returns. The hidden flag is stored under hiddenKeyInPrefs, so popups built with
 * different keys are tracked separately.
 */
package com.mobile.bizo.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.Log;

import java.lang.reflect.InvocationTargetException;

public class InfoPopup {
    /**
     * Popups made with the one-argument constructor all share the hidden flag stored under this
     * key.
     */
    public static final String DEFAULT_PREFS_HIDDEN_KEY = "defaultPopupHidden";
    
    private static final String PREFERENCES_NAME = "InfoPopupPreferences";
    private static final int SHOW_DELAY_MS = 500;
    /**
     * If the first call to showDelayed passes retryNumber 0, this allows at most three more
     * attempts, with retryNumber 1, 2 and 3.
     */
    private static final int MAX_SHOW_RETRY_COUNT = 3;

    protected PopupWindow window;
    protected TextFitTextView textView;
    protected TextFitButton dismissButton;
    protected View anchorView;

    protected View popupView;
    /**
     * Kept because showDelayed shifts the popup up by its height.
     */
    protected Point windowSize;
    /**
     * Holds the width of a side navigation bar or the height of a bottom one, and is (0,0) when no
     * bar is detected.
     */
    protected Point navBarSize;
    
    protected SharedPreferences preferences;
    protected String hiddenKeyInPrefs;

    public InfoPopup(Activity activity) {
        this(activity, DEFAULT_PREFS_HIDDEN_KEY);
    }

    public InfoPopup(Activity activity, String hiddenKeyInPrefs) {
        preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.hiddenKeyInPrefs = hiddenKeyInPrefs;

        navBarSize = getNavigationBarSize(activity);
        int displayWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int displayHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // A portrait display (taller than wide) gets 20% of the height and any other gets 15%; for
        // example, 1080x1920 gives a 1080x384 window.
        float sizePercent = displayHeight > displayWidth ? 0.2f : 0.15f;
        int windowHeight = (int)(displayHeight * sizePercent);
        windowSize = new Point(displayWidth, windowHeight);
        
        // Inflated without a parent; the PopupWindow below sets its size.
        popupView = activity.getLayoutInflater().inflate(R.layout.info_popup, null); 
        // The last argument makes the window not focusable.
        window = new PopupWindow(popupView, windowSize.x, windowSize.y, false);

        textView = (TextFitTextView)popupView.findViewById(R.id.info_text);
        // Lets links inside the message text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        setDefaultText();

        dismissButton = (TextFitButton)popupView.findViewById(R.id.info_dismiss);
        setDefaultDismissText();

        // Only this button saves the hidden flag; calling dismiss() from code leaves it unset, so
        // showIfNotHiddenPreviously will show the popup again.
        dismissButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setHidden(true);
                dismiss();
            }
        });

        // show and showDelayed post their runnables to this view and place the window relative to
        // it.
        anchorView = activity.findViewById(android.R.id.content);
    }
    
    /**
     * A visible popup is dismissed and shown again with the new size; since show posts, it
     * reappears on a later pass of the message queue.
     */
    public void setSize(int width, int height) {
        windowSize.set(width, height);
        window.setWidth(width);
        window.setHeight(height);
        
        if(window.isShowing()) {
            dismiss();
            show();
            anchorView.postInvalidate();
        }
    }
    
    public void setDefaultText() {
        setText(R.string.info_popup_message);
    }
    
    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setDefaultDismissText() {
        setDismissText(android.R.string.ok);
    }
    
    public void setDismissText(int resId) {
        dismissButton.setText(resId);
    }
    
    /**
     * Returns true when a show was requested; the window itself appears later, when the posted
     * runnable runs.
     */
    public boolean showIfNotHiddenPreviously() {
        if(!isHidden()) {
            show();
            return true;
        }
        
        return false;
    }

    /**
     * Defers showAtLocation until the anchor's message queue runs the runnable on the UI thread.
     */
    public void show() {
        anchorView.post(new Runnable() {
            
            @Override
            public void run() {
                window.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                Log.i("test", "anchorView post");
            }
        });
    }
    
    protected void showDelayed(long delay, int retryNumber) {
        // Shows the popup over the bottom of the anchor; retries if it ended up above the anchor
        anchorView.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                // showAsDropDown puts the popup's top at the anchor's bottom plus this offset, so
                // for a height of 384 the offset is -385 and the popup ends one pixel above the
                // anchor's bottom edge.
                window.showAsDropDown(anchorView, 0, -windowSize.y - 1);
                
                // isAboveAnchor is true when the window could not fit below and was flipped above
                // the anchor; it is then dismissed and tried again SHOW_DELAY_MS later.
                if(window.isAboveAnchor() && retryNumber < MAX_SHOW_RETRY_COUNT) { 
                    dismiss();
                    showDelayed(SHOW_DELAY_MS, retryNumber + 1);
                }
            }
        }, delay);
    }

    public void dismiss() {
        window.dismiss();
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    protected boolean isHidden() {
        // Returns false when the key was never written.
        return preferences.getBoolean(hiddenKeyInPrefs, false);
    }

    protected void setHidden(boolean hidden) {
        // apply writes to disk in the background, but the in-memory value changes at once, so
        // isHidden sees it right away.
        preferences.edit().putBoolean(hiddenKeyInPrefs, hidden).apply();
    }

    /**
     * Compares the usable display size with the real one: a width gap means a side bar and a
     * height gap means a bottom bar. For example, real 1080x1920 and usable 1080x1794 give
     * (1080,126); below API 14, or when the sizes match, the result is (0,0).
     */
    protected Point getNavigationBarSize(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Point appUsableSize = getAppUsableScreenSize(context);
            Point realScreenSize = getRealScreenSize(context);

            if (appUsableSize.x < realScreenSize.x) {
                return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
            }

            if (appUsableSize.y < realScreenSize.y) {
                return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
            }
        }

        return new Point();
    }

    @SuppressLint("NewApi")
    private Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    @SuppressLint("NewApi")
    private Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                size.x = (Integer)Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer)Display.class.getMethod("getRawHeight").invoke(display);
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
            catch (NoSuchMethodException e) {
            }
        }

        return size;
    }
}
