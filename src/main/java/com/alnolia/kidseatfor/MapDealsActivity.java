/*
 * Shows deals as pins on a map and reloads them after the user pans or zooms. Creation and each
 * touch release post to a handler that starts a thread, which waits 500 ms and then runs the
 * reload. The reload compares the current map center and visible latitude span with the last
 * recorded ones, and fetches through KidsEatForAPI.GetNearbyDeals only when the view moved or
 * zoomed out far enough. Fetched deals are merged on the main thread into a pending list, then
 * moved into the shared list the overlay draws. Small handlers carry panel show/hide and map
 * redraw requests to the main thread.
 */
package com.alnolia.kidseatfor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewAnimator;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MapDealsActivity extends MapActivity {
	private MapView _mapView;
	/**
	 * _deals is the same list object the overlay draws, since reload_overlays passes it to
	 * MapDealsOverlay by reference; _dealsToAdd holds newly fetched deals that are not yet in it.
	 */
	private ArrayList<Deal> _deals = new ArrayList<Deal>();
	private ArrayList<Deal> _dealsToAdd = new ArrayList<Deal>();
	
	/**
	 * Map center at the last fetch, in degrees. If either value is zero, no reload runs.
	 */
	private double _latitude = 0;
	private double _longitude = 0;
	/**
	 * Top-to-bottom latitude span in degrees at the last fetch. Zero means the next reload is
	 * never skipped as too small a move.
	 */
	private double _spanLatitude = 0;
	
	/**
	 * This class only ever takes the write lock, around one reload's computation and fetch.
	 */
	private ReentrantReadWriteLock _readerWriterLock = new ReentrantReadWriteLock();
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Opens the deal whose id arrives in msg.what; MapDealsOverlay sends it when its popup is
	 * tapped.
	 */
	Handler _openDealHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			openDeal(msg.what);
		}
	};
	
	@Override
	protected void onCreate(Bundle icicle) 
	{
			super.onCreate(icicle);
			
			setContentView(R.layout.map_tab);
			
			_mapView = (MapView) findViewById(R.id.nearby_map);
			_mapView.setSatellite(false);
			_mapView.setStreetView(false);
			_mapView.setTraffic(false);
			_mapView.setBuiltInZoomControls(true);            
	
			// Coordinates come from the application object. If either is zero, the map is not
			// centered and later reloads do nothing.
			_latitude = ((KidsEatForApp)getApplication()).getLatitude();
			_longitude = ((KidsEatForApp)getApplication()).getLongitude();
			
			if (_latitude != 0 && _longitude != 0)
			{
				MapController mc = _mapView.getController();
				// GeoPoint takes microdegrees, so 45.5 degrees becomes 45500000.
				GeoPoint point = new GeoPoint((int)(_latitude*1E6),(int)(_longitude * 1E6));        
				mc.animateTo(point);            
				mc.setZoom(12);
			} 
			
			// Queues the first delayed reload.
			_reloadDealsHandler.sendEmptyMessage(0);
	}

	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)
	 {
		    if (keyCode == KeyEvent.KEYCODE_BACK)
		    {
		    	// Back removes the last view added to the animator while more than one remains,
		    	// instead of leaving the activity.
		    	ViewAnimator viewAnimator = (ViewAnimator)findViewById(R.id.views);
		    	int childCount = viewAnimator.getChildCount();
		    	if (childCount > 1)
		    	{
		    		viewAnimator.removeViewAt(childCount-1);
		    		return true;
		    	}
		    }
		    return super.onKeyDown(keyCode, event);
	 }
	 
	 
    @Override
 	public boolean dispatchTouchEvent(MotionEvent ev)
 	{
 		// The map handles the gesture first. On release a reload is queued, and the reload itself
 		// decides whether the view changed enough.
 		boolean retValue = super.dispatchTouchEvent(ev);
 		
 		if( ev.getAction() == MotionEvent.ACTION_UP )
 		{
 			_reloadDealsHandler.sendEmptyMessage(0);
 		}
 		
 	    return retValue;
 	}

    public void onProviderDisabled(String arg0) {
    }

    public void onProviderEnabled(String arg0) {

    }

    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

    }
	
	private void openDeal(int dealId)
	{
		// Starts DealActivity with the id passed as the "dealId" extra.
		Intent dealIntent = new Intent(this, DealActivity.class);
		dealIntent.putExtra("dealId", dealId);
		MapDealsActivity.this.startActivity(dealIntent);
	}
	
	private Handler _showLoadingHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			show_loading();
		}
	};
	
	private Handler _hideLoadingHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			hide_loading();
		}
	};

	private Handler _showNoneFoundHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			show_nonefound();
		}
	};
	
	private Handler _hideNoneFoundHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			hide_nonefound();
		}
	}; 
	
	/**
	 * Both zoom-in handlers also hide the loading panel, because the zoomed-out path fetches
	 * nothing.
	 */
	private Handler _showZoomInHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			show_zoom_in();
			hide_loading();
		}
	}; 
	
	private Handler _hideZoomInHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			hide_zoom_in();
			hide_loading();
		}
	};

	private Handler _reloadDealsHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			reload_deals_async();
		}
	};
	
	private Handler _invalidateMapWithLoadingHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			MapView mapView = (MapView)findViewById(R.id.nearby_map);
			mapView.invalidate();
			show_loading();
		}
	}; 	
	
	private Handler _invalidateMapHideLoadingHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			MapView mapView = (MapView)findViewById(R.id.nearby_map);
			mapView.invalidate();
			hide_loading();
		}
	}; 	
	
	private Handler _rebuildOverlaysHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			reload_overlays();
		}
	}; 
	
	/**
	 * Each call starts a new thread, so overlapping calls wait on the write lock in
	 * reload_deals_synchronous.
	 */
	public void reload_deals_async() 
	{
		Thread thread = new Thread(new Runnable() 
		{
		
			public void run() 
			{
				// Give pan/zoom gestures a little time to settle before reloading.
				try 
				{
					Thread.sleep(500);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				reload_deals_synchronous();
			}
		});
		thread.start();
	}
	
	/**
	 * Runs on a worker thread. The write lock must be released on every return path below. The
	 * early returns and both branches each unlock it themselves, and the catch does when an
	 * exception left it held. The deal lists are only changed on the main thread, which draws them.
	 */
	public void reload_deals_synchronous() 
	{
		try 
		{
			Log.i("KidsEatFor","MapDealsActivity:reload_deals_synchronous");
			// Does nothing until a nonzero location is known.
			if (_latitude != 0 && _longitude != 0)
			{
				try
				{
					_readerWriterLock.writeLock().lock();
					
					Projection projection = _mapView.getProjection();
					// Projects the view's center pixel and its top and bottom edges back to
					// coordinates to get the current center and vertical span in degrees.
					int centerY = (_mapView.getHeight()/2);
					int centerX = (_mapView.getWidth()/2);
					GeoPoint centerPoint = projection.fromPixels(centerX, centerY);
		
					double centerLat = centerPoint.getLatitudeE6() / 1e6;
					double centerLong = centerPoint.getLongitudeE6() / 1e6;
					
					GeoPoint topPoint = projection.fromPixels(0, 0);
					GeoPoint bottomPoint = projection.fromPixels(0, _mapView.getHeight());
					
					// Example: a top of 40.30 and a bottom of 40.00 give a span of 0.30 degrees.
					// Only latitude is compared; longitude pans are not measured.
					double spanTopBottom = topPoint.getLatitudeE6() / 1e6 - bottomPoint.getLatitudeE6() / 1e6;
					
					if (_latitude == centerLat && _longitude == centerLong && _spanLatitude == spanTopBottom)
					{
						Log.i("KidsEatFor","MapDealsActivity:reload_deals_synchronous, not moved, skipping reload");
						_readerWriterLock.writeLock().unlock();
						return;
					}
		
					Log.i("KidsEatFor",String.format("MapDealsActivity:reload_deals_synchronous, _spanLatitude=%f, newSpanLatitude=%f"
							,_spanLatitude,spanTopBottom));
					
					// The view counts as panned only if the center latitude moved by at least a
					// third of the span; a 0.30 span needs 0.10 degrees.
					double minLatChange = spanTopBottom / 3.0;
					
					double latChange = Math.abs(_latitude - centerLat);
					
					Log.i("KidsEatFor",String.format("MapDealsActivity:reload_deals_synchronous, latitudeChange=%f, minLatitudeChange=%f"
							,latChange,minLatChange));
					
					if (latChange < minLatChange)
					{
						double spanChange = Math.abs(spanTopBottom - _spanLatitude);
						// Without enough pan, it reloads only when zooming out by at least a third
						// of the old span. Going from 0.30 to 0.45 reloads (change 0.15 against
						// 0.10), while 0.35 or any zoom-in skips.
						if ((spanTopBottom < _spanLatitude) || (spanChange < (_spanLatitude / 3.0)))
						{
							Log.i("KidsEatFor","MapDealsActivity:reload_deals_synchronous, moved too little, skipping reload");
							_readerWriterLock.writeLock().unlock();
							return;
						}
					}
					
					Log.i("KidsEatFor","MapDealsActivity:reload_deals_synchronous, proceeding with reload");
					// The new view is recorded before fetching, so later touches compare against
					// it; the catch resets only the span.
					_latitude = centerLat;
					_longitude = centerLong;
					_spanLatitude = spanTopBottom;
					
					_invalidateMapWithLoadingHandler.sendEmptyMessage(0);
					
					// Above 0.7 degrees of span nothing is fetched. The zoom-in panel shows, and
					// deals and overlays are cleared on the main thread.
					if (spanTopBottom > 0.7)
					{
						_showZoomInHandler.sendEmptyMessage(0);
						_readerWriterLock.writeLock().unlock();
						
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								_deals.clear();
								_dealsToAdd.clear();
								// Removing the overlay makes reload_overlays build a new one on
								// the next fetch.
								_mapView.getOverlays().clear();
							}
						});
					}
					else
					{
						_hideZoomInHandler.sendEmptyMessage(0);
						
						Thread showLoadingThread = new Thread(new Runnable() 
						{
							public void run() 
							{
								_showLoadingHandler.sendEmptyMessage(0);
							}
						});
						showLoadingThread.start();
						
						// One degree of latitude is about 69 miles, so a 0.30 span gives 20.7,
						// truncated to a 20-mile radius.
						int milesRadius = (int)(69 * spanTopBottom);
						// The fetch runs on this worker thread while the write lock is held.
						ArrayList<Deal> nearbyDeals = KidsEatForAPI.GetNearbyDeals(_latitude, _longitude, 0, milesRadius,false);
						
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								// The merge runs on the main thread, where the overlay reads
								// _deals while drawing.
								_dealsToAdd = new ArrayList<Deal>();
								if (nearbyDeals.size() == 0)
									_showNoneFoundHandler.sendEmptyMessage(0);
								else
									_hideNoneFoundHandler.sendEmptyMessage(0);
						
						
								// Once more than 100 deals are cached, they are dropped, so this
								// fetch rebuilds the list.
								if (_deals.size() > 100)
								{
									_deals.clear();
								}
						
								// check for new deals first
								for (int i = 0; i < nearbyDeals.size(); i++)
								{
									// Only deals whose id is not already shown are queued, so
									// repeated fetches add no duplicate pins.
									boolean foundInExisting = false;
									for (int j = 0; j < _deals.size(); j++)
									{
										if (_deals.get(j)._dealId == nearbyDeals.get(i)._dealId)
										{
											foundInExisting = true;
											break;
										}
									}
							
									if (!foundInExisting)
										_dealsToAdd.add(nearbyDeals.get(i));
								}
						
						
								Log.i("KidsEatFor","MapDealsActivity, sorting");
								// Sorts by Deal's natural ordering before the overlays are
								// rebuilt.
								Collections.sort(_dealsToAdd);								
								_rebuildOverlaysHandler.sendEmptyMessage(0);					
							}
						});
						Log.i("KidsEatFor","MapDealsActivity, finishing");
						_invalidateMapHideLoadingHandler.sendEmptyMessage(0);
						_readerWriterLock.writeLock().unlock();
					}
				}					
				catch(Exception ex)
				{
					ex.printStackTrace();
					// A failed reload forgets the recorded span, so the next touch reloads.
					_spanLatitude = 0;
					_hideLoadingHandler.sendEmptyMessage(0);
					if (_readerWriterLock.isWriteLockedByCurrentThread())
						_readerWriterLock.writeLock().unlock();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void show_zoom_in()
	{
		View zoomInInsView = findViewById(R.id.zoomin_panel);
		zoomInInsView.setVisibility(View.VISIBLE);		
	}
	
	private void hide_zoom_in()
	{
		View zoomInInsView = findViewById(R.id.zoomin_panel);
		zoomInInsView.setVisibility(View.GONE);
	}
	
	private void show_loading()
	{
		Log.i("KidsEatFor","MapDealsActivity:show_loading");
		View loadingInsView = findViewById(R.id.searching_panel);
		loadingInsView.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * Loading is hidden with INVISIBLE, which keeps its layout space; the zoom-in and none-found
	 * panels use GONE.
	 */
	private void hide_loading()
	{
		Log.i("KidsEatFor","MapDealsActivity:hide_loading");
		View loadingInsView = findViewById(R.id.searching_panel);
		loadingInsView.setVisibility(View.INVISIBLE);		
	}
	
	private void show_nonefound()
	{
		View noneInInsView = findViewById(R.id.nonefound_panel);
		noneInInsView.setVisibility(View.VISIBLE);		
	}
	
	private void hide_nonefound()
	{
		View noneInInsView = findViewById(R.id.nonefound_panel);
		noneInInsView.setVisibility(View.GONE);
	}
	
	/**
	 * Reuses the existing MapDealsOverlay when exactly one overlay is present, otherwise creates
	 * one over _deals. Either way, pending deals move into _deals, which the overlay shares. If
	 * _deals is empty, clearDeals empties that same list and drops the popup selection.
	 */
	private void reload_overlays()
	{
		Log.i("KidsEatFor","MapDealsActivity, building overlays");
		MapView mapView = (MapView)findViewById(R.id.nearby_map);
		if (mapView.getOverlays().size() == 1 
				&& (_dealsToAdd != null))
		{
			List<Overlay> mapViewOverlays = mapView.getOverlays();
			MapDealsOverlay mapDealsOverlay = (MapDealsOverlay)mapViewOverlays.get(0);
			if (_deals.size() == 0)
				mapDealsOverlay.clearDeals();
			_deals.addAll(_dealsToAdd);
			_dealsToAdd.clear();
		}
		else
		{		
			MapDealsOverlay mapDealsOverlay = 
				new MapDealsOverlay(_deals, mapView, this);
			
			_deals.addAll(_dealsToAdd);
			_dealsToAdd.clear();

			mapView.getOverlays().add(mapDealsOverlay);
		}
		
		_hideLoadingHandler.sendEmptyMessage(0);							
	}
}
