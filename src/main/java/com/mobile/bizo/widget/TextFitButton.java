/*
 * A Button whose font size shrinks until its text fits inside the padded area, with the padding
 * given as fractions of the button's own size. By default the text stays on one line at up to
 * 50sp. When the size changes, the padding is recomputed first and the text is then refitted
 * through TextFitView; when the text changes, only the refit runs. An optional bitmap is drawn
 * over the button, inside a rectangle given as fractions of the view size that is recomputed on
 * every draw.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

import com.mobile.bizo.widget.TextFitView.ITextFitView;
import com.mobile.bizo.widget.TextFitView.OnTextSizeChangedListener;
import com.mobile.bizo.widget.TextFitView.RelPadding;

public class TextFitButton extends Button implements ITextFitView {
  private float maxSize = 50;
  /**
   * The one-line default makes fitting shrink the text until it fits on a single line.
   */
  private int maxLines = 1;

  /**
   * Null with the one-argument constructor; setPaddingFromRelPadding then keeps whatever padding
   * the view already has.
   */
  private RelPadding relPadding;
  
  private Bitmap iconBitmap;
  /**
   * Fractions of width (left, right) and height (top, bottom) to inset the icon from each edge.
   */
  private RectF iconRelPadding;
  private ScaleToFit scaleToFit;
  
  /**
   * These objects are reused on every onDraw, so no new ones are made per frame.
   */
  private Matrix iconDrawMatrix = new Matrix();
  private RectF iconDrawSrcRect = new RectF();
  private RectF iconDrawDstRect = new RectF();
  private Paint iconPaint = new Paint();

  private OnTextSizeChangedListener listener;

  public TextFitButton(Context context) {
    super(context);
  }

  public TextFitButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    readRelPaddingFromAttrs(context, attrs);
  }

  public TextFitButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    readRelPaddingFromAttrs(context, attrs);
  }

  private void readRelPaddingFromAttrs(Context context, AttributeSet attrs) {
    relPadding = RelPadding.fromAttributeSet(context, attrs);
  }

  @Override
  public void setMaxSize(float maxSize) {
    this.maxSize = maxSize;
  }

  @Override
  public void setMaxLines(int maxLines) {
    this.maxLines = maxLines;
  }

  /**
   * Before the first layout, width and height are 0, so the padding is applied later in
   * onSizeChanged.
   */
  public void setRelPadding(RelPadding relPadding) {
    this.relPadding = relPadding;

    int width = getWidth();
    int height = getHeight();
    if (width > 0 && height > 0) {
      TextFitView.setPaddingFromRelPadding(this, width, height, relPadding);
      fitTextInView();
    }
  }

  @Override
  public void setOnTextSizeChangedListener(OnTextSizeChangedListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    fitTextInView();
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Padding comes first because fitting measures only the space inside the padding.
    TextFitView.setPaddingFromRelPadding(this, w, h, relPadding);
    fitTextInView();

    super.onSizeChanged(w, h, oldw, oldh);
  }

  private void fitTextInView() {
    TextFitView.fitTextInView(this, maxSize, maxLines, listener);
  }

  public void setIcon(Bitmap iconBitmap, RectF iconRelPadding, ScaleToFit scaleToFit) {
    this.iconBitmap = iconBitmap;
    this.iconRelPadding = iconRelPadding;
    this.scaleToFit = scaleToFit;

    this.invalidate();
  }
  
  /**
   * The old bitmap is recycled only after the icon fields are cleared, so later draws skip it.
   */
  public void clearIcon(boolean recycleBitmap) {
    if(iconBitmap != null) {
      Bitmap oldBitmap = iconBitmap;
      setIcon(null, null, null);
      if(recycleBitmap)
        oldBitmap.recycle();
    }
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    
    // Drawn after super, so the icon sits on top of the background and the text.
    if(iconBitmap != null && iconRelPadding != null && scaleToFit != null) {
      iconDrawSrcRect.set(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
      // For example, a 200x100 button with left and right 0.1 and top and bottom 0.2 gets the
      // destination (20,20,180,80).
      iconDrawDstRect.set((int)(iconRelPadding.left * getWidth()), (int)(iconRelPadding.top * getHeight()), (int)((1 - iconRelPadding.right) * getWidth()), (int)((1 - iconRelPadding.bottom) * getHeight()));
      iconDrawMatrix.setRectToRect(iconDrawSrcRect, iconDrawDstRect, scaleToFit);
      
      iconPaint.setAntiAlias(true);
      
      canvas.drawBitmap(iconBitmap, iconDrawMatrix, iconPaint);
    }
  }
}
