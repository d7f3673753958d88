package com.alnolia.kidseatfor;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Lists the deals of one chain near the device's stored location. A worker thread fetches them,
 * and a handler on the UI thread refreshes the list.
 */
public class ChainActivity extends ListActivity {
	
    private ArrayList<Deal> _deals;
    private ChainListAdapter _listAdapter;
    private ProgressDialog _progressDialog;
    private Handler _handler;
    private int _chainId;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The nearby layout has the ListActivity list and the legend; chain has only the pushed list.
        setContentView(R.layout.nearby);
        
        // get the chain to show
        _chainId = getIntent().getExtras().getInt("com.kokokopellisoftware.kidseatfor.ChainId");
        
        // set up the progress dialog with cancelable false
        _progressDialog = new ProgressDialog(this);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setMessage("Finding locations...");
        // Not cancelable, and the only dismiss is in the handler, so the spinner stays up until
        // the results arrive.
        _progressDialog.setCancelable(false);
        
        // set up the list of deals
        _deals = new ArrayList<Deal>();
        
        // create the list adapter for the listview
        _listAdapter = new ChainListAdapter(this);
        // The adapter reads _deals on every call, so the list the handler assigns later takes
        // effect with notifyDataSetChanged.
        setListAdapter(_listAdapter);
        
        // create handler and post ui update method
        _handler = new Handler() {
            // The handler is created in onCreate on the UI thread, so this runs there. The worker
            // thread touches no views and only sends the list, which is swapped in just before the
            // adapter is notified.
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
            	_deals = (ArrayList<Deal>) msg.obj;
            	_listAdapter.notifyDataSetChanged();
            	// The legend is hidden in reloadChain and shown again only once results are in.
            	ChainActivity.this.findViewById(R.id.legend).setVisibility(View.VISIBLE);
            	_progressDialog.dismiss();
            }
        };
        
        // update the list based on location
        reloadChain();
	}
	
    /*
     * Perform an API call to reload the list based on the location.
     */
    private void reloadChain() {
    	try {
    		Log.i("KidsEatFor", "ChainActivity, getting deals");

    		ChainActivity.this.findViewById(R.id.legend).setVisibility(View.INVISIBLE);
    		
    		// show progressdialog
            _progressDialog.show();

    		// refresh the list of deals
            Thread loadDealsThread = new Thread(new Runnable() {
                public void run() {
                    try {
                    	KidsEatForApp app = (KidsEatForApp) getApplication();
                    	double latitude = app.getLatitude();
                    	double longitude = app.getLongitude();
                        // The message carries a new list object rather than filling the old one.
                        _handler.obtainMessage(0, KidsEatForAPI.GetDealsInChain(_chainId, latitude, longitude, 0, 40, "")).sendToTarget();
                    } catch(Throwable t) {
                        // A failed load keeps the list as it was, but still ends the spinner.
                        _handler.obtainMessage(0, _deals).sendToTarget();
                    }
                }
            });
            loadDealsThread.start();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    
    /**
     * Rows are inflated fresh on every call. getItem returns the position, not the Deal.
     */
    private class ChainListAdapter extends BaseAdapter {
        
        public final LayoutInflater _inflater;
        
        public ChainListAdapter(Context context) {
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
            // Use the nearby_row layout as the view for each row
            View view = _inflater.inflate(R.layout.nearby_row, parent, false);

            // Get the appropriate deal
            final Deal deal = _deals.get(position);
            
            // The unused cell gets zero width and height so it takes no room. INVISIBLE alone
            // would still reserve its space.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.width = 0;
            params.height = 0;
            if (deal.isOfferedToday() == true) {
                view.findViewById(R.id.NOTOFFERED_CELL).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.NOTOFFERED_CELL).setLayoutParams(params);
            } else {
                view.findViewById(R.id.OFFERED_CELL).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.OFFERED_CELL).setLayoutParams(params);            	
            }
            
            // Show the restaurantName for the current row
            TextView name = (TextView) view.findViewById(R.id.TITLE_CELL);
            name.setText(deal._restaurantName);
            
            // Show the address for the restaurant for the current row in its textbox
            TextView address = (TextView) view.findViewById(R.id.ADDRESS_CELL);
            // _count is the number of matching locations and defaults to 1, so a single match
            // shows its address instead of a count.
            if (deal._count == 1) {
            	address.setText(deal.getShortAddress());
            } else {
            	address.setText(String.format("%d locations match your search.", deal._count));
            }
            
            // Show the distance for the restaurant for the current row in its textbox
            TextView distance = (TextView) view.findViewById(R.id.DISTANCE_CELL);
            // Rounds the decimal text of the distance half up to one place, e.g. 2.25 gives 2.3
            // and 0.04 gives 0.0.
            BigDecimal big = new BigDecimal(Double.toString(deal._distance)).setScale(1, BigDecimal.ROUND_HALF_UP);                   
    		if (deal._count == 1) {
                distance.setText(String.format("(%.1f miles from here)", big.doubleValue()));
    		} else {
                distance.setText(String.format("(closest location is %.1f miles from here)", big.doubleValue()));
    		}
            
            return view;
        }
    }    
}
