/*
 * Draws deal pins, plus a popup for the selected deal, over the map, reading the list that
 * MapDealsActivity passed in and keeps filling. A tap release on a pin selects it and redraws. A
 * later tap inside the drawn popup sends the deal id through the activity's _openDealHandler.
 * Paints and bitmaps are created on first use and reused afterwards.
 */
package com.alnolia.kidseatfor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class MapDealsOverlay extends Overlay 
{
	/**
	 * The activity's own list object, stored without copying.
	 */
	private ArrayList<Deal> _deals;
	private MapView _mapView;
	
    private Paint _innerPaint;
    private Paint _borderPaint;
    private Paint _textPaint;
    private Paint _text2Paint;
    private Paint _iconPaint;
    private MapDealsActivity _mapDealsActivity;
	
    private Bitmap _iconDetails;
    private Bitmap _iconToday;
    private Bitmap _iconNotToday;

    /**
     * The deal whose popup is shown, or null. _selectedDealPopupBounds is the screen rectangle
     * from the last time the popup was drawn.
     */
    private Deal _selectedDeal;	
    private RectF _selectedDealPopupBounds;
    
	public MapDealsOverlay(ArrayList<Deal> deals, MapView mapView, 
			MapDealsActivity mapDealsActivity)
	{
		super();
		
		_deals = deals;
		_mapView = mapView;
		_mapDealsActivity = mapDealsActivity;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView)
	{
		boolean retVal = false;
		// Only ACTION_UP is handled here; other actions go to the base overlay. A tap inside the
		// open popup opens the deal. Any other tap picks the selection again, which becomes null
		// on empty map and closes the popup.
		if (event.getAction() == MotionEvent.ACTION_UP) 
		{
			try
			{
				if (_selectedDeal != null && hitTestSelectedDeal(mapView, event))
				{
					_mapDealsActivity._openDealHandler.sendEmptyMessage(_selectedDeal._dealId);
					retVal = true;
				}
				else
				{
					_selectedDeal = getHitMapDeal(mapView, event);
					mapView.invalidate();
					if (_selectedDeal != null)
						retVal = true;
				}
			}
			catch(Exception e)
			{
			}
		}
		else
		{
			retVal = super.onTouchEvent(event, mapView);
		}
		return retVal;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) 
	{
		drawDeals(canvas,mapView,shadow);
		drawInfoWindow(canvas,mapView,shadow);	
	}
	
	private void drawDeals(Canvas canvas, MapView mapView, boolean shadow)
	{
		for (Deal deal : _deals)
			drawDeal(canvas,mapView,deal,shadow);
	}
	
	private void drawDeal(Canvas canvas, MapView mapView, Deal deal, boolean shadow)
	{
		Projection projection = mapView.getProjection();
		Point screenPoint = new Point();
		// Each pin bitmap is centered on the deal's projected pixel.
		projection.toPixels(deal.getPoint(), screenPoint);

		if (deal.isOfferedToday())				
			canvas.drawBitmap(getTodayIcon(), 
				screenPoint.x - getTodayIcon().getWidth()/2, 
				screenPoint.y - getTodayIcon().getHeight()/2, null);
		else
			canvas.drawBitmap(getNotTodayIcon(), 
					screenPoint.x - getNotTodayIcon().getWidth()/2, 
					screenPoint.y - getNotTodayIcon().getHeight()/2, null);
		
		super.draw(canvas, mapView, shadow);
	}
	
	private void drawInfoWindow(Canvas canvas, MapView mapView, boolean shadow)
	{
		if (_selectedDeal != null)
		{
			Log.i("KidsEatFor","MapDealsOverlay:drawInfoWindow");
			
			Point centerPoint = new Point();
			mapView.getProjection().toPixels(_selectedDeal.getPoint(), centerPoint);
			
			final int TEXT_OFFSET_X = 10;
			final int TEXT_OFFSET_Y = 21;
			final int TEXT_ADDRESS_OFFSET_Y = 18;
			final int ICON_OFFSET_Y = 12;
		
			// use the wider of the two text lines
			float restaurantTextLen = getTextPaint().measureText(_selectedDeal._restaurantName);
			float addressTextLen = getText2Paint().measureText(_selectedDeal._address);
			
			int iconOffsetX;
			
			if (restaurantTextLen > addressTextLen)
				iconOffsetX = (int)restaurantTextLen;
			else
				iconOffsetX = (int)addressTextLen;
			// Adds 10 pixels of padding on both sides. A 120-pixel name and a 90-pixel address put
			// the icon at x offset 140.
			iconOffsetX += (TEXT_OFFSET_X*2);
						
			// text width with padding, plus extra room for the details icon
			final int INFO_WINDOW_WIDTH = iconOffsetX + (getDetailsIcon().getWidth() + 5);
			final int INFO_WINDOW_HEIGHT = 50;
			
			RectF infoWindowRect = new RectF(0,0,INFO_WINDOW_WIDTH,INFO_WINDOW_HEIGHT);
			
			int offsetX = centerPoint.x - (INFO_WINDOW_WIDTH/2);
			// The window sits above the pin by its own height plus the pin icon's height.
			int offsetY = centerPoint.y - INFO_WINDOW_HEIGHT - getTodayIcon().getHeight();

			// Clamped to stay inside the map horizontally. On a 480-wide map, a 200-wide window
			// centered at x 420 would start at 320, so it moves to 280.
			if (offsetX < 0)
				offsetX = 0;
			
			if (offsetX + INFO_WINDOW_WIDTH > mapView.getWidth())
				offsetX = mapView.getWidth()-INFO_WINDOW_WIDTH;
			
			infoWindowRect.offset(offsetX, offsetY);
			// Fill first, then stroke, so the white border lies over the fill.
			canvas.drawRoundRect(infoWindowRect, 5, 5, getInnerPaint());
			canvas.drawRoundRect(infoWindowRect, 5, 5, getBorderPaint());

			canvas.drawText(_selectedDeal._restaurantName, offsetX + TEXT_OFFSET_X,offsetY + TEXT_OFFSET_Y , getTextPaint());
			canvas.drawText(_selectedDeal._address, offsetX + TEXT_OFFSET_X, offsetY + TEXT_OFFSET_Y + TEXT_ADDRESS_OFFSET_Y, getText2Paint());
			canvas.drawBitmap(getDetailsIcon(), offsetX + iconOffsetX, offsetY + ICON_OFFSET_Y, getIconPaint());
			
			// Stored for hitTestSelectedDeal.
			_selectedDealPopupBounds = infoWindowRect;
		}		
	}
	
    MapView getMapView()
    {
        return _mapView;
    }

    /**
     * Paints are created lazily: a translucent gray fill (alpha 224), a white 2-pixel border,
     * white 18-size title text and light gray 14-size address text.
     */
    Paint getInnerPaint() 
    {
        if (_innerPaint == null) 
        {
            _innerPaint = new Paint();
            _innerPaint.setARGB(224, 75, 75, 75);
            _innerPaint.setAntiAlias(true);
        }
        
        return _innerPaint;
    }
    
    Paint getBorderPaint() 
    {
        if (_borderPaint == null) 
        {
            _borderPaint = new Paint();
            _borderPaint.setARGB(255, 255, 255, 255);
            _borderPaint.setAntiAlias(true);
            _borderPaint.setStyle(Paint.Style.STROKE);
            _borderPaint.setStrokeWidth(2);            
        }
        
        return _borderPaint;
    }
    
    Paint getTextPaint() 
    {
        if (_textPaint == null) 
        {
            _textPaint = new Paint();
            _textPaint.setARGB(255, 255, 255, 255);
            _textPaint.setAntiAlias(true);
            _textPaint.setTextSize(18);   
        }    
        return _textPaint;
    }
    
    Paint getText2Paint() 
    {
        if (_text2Paint == null) 
        {
            _text2Paint = new Paint();
            _text2Paint.setARGB(255, 224, 224, 224);
            _text2Paint.setAntiAlias(true);
            _text2Paint.setTextSize(14);   
        }    
        return _text2Paint;
    }
   
    Paint getIconPaint() 
    {
        if (_iconPaint == null) 
            _iconPaint = new Paint();
        
        return _iconPaint;
    }    
    
    /**
     * Bitmaps are decoded from the map view's resources on first use and kept.
     */
    Bitmap getDetailsIcon() 
    {
        if (_iconDetails == null)
        	_iconDetails = BitmapFactory.decodeResource(getMapView().getResources(), R.drawable.map_more);

        return _iconDetails;
    }   
    
    Bitmap getTodayIcon() 
    {
        if (_iconToday == null)
        	_iconToday = BitmapFactory.decodeResource(getMapView().getResources(), R.drawable.green_pin);

        return _iconToday;
    }          
    
    Bitmap getNotTodayIcon() 
    {
        if (_iconNotToday == null)
        	_iconNotToday = BitmapFactory.decodeResource(getMapView().getResources(), R.drawable.red_pin);

        return _iconNotToday;
    }          

    private boolean hitTestSelectedDeal(MapView mapView, MotionEvent event)
    {
    	if (_selectedDeal == null)
    		return false;
    	
    	return _selectedDealPopupBounds.contains(event.getX(), event.getY());
    }
    
    /**
     * Returns the first deal in list order whose pin bounds, grown by 5 pixels on each side,
     * contain the touch. Every pin is tested at the today icon's size.
     */
    private Deal getHitMapDeal(MapView mapView, MotionEvent event)
    {
    	Deal match = null;    	
    	
    	Point screenPoint = new Point();
    	RectF hitTestRect = new RectF();
    	for (Deal deal : _deals)
    	{
	    	mapView.getProjection().toPixels(deal.getPoint(), screenPoint);
	        
	    	// icon bounds around the deal's position, padded by 5 pixels on each side
	    	hitTestRect.set(-getTodayIcon().getWidth()/2,-getTodayIcon().getHeight()/2, getTodayIcon().getWidth()/2, getTodayIcon().getHeight()/2);
	    	hitTestRect.offset(screenPoint.x, screenPoint.y);
	    	hitTestRect.left -= 5;
	    	hitTestRect.top -= 5;
	    	hitTestRect.bottom += 5;
	    	hitTestRect.right += 5;
	    	
	    	if (hitTestRect.contains(event.getX(), event.getY())) 
	    	{
	    		match = deal;
	    		break;
	    	}  		
    	}
    	
    	return match;    	
    }    
    
	/**
	 * Both methods act on the shared list, so they also change the activity's _deals.
	 */
	public void addDeals(ArrayList<Deal> deals)
	{
		_deals.addAll(deals);
	}
	
	public void clearDeals()
	{
		_deals.clear();
		_selectedDeal = null;
	}
}
