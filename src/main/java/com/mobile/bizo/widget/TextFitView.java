/*
 * Static helpers shared by both fit views. One turns relative padding into pixels. The other finds
 * the largest whole sp font size, no bigger than a maximum, whose StaticLayout fits the view's
 * content area. Fitting steps down 1sp at a time and builds a new layout at each step. It then
 * applies the size to the view and calls the listener only when the result differs from the
 * maximum. RelPadding values are read from the TextFitButton styleable attributes.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.mobile.bizo.applibrary.R;

public class TextFitView {
  public static class RelPadding {
    /**
     * A single fraction used for any side whose own value is null.
     */
    public final Float relPadding;
    public final Float relPaddingLeft;
    public final Float relPaddingTop;
    public final Float relPaddingRight;
    public final Float relPaddingBottom;

    public RelPadding(float relPadding) {
      this(relPadding, null, null, null, null);
    }

    public RelPadding(float relPaddingLeft, float relPaddingTop, float relPaddingRight, float relPaddingBottom) {
      this(null, relPaddingLeft, relPaddingTop, relPaddingRight, relPaddingBottom);
    }

    public RelPadding(Float relPadding, Float relPaddingLeft, Float relPaddingTop, Float relPaddingRight, Float relPaddingBottom) {
      this.relPadding = relPadding;
      this.relPaddingLeft = relPaddingLeft;
      this.relPaddingTop = relPaddingTop;
      this.relPaddingRight = relPaddingRight;
      this.relPaddingBottom = relPaddingBottom;
    }

    /**
     * Attributes missing from XML stay null, so those sides fall back to the uniform value.
     */
    public static RelPadding fromAttributeSet(Context context, AttributeSet attrs) {
      TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.TextFitButton);
      RelPadding result = new RelPadding(getRelPadding(typedAttrs, R.styleable.TextFitButton_textRelPadding), getRelPadding(typedAttrs, R.styleable.TextFitButton_textRelPaddingLeft),
          getRelPadding(typedAttrs, R.styleable.TextFitButton_textRelPaddingTop), getRelPadding(typedAttrs, R.styleable.TextFitButton_textRelPaddingRight),
          getRelPadding(typedAttrs, R.styleable.TextFitButton_textRelPaddingBottom));
      typedAttrs.recycle();
      return result;
    }

    private static Float getRelPadding(TypedArray attrs, int index) {
      // hasValue tells a missing attribute apart from an explicit 0.
      return attrs.hasValue(index) ? attrs.getFloat(index, 0) : null;
    }
  }

  public static interface OnTextSizeChangedListener {
    public void onChange(float newSize);
  }

  public static interface ITextFitView {
    void setMaxSize(float size);

    /**
     * Matches TextView.setTextSize(float), which takes sp; fitTextInView calls it with the fitted
     * size.
     */
    void setTextSize(float size);

    void setOnTextSizeChangedListener(OnTextSizeChangedListener listener);
  }

  public static void setPaddingFromRelPadding(View view, int width, int height, RelPadding relPadding) {
    // With no uniform value, sides that have no value of their own get zero padding.
    float relPad = 0;
    if (relPadding != null && relPadding.relPadding != null)
      relPad = relPadding.relPadding;

    // A null RelPadding keeps the current padding; for example, width 200, height 80, relPadding
    // 0.1 and left 0.25 give left 50, top 8, right 20, bottom 8.
    Rect padding = new Rect(
        relPadding == null ? view.getPaddingLeft() : relPadding.relPaddingLeft != null ? (int) (width * relPadding.relPaddingLeft) : (int) (width * relPad),
        relPadding == null ? view.getPaddingTop() : relPadding.relPaddingTop != null ? (int) (height * relPadding.relPaddingTop) : (int) (height * relPad),
        relPadding == null ? view.getPaddingRight() : relPadding.relPaddingRight != null ? (int) (width * relPadding.relPaddingRight) : (int) (width * relPad),
        relPadding == null ? view.getPaddingBottom() : relPadding.relPaddingBottom != null ? (int) (height * relPadding.relPaddingBottom) : (int) (height * relPad));
    view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
  }

  public static void fitTextInView(TextView textView, float maxSize, int maxLines, OnTextSizeChangedListener listener) {
    fitTextInView(textView, null, null, maxSize, maxLines, false, listener);
  }

  public static void fitTextInView(TextView textView, float maxSize, int maxLines, boolean onlyHeight, OnTextSizeChangedListener listener) {
    fitTextInView(textView, null, null, maxSize, maxLines, onlyHeight, listener);
  }

  public static void fitTextInView(TextView textView, Integer height, Integer width, float maxSize, int maxLines, boolean onlyHeight, OnTextSizeChangedListener listener) {
    Integer avHeight = height;
    if (avHeight == null)
      avHeight = textView.getHeight() - textView.getPaddingTop() - textView.getPaddingBottom();

    Integer avWidth = width;
    if (avWidth == null)
      avWidth = (int) ((textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight()) * 0.95f);

    float origSize = maxSize;
    // A view that is not yet laid out has zero or negative space, so nothing changes; maxSize
    // keeps its value and the listener is not called.
    if (avHeight > 0 && avWidth > 0) {
      TextPaint paint = new TextPaint();
      paint.setTypeface(textView.getTypeface());

      StaticLayout sl;
      // Starts one above maxSize because the loop decrements before measuring, so maxSize is the
      // first size tried.
      float fontSize = maxSize + 1;
      do {
        fontSize -= 1;
        // The paint needs pixels, so sp is converted with the display metrics, while setTextSize
        // below takes the same value in sp.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, textView.getResources().getDisplayMetrics()));
        sl = new StaticLayout(textView.getText(), paint, avWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
      } while (sl.getLineTop(Math.min(sl.getLineCount(), maxLines)) > avHeight || (!onlyHeight && sl.getLineCount() > maxLines));
      textView.setTextSize(fontSize);
      maxSize = fontSize;
    }

    // The listener is called only when fitting went below the starting maximum, never when the
    // text already fit at maxSize.
    if (listener != null && origSize != maxSize)
      listener.onChange(maxSize);
  }
}
