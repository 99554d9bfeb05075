/*
 * A TextView that refits its font size whenever its text or size changes, up to 50sp and 100 lines
 * by default. Unlike TextFitButton, it leaves padding untouched. It can also be set to fit by
 * height only, so that going over the line limit does not force a smaller size.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mobile.bizo.widget.TextFitView.ITextFitView;
import com.mobile.bizo.widget.TextFitView.OnTextSizeChangedListener;

public class TextFitTextView extends TextView implements ITextFitView {
  public interface OnTextSizeChanged {
    void onChange(float size);
  }

  protected OnTextSizeChangedListener listener;
  protected float maxSize = 50;
  protected int maxLines = 100;
  /**
   * When true, only the height of the first maxLines lines is checked, and extra lines do not
   * shrink the text.
   */
  protected boolean fitOnlyHeight = false;

  public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public TextFitTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public TextFitTextView(Context context) {
    super(context);
  }

  @Override
  public void setMaxSize(float max) {
    this.maxSize = max;
  }
  
  public void setOnTextSizeChangedListener(OnTextSizeChangedListener listener) {
    this.listener = listener;
  }

  public void setMaxLines(int maxLines) {
    this.maxLines = maxLines;
  }

  public boolean isFitOnlyHeight() {
    return fitOnlyHeight;
  }

  public void setFitOnlyHeight(boolean onlyHeight) {
    this.fitOnlyHeight = onlyHeight;
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    fitTextInView();
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    fitTextInView();
    super.onSizeChanged(w, h, oldw, oldh);
  }

  /**
   * Uses the view's current size minus its padding, so nothing changes before the first layout.
   */
  protected void fitTextInView() {
    TextFitView.fitTextInView(this, maxSize, maxLines, fitOnlyHeight, listener);
  }
}
