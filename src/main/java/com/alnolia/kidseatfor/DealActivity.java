/*
 * DealActivity shows one deal on three panels (general info, description and map) and, when the
 * deal has a menu, also loads and lists its menu. Loading runs as a chain of handler messages.
 * onCreate posts to _loadDealHandler, and loadDeal starts a worker thread that fetches the deal
 * into _deal and then signals _dealLoadedHandler. showDeal fills the views and, for a deal with a
 * menu, posts to _loadMenuHandler. A second worker then fills _menuItems and signals
 * _menuLoadedHandler, which attaches the list adapter in showMenu. The handlers are built with the
 * activity on the UI thread, so every view update runs there, and the workers only set the shared
 * fields before sending a message.
 */
package com.alnolia.kidseatfor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;

public class DealActivity extends MapActivity {

    /**
     * _dealId is taken from the "dealId" intent extra and is used for both the deal and the menu
     * requests.
     */
    private int _dealId;
    /**
     * _deal stays null until the worker sets it; showDeal, registerVote and openYelp all
     * dereference it and run only after that.
     */
    private Deal _deal;
    private MenuListAdapter _menuListAdapter;
    /**
     * _menuItems stays null until the menu worker sets it, and MenuListAdapter reads it on every
     * call.
     */
    private ArrayList<MenuItem> _menuItems;
    
    /**
     * Each handler turns a message into a call on the UI thread, so worker threads and click
     * listeners can trigger UI work by sending a message.
     */
    private Handler _loadDealHandler = new Handler() {
        public void handleMessage(Message msg) {
        	DealActivity.this.loadDeal();
        }
    };
    
    private Handler _loadMenuHandler = new Handler() {
        public void handleMessage(Message msg) {
        	DealActivity.this.loadMenu();
        }
    };
    
    private Handler _dealLoadedHandler = new Handler() {
        public void handleMessage(Message msg) {
        	DealActivity.this.showDeal();
        }    	
    };
    
    private Handler _menuLoadedHandler = new Handler() {
        public void handleMessage(Message msg) {
        	DealActivity.this.showMenu();
        }    	
    };
    
    private Handler _openYelpHandler = new Handler() {
        public void handleMessage(Message msg) {
        	DealActivity.this.openYelp();
        }    	
    };
    
    /**
     * The vote value travels in msg.what; the listeners send 1 for up and -1 for down.
     */
    private Handler _voteHandler = new Handler() {
        public void handleMessage(Message msg) {
        	DealActivity.this.registerVote(msg.what);
        }    	
    };
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal);

		// get the deal to show
		_dealId = getIntent().getExtras().getInt("dealId");
		
		// The message is handled only after onCreate returns, so the adapter built on the next
		// line already exists before any load runs.
		_loadDealHandler.sendEmptyMessage(0);
		
		_menuListAdapter  = new MenuListAdapter(this);
	}
	
	private void loadDeal() {
		try {
			Log.i("KidsEatFor", "DealActivity, getting deal");
       	
			((TextView)findViewById(R.id.loading_message)).setText(KidsEatForAPI.getRandomTip(getBaseContext()));
			
	   		// get deal
	        Thread loadDealThread = new Thread(new Runnable() {
	            public void run() {
	                try {
				        // The device id is read on the worker thread and sent with the deal
				        // request.
				        String udid = ((TelephonyManager) DealActivity.this.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
	                   	// _deal is set before the message is sent, so showDeal on the UI thread
	                   	// sees the loaded deal.
	                   	_deal = KidsEatForAPI.GetDeal(_dealId, udid); 
	                    _dealLoadedHandler.sendEmptyMessage(0);
	                } catch(Throwable t) {
	                    // With no deal to show, the error takes the tip's place.
	                    runOnUiThread(new Runnable() {
	                        public void run() {
	                            // The spinner is hidden so the error text stands alone.
	                            findViewById(R.id.loading_progress).setVisibility(View.GONE);
	                            ((TextView)findViewById(R.id.loading_message)).setText("An error has occurred.  The deal could not be loaded.");
	                        }
	                    });
	                }
	            }
	        });
	        loadDealThread.start();
	    } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadMenu() {
		try {
			Log.i("KidsEatFor", "DealActivity, getting menu");
	   		// get menu
	        Thread loadMenuThread = new Thread(new Runnable() {
	            public void run() {
	                try {
	                    // _menuItems is assigned before the message, so the adapter has data when
	                    // showMenu attaches it.
	                    _menuItems = KidsEatForAPI.GetMenu(_dealId); 
	                    _menuLoadedHandler.sendEmptyMessage(0);
	                } catch(Throwable t) {
	                    // No menu came, so the board is hidden as for a deal without one.
	                    runOnUiThread(new Runnable() {
	                        public void run() {
	                            findViewById(R.id.menu_board).setVisibility(View.GONE);
	                            findViewById(R.id.menu_spacer).setVisibility(View.GONE);
	                        }
	                    });
	                }
	            }
	        });
	        loadMenuThread.start();
	    } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A vote is sent only while _myVote is 0; storing the value afterwards makes later taps do
	 * nothing, and hiding the opposite button leaves only the chosen thumb visible.
	 */
	private void registerVote(int value) {
		if (_deal._myVote == 0) {
        	String udid = ((TelephonyManager) DealActivity.this.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
			// Any positive value is sent as an up vote and anything else as a down vote.
			KidsEatForAPI.Vote(_deal._dealId, (value > 0), udid);
			_deal._myVote = value;
			if (value > 0) {
		        findViewById(R.id.thumbs_down_button).setVisibility(View.INVISIBLE);        	
			} else if (value < 0) {
		        findViewById(R.id.thumbs_up_button).setVisibility(View.INVISIBLE);        				
			}
		}
	}
	
	private void showDeal() {
        // The loading panel is swapped for the loaded content before any fields are filled.
        findViewById(R.id.deal_loading).setVisibility(View.GONE);
        findViewById(R.id.deal_loaded).setVisibility(View.VISIBLE);
        
	    findViewById(R.id.call_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    // ACTION_CALL places the call directly rather than opening the dialer; the number
			    // is the deal's phone string after "tel:".
			    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + _deal._phone));
			    startActivity(i);
			}
		});
	    
		// let's start with the general tab...
		TextView restaurantNameTextView = (TextView)findViewById(R.id.restaurantName);
		restaurantNameTextView.setText(_deal._restaurantName);
		((TextView)findViewById(R.id.general_restaurantName)).setText(_deal._restaurantName);
		((TextView)findViewById(R.id.general_restaurantAddress)).setText(_deal._address);
		((TextView)findViewById(R.id.general_restaurantCityStatePostal)).setText(_deal.getCityStatePostal());
		((TextView)findViewById(R.id.general_restaurantPhone)).setText(_deal._phone);
			
		// Each weekday icon shows the offered or the not-offered drawable according to that day's
		// flag.
		if (_deal._offeredSunday == true) {
			((ImageView)findViewById(R.id.general_imageSun)).setImageResource(R.drawable.offered_tiny);
		} else {
			((ImageView)findViewById(R.id.general_imageSun)).setImageResource(R.drawable.not_offered_tiny);			
		}
		if (_deal._offeredMonday == true) {
			((ImageView)findViewById(R.id.general_imageMon)).setImageResource(R.drawable.offered_tiny);
		} else {
			((ImageView)findViewById(R.id.general_imageMon)).setImageResource(R.drawable.not_offered_tiny);			
		}
		if (_deal._offeredTuesday == true) {
			((ImageView)findViewById(R.id.general_imageTue)).setImageResource(R.drawable.offered_tiny);
		} else {
			((ImageView)findViewById(R.id.general_imageTue)).setImageResource(R.drawable.not_offered_tiny);			
		}
		if (_deal._offeredWednesday == true) {
			((ImageView)findViewById(R.id.general_imageWed)).setImageResource(R.drawable.offered_tiny);
		} else {
			((ImageView)findViewById(R.id.general_imageWed)).setImageResource(R.drawable.not_offered_tiny);			
		}
		if (_deal._offeredThursday == true) {
			((ImageView)findViewById(R.id.general_imageThur)).setImageResource(R.drawable.offered_tiny);
		} else {
			((ImageView)findViewById(R.id.general_imageThur)).setImageResource(R.drawable.not_offered_tiny);			
		}
		if (_deal._offeredFriday == true) {
			((ImageView)findViewById(R.id.general_imageFri)).setImageResource(R.drawable.offered_tiny);
		} else {
			((ImageView)findViewById(R.id.general_imageFri)).setImageResource(R.drawable.not_offered_tiny);			
		}
		if (_deal._offeredSaturday == true) {
			((ImageView)findViewById(R.id.general_imageSat)).setImageResource(R.drawable.offered_tiny);
		} else {
			((ImageView)findViewById(R.id.general_imageSat)).setImageResource(R.drawable.not_offered_tiny);			
		}
		
    	// With no ratings the whole Yelp block is removed and its listeners are never set.
    	if (_deal._totalRatingCount == 0) {
    		findViewById(R.id.general_yelp).setVisibility(View.GONE);
    	} else {
    	    findViewById(R.id.general_yelpButton).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				_openYelpHandler.sendEmptyMessage(0);
    			}
    		});
    	    findViewById(R.id.general_yelpInstructions).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				_openYelpHandler.sendEmptyMessage(0);
    			}
    		});
    	    ((TextView)findViewById(R.id.general_ratingCount)).setText(String.format("Based on %d rating%s", _deal._totalRatingCount, (_deal._totalRatingCount == 1 ? "" : "s" )));
        	// Values other than the listed steps, including 0, leave the rating image as the
        	// layout defines it.
        	switch (_deal._averageRating) {
        	case 10: 
    			((ImageView)findViewById(R.id.general_averageRating)).setImageResource(R.drawable.stars_1);
    			break;
        	case 15:
    			((ImageView)findViewById(R.id.general_averageRating)).setImageResource(R.drawable.stars_1_half);
    			break;
        	case 20: 
    			((ImageView)findViewById(R.id.general_averageRating)).setImageResource(R.drawable.stars_2);
    			break;
        	case 25: 
    			((ImageView)findViewById(R.id.general_averageRating)).setImageResource(R.drawable.stars_2_half);
    			break;
        	case 30: 
    			((ImageView)findViewById(R.id.general_averageRating)).setImageResource(R.drawable.stars_3);
    			break;
        	case 35: 
    			((ImageView)findViewById(R.id.general_averageRating)).setImageResource(R.drawable.stars_3_half);
    			break;
        	case 40: 
    			((ImageView)findViewById(R.id.general_averageRating)).setImageResource(R.drawable.stars_4);
    			break;
        	case 45: 
    			((ImageView)findViewById(R.id.general_averageRating)).setImageResource(R.drawable.stars_4_half);
    			break;
        	case 50: 
    			((ImageView)findViewById(R.id.general_averageRating)).setImageResource(R.drawable.stars_5);
    			break;
        	case 0:
    			break;
        	}
    	}

        // now get the description tab set up...
    	if (_deal._isFree == true) {
    		findViewById(R.id.description_screen).setBackgroundResource(R.drawable.freestuff_background);
    	} else {
    		findViewById(R.id.description_screen).setBackgroundResource(R.drawable.onsale_background);    				
    	}
        
        ((TextView)findViewById(R.id.description_details)).setText(_deal._description);
        
        // A vote already cast hides the opposite thumb; only an unvoted deal gets click listeners,
        // and any other value leaves both thumbs inert.
        if (_deal._myVote == -1) {
        	findViewById(R.id.thumbs_up_button).setVisibility(View.INVISIBLE);
        } else if (_deal._myVote == 1) {
        	findViewById(R.id.thumbs_down_button).setVisibility(View.INVISIBLE);
        } else if (_deal._myVote == 0) {
            findViewById(R.id.thumbs_up_button).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				_voteHandler.sendEmptyMessage(1);
    			}
    		});
            findViewById(R.id.thumbs_down_button).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				_voteHandler.sendEmptyMessage(-1);
    			}
    		});        	
        }
        
        // and now the map tab
        MapView mapView = (MapView)findViewById(R.id.nearby_map);
        
        // The overlay draws this deal's marker on the map panel.
        MapDealOverlay dealOverlay = new MapDealOverlay(_deal, mapView, this);
        mapView.getOverlays().add(dealOverlay);
        
        MapController mapController = mapView.getController();
        // The map centres on the deal's point at a fixed zoom level of 14.
        mapController.animateTo(_deal.getPoint());
        mapController.setZoom(14);
        
        // The menu board and its spacer appear only for deals that have a menu.
        if (_deal._hasMenu == false) {
        	findViewById(R.id.menu_board).setVisibility(View.GONE);
        	findViewById(R.id.menu_spacer).setVisibility(View.GONE);
        } else {
        	findViewById(R.id.menu_board).setVisibility(View.VISIBLE);
        	findViewById(R.id.menu_spacer).setVisibility(View.VISIBLE);
        }
        
        // The menu request is chained here so it starts only after the deal is shown.
        if (_deal._hasMenu == true) {
        	_loadMenuHandler.sendEmptyMessage(0);
        }
	}
	
	/**
	 * The adapter is attached only here because its getCount would fail on a null _menuItems.
	 */
	private void showMenu() {
        ListView listView = (ListView)findViewById(R.id.menu_list);
        // The list is refreshed, and the horizontal scroller is moved back to its left edge.
        listView.setAdapter(_menuListAdapter);
        _menuListAdapter.notifyDataSetChanged();
        ((HorizontalScrollView)findViewById(R.id.deal_loaded)).fullScroll(View.FOCUS_LEFT);
	}
	
	private void openYelp() {
		// This is only reachable from the Yelp controls, which are wired only when the deal has
		// ratings.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_deal._yelpUrl)));
	}
	
	/**
	 * MapActivity requires this method; returning false reports that no route is drawn on the map.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * MenuListAdapter inflates a new row on each getView call and does not reuse convertView.
	 */
	private class MenuListAdapter extends BaseAdapter {
        
        public final LayoutInflater _inflater;
        
        public MenuListAdapter(Context context) {
            _inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return _menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position itself rather than the MenuItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Use the menuitem_row layout as the view for each row
            View view = _inflater.inflate(R.layout.menuitem_row, parent, false);

            // Get the appropriate menuItem
            final MenuItem menuItem = _menuItems.get(position);
            
            // Show the name of the menu item for the current row
            TextView name = (TextView) view.findViewById(R.id.ITEMNAME_CELL);
            name.setText(menuItem._name);
            
            TextView description = (TextView)view.findViewById(R.id.ITEMDESCRIPTION_CELL);

            // A null or empty description collapses that row to just the item name.
            if (menuItem._description == null || menuItem._description.length() == 0) {
            	description.setVisibility(View.GONE);
            } else {
            	description.setText(menuItem._description);
            }
            
            return view;
        }
    }    


	
}
