/*
 * A search screen for deals. Text of three or more characters is searched either by restaurant or
 * by location, and performSearch runs the remote call on a worker thread. The worker hands results
 * back through Handlers built in field initializers, so their messages run on the thread that
 * created the activity, where the list adapter is refreshed and the loading view hidden. Tapping a
 * result that groups several locations stores its chain id and reloads that chain on another
 * worker. The chain's deals then appear in a view pushed onto a ViewAnimator, which the back key
 * pops. Tapping a single deal opens DealActivity with its id.
 */
package com.alnolia.kidseatfor;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.math.BigDecimal;
import java.util.ArrayList;

public class SearchActivity extends ListActivity {
	
	private SearchResultsListAdapter _listAdapter;
	/**
	 * Replaced wholesale by each search and by clear_results; the list adapter reads this field on
	 * every call rather than holding a copy.
	 */
	private ArrayList<Deal> _searchResults;

	private SearchResultsChainListAdapter _chainListAdapter;
	private ArrayList<Deal> _chainDeals;
	/**
	 * Kept from the last search so a by-location chain reload can reuse it as keywords.
	 */
	private String _query;
	/**
	 * True only for by-restaurant searches; read by the list adapter to show or collapse
	 * distances.
	 */
	private boolean _showDistances;
	/**
	 * Set by onListItemClick just before reloadChain runs, which reads it on its worker.
	 */
	private int _currentChainId;

    /**
     * The deal id travels in msg.what, so ids must fit in an int.
     */
    private Handler _openDealHandler = new Handler() {

    	@Override  
    	public void handleMessage(Message msg) { 
    		openDeal( msg.what);
    	}
    };

    private Handler _showSearchControlsHandler = new Handler() {

    	@Override  
    	public void handleMessage(Message msg) { 
    		showSearchControls();
    	}
    };
    
    private Handler _showLoadingHandler = new Handler() {

    	@Override  
    	public void handleMessage(Message msg) { 
    		
    		// Any exception from showLoadingView is swallowed, leaving the views as they were.
    		try
    		{
    			showLoadingView();
    		}
    		catch(Exception ex)
    		{
    		}
    	}
    };

    private Handler _searchCompletedHandler = new Handler() {

    	@Override  
    	public void handleMessage(Message msg) { 
    		
   			// Runs after both successful and failed searches; hideLoadingView also re-enables the
   			// input controls.
   			_listAdapter.notifyDataSetChanged();
   			hideLoadingView();
   			
    	}
    };

    private Handler _chainLoadedHandler = new Handler() {

    	@Override  
    	public void handleMessage(Message msg) { 
    		
   			// Hiding the loading view before pushing shows the new chain view inside the visible
   			// container.
   			hideLoadingView();
   			pushChainView();
   			
    	}
    };

    private Handler _loadChainHandler = new Handler() {

    	@Override  
    	public void handleMessage(Message msg) { 
    		
   			// Runs reloadChain from a queued message, so it starts after the list click callback
   			// has returned.
   			reloadChain();
   			
    	}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_tab);
		
		_showDistances = false;
		_searchResults = new ArrayList<Deal>();
		
		_listAdapter = new SearchResultsListAdapter(this);
		setListAdapter(_listAdapter);

		_chainDeals = new ArrayList<Deal>();
		
		// Created here but attached to a list only when pushChainView inflates the chain layout.
		_chainListAdapter = new SearchResultsChainListAdapter(this);
		

		ImageButton searchButton = (ImageButton) findViewById(R.id.searchButton);

		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				EditText searchInput = (EditText) findViewById(R.id.searchinput);		
				// Fewer than three characters, e.g. "ab", only shows a toast; no search starts.
				if(searchInput.getText().length() < 3)
				    showTooShort();
				else
				{
					// The soft keyboard is hidden before searching so the results list is not
					// covered.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				    performSearch();
				}

				
			}
		});
		
		RadioGroup searchType = (RadioGroup) findViewById(R.id.searchtype);		
		// Switching between restaurant and location re-runs the search, but only when the input
		// already holds three or more characters; shorter input is ignored without a toast.
		searchType.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{			
				
				EditText searchInput = (EditText) findViewById(R.id.searchinput);		
				if(searchInput.getText().length() >= 3)
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
					performSearch();
				}
			}
			
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first pops pushed chain views; the results list is the first child and is never
		// removed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ViewAnimator viewAnimator = (ViewAnimator)findViewById(R.id.search_views);
			
			int nViews = viewAnimator.getChildCount();
			// With two children, index 1 is removed, one remains, and the search controls come
			// back; with only one child the key falls through to the default handling.
			if(nViews > 1)
			{
				viewAnimator.removeViewAt(nViews-1);
				
				int newnViews = viewAnimator.getChildCount();

				if(newnViews == 1)
					_showSearchControlsHandler.sendEmptyMessage(0);
				
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	private void showTooShort()
	{
		Toast toast = Toast.makeText(this, "Enter more text to search for", Toast.LENGTH_LONG);
	    // Keeps the default gravity and x offset and sets the y offset to 10.
	    toast.setGravity(toast.getGravity(), toast.getXOffset(), 10); 
	        
		toast.show();	
	}
	
	private void showLoadingView()
	{
		View toView = findViewById(R.id.search_loading);
		View currentView = findViewById(R.id.search_views);
		
		toView.setVisibility(View.VISIBLE);
		currentView.setVisibility(View.GONE);
		
		// Disabling the inputs while loading stops a second search or type change from starting
		// another worker.
		findViewById(R.id.searchButton).setEnabled(false);
		findViewById(R.id.searchinput).setEnabled(false);
		findViewById(R.id.byrestaurant).setEnabled(false);
		findViewById(R.id.bylocation).setEnabled(false);
		
	}
	
	private void hideLoadingView()
	{
		View toView = findViewById(R.id.search_views);
		View currentView = findViewById(R.id.search_loading);
		
		toView.setVisibility(View.VISIBLE);
		currentView.setVisibility(View.GONE);

		findViewById(R.id.searchButton).setEnabled(true);
		findViewById(R.id.searchinput).setEnabled(true);
		findViewById(R.id.byrestaurant).setEnabled(true);
		findViewById(R.id.bylocation).setEnabled(true);
		
	}
	
	private void hideSearchControls()
	{
		// Used while a chain view is on top, so a new search cannot replace results beneath it.
		findViewById(R.id.searchButton).setVisibility(View.GONE);
		findViewById(R.id.searchinput).setVisibility(View.GONE);
		findViewById(R.id.byrestaurant).setVisibility(View.GONE);
		findViewById(R.id.bylocation).setVisibility(View.GONE);
	}
	
	private void showSearchControls()
	{
		findViewById(R.id.searchButton).setVisibility(View.VISIBLE);
		findViewById(R.id.searchinput).setVisibility(View.VISIBLE);
		findViewById(R.id.byrestaurant).setVisibility(View.VISIBLE);
		findViewById(R.id.bylocation).setVisibility(View.VISIBLE);
	}

	public void performSearch()
	{	
		// Posted as a message, so the loading view appears once the current click callback
		// returns.
		_showLoadingHandler.sendEmptyMessage(0);
		// Cleared here on the main thread: a clearing queued by the worker could run after its
		// results had arrived and wipe them.
		clear_results();

		Thread performSearchThread = new Thread(new Runnable() {
			public void run() {
				try {					
					
					// Location comes from the application object rather than a listener in this
					// activity.
					double latitude = ((KidsEatForApp)getApplication()).getLatitude();
					double longitude = ((KidsEatForApp)getApplication()).getLongitude();
					
					try {
						Log.i("KidsEatFor", "SearchActivity, getting deals");
						EditText searchInput = (EditText) findViewById(R.id.searchinput);		
						_query = searchInput.getText().toString();
						RadioButton byRestaurant = (RadioButton) findViewById(R.id.byrestaurant);
						RadioButton byLocation = (RadioButton) findViewById(R.id.bylocation);
						_showDistances = byRestaurant.isChecked();

						// If neither button is checked, _searchResults stays as the empty list set
						// by clear_results.
						if(byRestaurant.isChecked())
						{
							_searchResults = KidsEatForAPI.SearchRestaurants(_query, latitude, longitude);
						}
						else if(byLocation.isChecked())
						{
							_searchResults = KidsEatForAPI.SearchLocations(_query, 0, 40, latitude, longitude);
						}

						// The adapter is notified and the loading view hidden only from the
						// completion message, so a failed call sends it too.
						_searchCompletedHandler.sendEmptyMessage(0);
						
					} catch (Exception e) {
						e.printStackTrace();
						_searchCompletedHandler.sendEmptyMessage(0);
					}			

				} catch (Throwable t) {

				}
			}
		});

		performSearchThread.start();
	}
	
	/**
	 * Reloads the deals of _currentChainId. In by-location mode it sends the last query as
	 * keywords with a maximum distance of 40 and zero coordinates; in by-restaurant mode it sends
	 * no keywords, a maximum distance of 0 and the current location.
	 */
	private void reloadChain()
	{
		
		try {					
			
			Log.i("KidsEatFor", "SearchActivity, getting chain locations");
			
			_showLoadingHandler.sendEmptyMessage(0);

			Thread loadChainThread = new Thread(new Runnable() {
				
				public void run() {
					try {					
						String keywords = "";
						RadioButton byLocation = (RadioButton) findViewById(R.id.bylocation);
						if(byLocation.isChecked())
							keywords = _query;
						
						int maxDistance = 40;
						if(!byLocation.isChecked())
							maxDistance = 0;
						
						double latitude = 0;
						double longitude = 0;
						if(!byLocation.isChecked())
						{
							latitude = ((KidsEatForApp)getApplication()).getLatitude();
							longitude = ((KidsEatForApp)getApplication()).getLongitude();
						}
						
						// On success the chain-loaded message hides the loading view and pushes
						// the chain list; on any throwable the completion message restores the
						// results view instead.
						_chainDeals = KidsEatForAPI.GetDealsInChain(_currentChainId, latitude, longitude, 0, maxDistance, keywords);

						_chainLoadedHandler.sendEmptyMessage(0);
						
					} catch (Throwable t) {
						// Back to the results as they were, with the controls enabled again.
						_searchCompletedHandler.sendEmptyMessage(0);
					}
				}
			});

			loadChainThread.start();
		} catch (Exception e) {
			// Only failures while starting the thread reach here; the worker reports its own
			// failures.
			e.printStackTrace();
			
		}			
	
	}

	private void openDeal(int dealId)
	{

		Intent i = new Intent(this, DealActivity.class);
		i.putExtra("dealId", dealId);
		startActivity(i);
	}
	
    /**
     * A new empty list rather than clear(), so any list the adapter last saw is left untouched;
     * notifying then redraws an empty result list.
     */
    private void clear_results()
    {
		_searchResults = new ArrayList<Deal>();    	
		_listAdapter.notifyDataSetChanged();
    }


    /**
     * Inflates a fresh chain layout, adds it on top of the ViewAnimator and shows it, then binds
     * the chain adapter. Clicks in it map positions into _chainDeals to open a deal.
     */
    private void pushChainView()
    {
    	ViewAnimator viewAnimator = (ViewAnimator)findViewById(R.id.search_views);

	    View chainView = View.inflate(this, R.layout.chain, null);
		
   		viewAnimator.addView(chainView);

		viewAnimator.showNext();

	    ListView chainList = (ListView) findViewById(R.id.chainlist);
   		chainList.setAdapter(_chainListAdapter);
		_chainListAdapter.notifyDataSetChanged();

		hideSearchControls();

		chainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> adapter, View view, int position,
			        long id)
			{
				Deal selectedDeal = _chainDeals.get(position);
				_openDealHandler.sendEmptyMessage(selectedDeal._dealId);

			}
			

		});
    }
	
    /**
     * A result with _count above 1 stands for several locations of one chain, e.g. _count 3 loads
     * the chain by its _chainId; a count of 1 opens the deal directly.
     */
    @Override 
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	Deal selectedResult = _searchResults.get(position);

    	if(selectedResult._count > 1)
    	{
    		_currentChainId = selectedResult._chainId;
    		_loadChainHandler.sendEmptyMessage(0);
    	}
    	else
    		_openDealHandler.sendEmptyMessage(selectedResult._dealId);

    	super.onListItemClick(l, v, position, id);
    }
    
	/**
	 * Rows for the pushed chain list; unlike the search list it always shows a distance and never
	 * a location count.
	 */
	private class SearchResultsChainListAdapter extends BaseAdapter
	{

    	public final LayoutInflater _inflater;  
      
		public SearchResultsChainListAdapter (Context context) {  
        
			_inflater = LayoutInflater.from(context);
		}  
		
		public int getCount()
	    {
	        return (_chainDeals.size());
	    }
	    
	    /**
	     * Returns the position itself, not the Deal; callers index _chainDeals directly.
	     */
	    public Object getItem(int position) { return position; }
	    
	    public long getItemId(int position) { return position; }  

	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	   		// A new row is inflated on every call; convertView is not reused.
	   		View v = _inflater.inflate(R.layout.nearby_row, parent, false);
	    	
	   		Deal deal = _chainDeals.get(position);
	    	
	   		// INVISIBLE alone would still reserve the cell's space, so zero-size params collapse
	   		// it as well; only one of the offered or not-offered cells stays in the row.
	   		LinearLayout.LayoutParams zeroParams = new LinearLayout.LayoutParams(0, 0);
	   		zeroParams.width = 0;
	   		zeroParams.height = 0;
	   		
	   		if(deal.isOfferedToday())
	   		{
	   			v.findViewById(R.id.NOTOFFERED_CELL).setVisibility(View.INVISIBLE);
	   			v.findViewById(R.id.NOTOFFERED_CELL).setLayoutParams(zeroParams);
	   		}
	   		else
	   		{
	   			v.findViewById(R.id.OFFERED_CELL).setVisibility(View.INVISIBLE);
	   			v.findViewById(R.id.OFFERED_CELL).setLayoutParams(zeroParams);
	   		}
	    	
	        TextView title = (TextView) v.findViewById(R.id.TITLE_CELL);
	        title.setText(deal._restaurantName);
	        TextView address = (TextView) v.findViewById(R.id.ADDRESS_CELL);
	        address.setText(deal.getShortAddress());  
	        
        	
			TextView distance = (TextView) v.findViewById(R.id.DISTANCE_CELL);

			// Building the BigDecimal from the decimal string rounds the printed value: 0.15 gives
			// "0.15" and rounds half up to 0.2, whereas the exact binary value of 0.15 lies just
			// below it and would round to 0.1.
			BigDecimal bigDistance = new BigDecimal(Double.toString(deal._distance));
			BigDecimal bigDistanceRounded = bigDistance.setScale(1, BigDecimal.ROUND_HALF_UP);

			distance.setText(String.format("(%.1f miles from here)", bigDistanceRounded.doubleValue()));

	        return (v); 
	    }
	}
	
	   
	
	/**
	 * Rows for the main search results; grouped chain results show a location count and the
	 * nearest distance.
	 */
	public class SearchResultsListAdapter extends BaseAdapter  
	{  
		public final LayoutInflater _inflater;  
	      
	    public SearchResultsListAdapter (Context context) {  
	        
	        _inflater = LayoutInflater.from(context);
	    }  

	    public int getCount()
	    {
	        return (_searchResults.size());
	    }
	    
	    public Object getItem(int position) { return position; }
	    
	    public long getItemId(int position) { return position; }  

	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	   		View v = _inflater.inflate(R.layout.nearby_row, parent, false);
	    	
	   		Deal deal = _searchResults.get(position);
	    	
	   		LinearLayout.LayoutParams zeroParams = new LinearLayout.LayoutParams(0, 0);
	   		zeroParams.width = 0;
	   		zeroParams.height = 0;
	   		
	   		if(deal.isOfferedToday())
	   		{
	   			v.findViewById(R.id.NOTOFFERED_CELL).setVisibility(View.INVISIBLE);
	   			v.findViewById(R.id.NOTOFFERED_CELL).setLayoutParams(zeroParams);
	   		}
	   		else
	   		{
	   			v.findViewById(R.id.OFFERED_CELL).setVisibility(View.INVISIBLE);
	   			v.findViewById(R.id.OFFERED_CELL).setLayoutParams(zeroParams);
	   		}
	    	
	        TextView title = (TextView) v.findViewById(R.id.TITLE_CELL);
	        title.setText(deal._restaurantName);
	        TextView address = (TextView) v.findViewById(R.id.ADDRESS_CELL);
	        // A grouped result shows its count, e.g. _count 4 gives "4 locations match your
	        // search."
	        if(deal._count == 1)
	        	address.setText(deal.getShortAddress());  
	        else
	        	address.setText(String.format("%d locations match your search.", deal._count));
	        
	        // Distances appear only after a by-restaurant search; otherwise the distance cell is
	        // collapsed with zero-size params.
	        if(_showDistances)
	        {
	        	
				TextView distance = (TextView) v.findViewById(R.id.DISTANCE_CELL);
	
				BigDecimal bigDistance = new BigDecimal(Double.toString(deal._distance));
				BigDecimal bigDistanceRounded = bigDistance.setScale(1, BigDecimal.ROUND_HALF_UP);
	
				if(deal._count == 1)
					distance.setText(String.format("(%.1f miles from here)", bigDistanceRounded.doubleValue()));
				else
					distance.setText(String.format("(closest location is %.1f miles from here)", bigDistanceRounded.doubleValue()));
	        }
	        else
	        {
				TextView distance = (TextView) v.findViewById(R.id.DISTANCE_CELL);
				distance.setLayoutParams(zeroParams);
	        }

	        return (v); 
	    }  
	}
	
	/**
	 * Empty; location is read from the application object in performSearch and reloadChain
	 * instead.
	 */
	public void onLocationChanged(Location location) 
	{
	}

	public void onProviderDisabled(String provider) 
	{
	}

	public void onProviderEnabled(String provider) 
	{
	}

	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
	}

}
