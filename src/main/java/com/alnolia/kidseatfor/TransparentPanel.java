/*
 * A LinearLayout that paints a rounded, filled rectangle with a 2-pixel outline behind its
 * children. Both constructors call init for the default dark grey fill and white border, and the
 * setters can replace either paint. dispatchDraw draws the fill, then the border, then the
 * children, so the children sit on top.
 */
package com.alnolia.kidseatfor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TransparentPanel extends LinearLayout
{
	private Paint _innerPaint, _borderPaint ;

	public TransparentPanel(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		init();
	}
	
	public TransparentPanel(Context context) 
	{
		super(context);
		
		init();
	}
	
	private void init()
	{
		_innerPaint = new Paint();
		_innerPaint.setARGB(255, 75, 75, 75);
		_innerPaint.setAntiAlias(true);

		_borderPaint = new Paint();
		_borderPaint.setARGB(255, 255, 255, 255);
		_borderPaint.setAntiAlias(true);
		_borderPaint.setStyle(Paint.Style.STROKE);
		_borderPaint.setStrokeWidth(2);
	}
	
	/**
	 * Takes effect at the next draw; nothing here asks for a redraw.
	 */
	public void setInnerPaint(Paint paint) 
	{
		_innerPaint = paint;
	}


	public void setBorderPaint(Paint paint) 
	{
		_borderPaint = paint;
	}

	@Override
	protected void dispatchDraw (Canvas canvas)
	{
		RectF drawRect = new RectF();
		// Uses the measured size, so the shape covers the whole panel from its top-left corner.
		drawRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());

		// Corner radius is 5 in both directions; the border is drawn over the same rectangle after
		// the fill.
		canvas.drawRoundRect(drawRect, 5, 5, _innerPaint);

		canvas.drawRoundRect(drawRect, 5, 5, _borderPaint);

		super.dispatchDraw(canvas);
		
	}



}
