/*
 * Shows a list of deals near the coordinates stored on the KidsEatForApp application object,
 * fetched through KidsEatForAPI. A cached GPS fix in onCreate triggers an immediate load;
 * otherwise GPS updates are requested, and the first fix saves the coordinates, stops updates and
 * shows a banner whose reload button fetches the list. Network calls run on plain threads that
 * post back to Handlers created on the UI thread, which swap the list data and toggle the loading
 * view and legend. Tapping a row that groups several locations loads that chain's locations and
 * pushes a second list onto the ViewAnimator, which Back pops again.
 */
package com.alnolia.kidseatfor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.math.BigDecimal;
import java.util.ArrayList;

public class NearbyActivity extends ListActivity implements LocationListener  {

	/**
	 * Data behind DealListAdapter; only ever replaced as a whole on the UI thread by _handler, so
	 * the adapter never sees a half-filled list.
	 */
	private ArrayList<Deal> _deals;
	/**
	 * Assigned by the chain-loading thread, then read by ChainListAdapter after
	 * _chainLoadedHandler has run on the UI thread.
	 */
	private ArrayList<Deal> _chainDeals;
	private DealListAdapter _listAdapter;
	private ChainListAdapter _chainListAdapter;
	private LocationManager _locationManager;
	/**
	 * Set in onListItemClick before the chain load is posted; the network thread reads it, so it
	 * must be set first.
	 */
	private int _currentChainId;

	/**
	 * Every Handler here is built in a field initializer on the UI thread, so its handleMessage
	 * runs on the UI looper even when a background thread sends the message.
	 */
	private Handler _reloadDealsHandler = new Handler() { 
		 
		 @Override
		 public void handleMessage(Message msg)
		 {
			 reloadDeals();
		 }
	};

	private Handler _openDealHandler = new Handler() { 
		 
		 @Override
		 public void handleMessage(Message msg)
		 {
			 // The deal id travels as the message code, not in obj, so only int ids fit.
			 openDeal(msg.what);
		 }
	};

	private Handler _hideLocationUpdatedHandler = new Handler() { 
		 
		 @Override
		 public void handleMessage(Message msg)
		 {
			 hideLocationUpdated();
		 }
	};

	private Handler _hideLoadingHandler = new Handler() { 
		 
		 @Override
		 public void handleMessage(Message msg)
		 {
			 // Failures while switching views are swallowed so a late message cannot crash the
			 // activity.
			 try {
				 hideLoadingView();
			 }
			 catch (Exception e) {
			 }
		 }
	};

	private Handler _showLoadingHandler = new Handler() { 
		 
		 @Override
		 public void handleMessage(Message msg)
		 {
			 try {
				 showLoadingView();
			 }
			 catch (Exception e) {
			 }
		 }
	};


	/**
	 * Runs after the network thread has loaded the deals, which msg.obj carries. The adapter reads
	 * _deals on every call, so replacing it and notifying is enough to show the new list.
	 */
	private Handler _handler = new Handler() { 
		 
		 @SuppressWarnings("unchecked")
		 @Override
		 public void handleMessage(Message msg)
		 {
			 try {
				// msg.obj is either the API result or, after a failed call, the current _deals
				// itself, so this branch also serves to end the loading view.
				_deals = (ArrayList<Deal>) msg.obj;
				_listAdapter.notifyDataSetChanged();
				hideLoadingView();
				showLegend();
			 } catch (Exception e) {
			 }
		 } 
	};

	private Handler _chainLoadedHandler = new Handler() { 
		 
		 @Override
		 public void handleMessage(Message msg)
		 {
			 try {
				hideLoadingView();
				// Runs only after the thread has written _chainDeals, so the pushed list sees the
				// loaded data.
				pushChainView();
			 } catch (Exception e) {
			 }
		 } 
	};

	private Handler _loadChainHandler = new Handler() { 
		 
		 @Override
		 public void handleMessage(Message msg)
		 {
			 reloadChain();
		 } 
	};


	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.nearby);
		// The list is set up before the first load starts, so that load's result is not replaced.
		_deals = new ArrayList<Deal>();
		_listAdapter = new DealListAdapter(this);
		setListAdapter(_listAdapter);

		_locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is consulted, both for the cached fix and for later updates.
		Location location = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// location may be null (might not have this or it could be stale)


		if (location != null) {
	    	// Save the location
	    	((KidsEatForApp) getApplication()).setLatitude(location.getLatitude());
			((KidsEatForApp) getApplication()).setLongitude(location.getLongitude());
			
	    	// With no cached fix no load starts here, and the list stays empty until a fix arrives
	    	// and the user reloads.
	    	reloadDeals();
		}
		
		Button reloadButton = (Button)this.findViewById(R.id.reload_deals);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Both steps are posted rather than called, so they run after this click returns,
				// banner first and then the reload.
				_hideLocationUpdatedHandler.sendEmptyMessage(0);

				// reload
				_reloadDealsHandler.sendEmptyMessage(0);
	        }
	    });

	    // Updates are requested in this branch only once the user opens the location settings.
	    if (!_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
	    	// The dialog cannot be dismissed without choosing Yes or No.
	    	buildAlertMessageNoGps();

	    } else {

	    	// This loading view is ended by _hideLoadingHandler if GPS is switched off, or by
	    	// _handler once a reload finishes.
	    	hideLegend();
	    	showLoadingView();

	    	// TODO make these settings (e.g. hard coded now)
			_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 500, this);	

	    }

		// Needed only once a chain row is tapped, which cannot happen before onCreate returns.
		_chainDeals = new ArrayList<Deal>();
		_chainListAdapter = new ChainListAdapter(this);		
	}
	
	@Override
	protected void onDestroy() {
		// Until the first fix this activity is still registered for GPS updates.
		_locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	 	super.onConfigurationChanged(newConfig);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first pops a pushed chain view; child 0 is the base content, so with one child the
        // default Back behaviour runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			ViewAnimator va = (ViewAnimator) findViewById(R.id.views);
			int childCount = va.getChildCount();

			if (childCount > 1) {
				va.removeViewAt(childCount - 1);
				showLegend();
				return true; // handled
			}
		}
    	return super.onKeyDown(keyCode, event);
    }

	private void hideLocationUpdated() {
		LinearLayout location_updated = (LinearLayout)findViewById(R.id.location_updated);
		location_updated.setVisibility(View.GONE);
		
		// Pixel height restored here pairs with the 270 set in onLocationChanged while the banner
		// is shown; change both together.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 320);
		ViewAnimator viewAnimator = (ViewAnimator)findViewById(R.id.views);
		viewAnimator.setLayoutParams(lp);		
	}

	private void openDeal(int dealId) {
		Intent dealIntent = new Intent(NearbyActivity.this, DealActivity.class);
		// The deal id is passed under the extra key "dealId".
		dealIntent.putExtra("dealId", dealId);
		startActivity(dealIntent);

	}

	private void buildAlertMessageNoGps() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("KidsEatFor works best with the GPS enabled.  Your GPS is disabled.  Do you want to enable it now?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	            	   launchGPSOptions();
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}

	private void launchGPSOptions() {
	    final Intent intent = new Intent();
	    // Opens the system screen where the user can turn location sources on.
	    intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    startActivity(intent);
		// startActivity returns at once, so updates are registered before the user has toggled GPS
		// in the settings screen.
		hideLegend();
		showLoadingView();
		// Once GPS is enabled there, its first fix brings the banner, whose reload loads the list.
		_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 500, this);
	}

	private void hideLegend() {
		View legend = findViewById(R.id.legend);
		legend.setVisibility(View.GONE);		
	}

	private void showLegend() {
		View legend = findViewById(R.id.legend);
		legend.setVisibility(View.VISIBLE);		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Position indexes _deals directly, matching getItem, which returns the position.
		Deal deal = _deals.get(position);
		
		// Handle chains differently than single locations
		if (deal._count > 1) {
			// A _count above 1 marks a row summarising several locations of one chain, e.g. count
			// 3 loads the chain list while count 1 opens the deal.
			_currentChainId = deal._chainId;
			_loadChainHandler.sendEmptyMessage(0);
		}
		else {
			_openDealHandler.sendEmptyMessage(deal._dealId);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	private void showLoadingView() {
		View loading = findViewById(R.id.nearby_loading);
		// The loading view and the ViewAnimator are shown alternately, never together.
		View map = findViewById(R.id.views);
		loading.setVisibility(View.VISIBLE);
		map.setVisibility(View.GONE);
		findViewById(R.id.legend).setVisibility(View.GONE);
	}

	private void hideLoadingView() {
		View map = findViewById(R.id.views);
		View loading = findViewById(R.id.nearby_loading);
		map.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);

	}

	/**
	 * Inflates the chain layout, appends it to the ViewAnimator and shows it; Back removes it
	 * again in onKeyDown.
	 */
	private void pushChainView() {

		showLegend();
		ViewAnimator va = (ViewAnimator) findViewById(R.id.views);
        
        View chain = View.inflate(this,  R.layout.chain,  null);

		va.addView(chain);

		va.showNext();

		// The list is looked up after addView, once the inflated chain layout is in the view tree.
		ListView list = (ListView)findViewById(R.id.chainlist);
		
		list.setAdapter(_chainListAdapter);
		_chainListAdapter.notifyDataSetChanged(); 
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions map straight into _chainDeals, the same list the adapter draws from.
				Deal deal = _chainDeals.get(position);
				
				_openDealHandler.sendEmptyMessage(deal._dealId);
			}
		});
	}

	/**
	 * Deals are retrieved from the server
	 * Called once at startup and then when the user asks for a refresh
	 * 
	 */
	public void reloadDeals() {

		// Retrieve the deals from the server, then refresh the list
		double latitude = ((KidsEatForApp) getApplication()).getLatitude();
		double longitude = ((KidsEatForApp) getApplication()).getLongitude();
		
		// A coordinate of exactly 0 counts as unset, so the load is skipped and the loading view
		// is not shown.
		if (latitude != 0 && longitude != 0) {
	        try {
				Log.i("KidsEatFor", "NearbyActivity, getting deals");
				hideLegend();
				// Posted, so the loading view appears once the current UI message finishes.
				_showLoadingHandler.sendEmptyMessage(0);
				
				Thread networkThread = new Thread(new Runnable() {
					@Override public void run() { 
						try {
					    	// The thread rereads the coordinates from the application object
					    	// instead of using the outer locals.
					    	double latitude = ((KidsEatForApp) getApplication()).getLatitude();
					    	double longitude = ((KidsEatForApp) getApplication()).getLongitude();
							
							// Retrieve the deals in the background
							_handler.obtainMessage(0, KidsEatForAPI.GetNearbyDeals(latitude, longitude, 0, 40, true)).sendToTarget();
						} catch (Throwable t) {
							// keep the list as it was, but end the loading view
							_handler.obtainMessage(0, _deals).sendToTarget();
						}
					} 
				}); 

				// start returns at once; the surrounding catch covers only creating and starting
				// the thread, while network failures are handled inside run.
				networkThread.start(); 
	        } catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void reloadChain() {

		// Retrieve the chain's locations from the server, then show them
		try {
			Log.i("KidsEatFor", "NearbyActivity, getting chain locations");
			// Unlike reloadDeals there is no coordinate check; the chain load always starts.
			_showLoadingHandler.sendEmptyMessage(0);
			
			Thread networkThread = new Thread(new Runnable() {
				@Override public void run() { 
					try {
				    	double latitude = ((KidsEatForApp) getApplication()).getLatitude();
				    	double longitude = ((KidsEatForApp) getApplication()).getLongitude();
						
						// Retrieve the chain's deals in the background
						_chainDeals = KidsEatForAPI.GetDealsInChain(_currentChainId, latitude, longitude, 0, 40, "");
						// Sent after the field write so the UI thread reads the new chain list.
						_chainLoadedHandler.sendEmptyMessage(0);
					} catch (Throwable t) {
						// back to the list as it was
						_handler.obtainMessage(0, _deals).sendToTarget();
					}
				} 
			}); 

			networkThread.start(); 
        } catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads _chainDeals on every call, so replacing that field and notifying refreshes the chain
	 * list.
	 */
	private class ChainListAdapter extends BaseAdapter {

		public final LayoutInflater _inflater;
		
		public ChainListAdapter(Context context) {
			_inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return _chainDeals.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Deal; callers index the list themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A fresh row is inflated on each call.
			View view = _inflater.inflate(R.layout.nearby_row, parent, false);
			
			Deal deal = _chainDeals.get(position);
			
			// Zero-size params collapse the hidden cell so it takes no space, which INVISIBLE
			// alone would not do; e.g. a deal offered today hides and collapses NOTOFFERED_CELL.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,0);
			lp.width = 0;
			lp.height = 0;
			if (deal.isOfferedToday()) {
				view.findViewById(R.id.NOTOFFERED_CELL).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.NOTOFFERED_CELL).setLayoutParams(lp);

			}
			else {
				view.findViewById(R.id.OFFERED_CELL).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.OFFERED_CELL).setLayoutParams(lp);
			}

			TextView restaurantName = (TextView)view.findViewById(R.id.TITLE_CELL);
			restaurantName.setText(deal._restaurantName);
			
			TextView restaurantAddress = (TextView)view.findViewById(R.id.ADDRESS_CELL);
			restaurantAddress.setText(deal.getShortAddress());
			
			TextView distance = (TextView)view.findViewById(R.id.DISTANCE_CELL);
			// Going through Double.toString rounds the decimal text half-up to one place, e.g.
			// 3.25 becomes 3.3 and 0.04 becomes 0.0.
			BigDecimal b = new BigDecimal(Double.toString(deal._distance));
			b = b.setScale(1, BigDecimal.ROUND_HALF_UP);
			double rounded = b.doubleValue();
			distance.setText(String.format("(%.1f miles from here)", rounded));  
	
			return view;

		}
	}

	/**
	 * Same row layout as the chain list, but a row with _count other than 1 summarises a chain
	 * instead of one location.
	 */
	private class DealListAdapter extends BaseAdapter {

		public final LayoutInflater _inflater;
		
		public DealListAdapter(Context context) {
			_inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return _deals.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = _inflater.inflate(R.layout.nearby_row, parent, false);
			
			Deal deal = _deals.get(position);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,0);
			lp.width = 0;
			lp.height = 0;
			if (deal.isOfferedToday()) {
				view.findViewById(R.id.NOTOFFERED_CELL).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.NOTOFFERED_CELL).setLayoutParams(lp);

			}
			else {
				view.findViewById(R.id.OFFERED_CELL).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.OFFERED_CELL).setLayoutParams(lp);
			}
			
			TextView restaurantName = (TextView)view.findViewById(R.id.TITLE_CELL);
			restaurantName.setText(deal._restaurantName);
			
			TextView restaurantAddress = (TextView)view.findViewById(R.id.ADDRESS_CELL);
			// A count of 1 shows the address; any other count, e.g. 4, shows "4 locations match
			// your search." and the distance is labelled as the closest one.
			if (deal._count == 1)
				restaurantAddress.setText(deal.getShortAddress());
			else
				restaurantAddress.setText(String.format("%d locations match your search.", deal._count));
			
			TextView distance = (TextView)view.findViewById(R.id.DISTANCE_CELL);
			BigDecimal b = new BigDecimal(Double.toString(deal._distance));
			b = b.setScale(1, BigDecimal.ROUND_HALF_UP);
			double rounded = b.doubleValue();
			if (deal._count == 1)
				distance.setText(String.format("(%.1f miles from here)", rounded));
			else {
				distance.setText(String.format("(closest location is %.1f miles from here)", rounded));  				
			}

	
			return view;

		}
	}


	@Override
	public void onLocationChanged(Location location) {

		// A null fix is ignored and updates keep running.
		if (location != null) {
			
	    	try {
		    	// Save the location
		    	((KidsEatForApp) getApplication()).setLatitude(location.getLatitude());
				((KidsEatForApp) getApplication()).setLongitude(location.getLongitude());

				// Updates stop after the first fix; the list is reloaded only when the user taps
				// the banner's reload button.
				_locationManager.removeUpdates(this);

				LinearLayout location_updated = (LinearLayout)findViewById(R.id.location_updated);
				location_updated.setVisibility(View.VISIBLE);

				Animation anim = AnimationUtils.loadAnimation(this, R.anim.reload_button_in);
				location_updated.startAnimation(anim);
				
				// Shrinks the ViewAnimator to make room for the banner; hideLocationUpdated
				// restores 320.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 270);
				ViewAnimator viewAnimator = (ViewAnimator)findViewById(R.id.views);
				viewAnimator.setLayoutParams(lp);

	    	} catch (Exception e) {				
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
    	// Turning GPS off ends the loading view, posted so it runs as a UI message.
    	_hideLoadingHandler.sendEmptyMessage(0);		
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
