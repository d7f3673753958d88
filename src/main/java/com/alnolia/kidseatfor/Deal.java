/*
 * Deal holds one restaurant deal and the helpers the activities use to show it. fromJSON builds a
 * Deal from a server object, with a default for every missing key. initForCreate instead resets a
 * blank deal to today's weekday. The fields are package-private, and ChainActivity and
 * DealActivity read them directly. The address helpers format those fields, isOfferedToday checks
 * the flag for the current weekday, compareTo orders deals by latitude, and getPoint turns the
 * coordinates into a map point.
 */
package com.alnolia.kidseatfor;

import com.google.android.maps.GeoPoint;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * The natural order from compareTo sorts deals from north to south, largest latitude first.
 */
public class Deal implements Comparable<Deal> {
	
    int _dealId;
    String _restaurantName;
    String _address;
    String _city;
    String _state;
    String _postal;
    String _description;
    int _chainId;
    String _phone;
    boolean _hasMenu;
    
    int _currentScore;
	
	/**
	 * There is one flag per weekday, and each is true only when the JSON value is exactly 1.
	 */
	boolean _offeredSunday;
	boolean _offeredMonday;
	boolean _offeredTuesday;
	boolean _offeredWednesday;
	boolean _offeredThursday;
	boolean _offeredFriday;
	boolean _offeredSaturday;
	
	boolean _isFree;
	
    /**
     * _count is the number of locations this entry stands for; ChainActivity shows a street
     * address only when it is 1, otherwise a location count.
     */
    int _count;
    double _latitude;
    double _longitude;
    double _distance;

    /**
     * DealActivity treats _myVote as 0 for not voted, 1 for thumbs up and -1 for thumbs down.
     */
    int _myVote;
    int _totalRatingCount;
    /**
     * DealActivity maps _averageRating values from 10 to 50 in steps of 5 to star images, so 35
     * shows three and a half stars.
     */
    int _averageRating;
    String _yelpUrl;
	
    /**
     * The opt getters return the given default instead of throwing when a key is missing, so a
     * partial object still yields a usable Deal; with no "count" key, for example, _count is 1.
     */
    static Deal fromJSON(JSONObject dealJSON) {
    
    	Deal deal = new Deal();
    	
        deal._dealId = dealJSON.optInt("id", 0);
        deal._restaurantName = dealJSON.optString("restaurant_name", "Unknown Restaurant");
        deal._address = dealJSON.optString("address", "Unknown Address");
        deal._city = dealJSON.optString("city", "Unknown City");
        deal._state = dealJSON.optString("state", "??");
        deal._postal = dealJSON.optString("postal", "");
        deal._description = dealJSON.optString("description", "");
        // Windows line endings are reduced to single newlines so the description text view shows
        // no doubled breaks.
        deal._description = deal._description.replace("\r\n", "\n");
        deal._chainId = dealJSON.optInt("chain_id", 0);
        deal._phone = dealJSON.optString("phone", "");
        deal._currentScore = dealJSON.optInt("current_score", 0);
        // A value of 2 or a missing key both give false here.
        deal._offeredSunday = dealJSON.optInt("offered_sunday", 0) == 1;
        deal._offeredMonday = dealJSON.optInt("offered_monday", 0) == 1;
        deal._offeredTuesday = dealJSON.optInt("offered_tuesday", 0) == 1;
        deal._offeredWednesday = dealJSON.optInt("offered_wednesday", 0) == 1;
        deal._offeredThursday = dealJSON.optInt("offered_thursday", 0) == 1;
        deal._offeredFriday = dealJSON.optInt("offered_friday", 0) == 1;
        deal._offeredSaturday = dealJSON.optInt("offered_saturday", 0) == 1;
        deal._isFree = dealJSON.optInt("is_free", 0) == 1;
        
        deal._count = dealJSON.optInt("count", 1);
        deal._latitude = dealJSON.optDouble("latitude", 0);
        deal._longitude = dealJSON.optDouble("longitude", 0);
        deal._distance = dealJSON.optDouble("distance", 0);
        deal._myVote = dealJSON.optInt("my_vote", 0);
        
        deal._totalRatingCount = dealJSON.optInt("total_rating_count", 0);
        deal._averageRating = dealJSON.optInt("average_rating", 0);
        deal._yelpUrl = dealJSON.optString("mobile_yelp_url", "");
        // has_menu is read as a JSON boolean, unlike the 0/1 integers used for the day flags.
        deal._hasMenu = dealJSON.optBoolean("has_menu", false);
        
        return deal;
    }
    
    /**
     * Only today's flag is set after every flag is cleared, and the strings are set to "" so the
     * format helpers print blanks rather than "null".
     */
    public void initForCreate() {
    	_offeredSunday = false;
    	_offeredMonday = false;
    	_offeredTuesday = false;
    	_offeredWednesday = false;
    	_offeredThursday = false;
    	_offeredFriday = false;
    	_offeredSaturday = false;
    	
    	int dow = new GregorianCalendar().get(Calendar.DAY_OF_WEEK);
    	switch (dow) {
    	case Calendar.SUNDAY:
        	_offeredSunday = true;
        	break;
        case Calendar.MONDAY:
        	_offeredMonday = true;
        	break;
        case Calendar.TUESDAY:
        	_offeredTuesday = true;
        	break;
        case Calendar.WEDNESDAY:
        	_offeredWednesday = true;
        	break;
        case Calendar.THURSDAY:
        	_offeredThursday = true;
        	break;
        case Calendar.FRIDAY:
        	_offeredFriday = true;
        	break;
        case Calendar.SATURDAY:
        	_offeredSaturday = true;
        	break;
        default:
        }
    	
    	_restaurantName = "";
    	_address = "";
    	_city = "";
    	_state = "";
    	_postal = "";
    	_phone = "";
    	_description = "";
    
    }

    /**
     * With address "A" and city "B" this gives "A in B".
     */
    public String getShortAddress() {
    	return String.format("%s in %s", _address, _city);
    }
    
    public String getFullAddress() {
    	return String.format("%s %s, %s %s", _address, _city, _state, _postal);
    }
    
    public String getCityStatePostal() {
    	return String.format("%s, %s %s", _city, _state, _postal);
    }
    
    /**
     * The weekday comes from the device clock in the default time zone, so the answer can change
     * at local midnight.
     */
    public boolean isOfferedToday() {
      	boolean offeredToday = false;
    	int dow = new GregorianCalendar().get(Calendar.DAY_OF_WEEK);
    	switch (dow) {
    	case Calendar.SUNDAY:
    		offeredToday = _offeredSunday;
        	break;
        case Calendar.MONDAY:
    		offeredToday = _offeredMonday;
        	break;
        case Calendar.TUESDAY:
    		offeredToday = _offeredTuesday;
        	break;
        case Calendar.WEDNESDAY:
    		offeredToday = _offeredWednesday;
        	break;
        case Calendar.THURSDAY:
        	offeredToday = _offeredThursday;
        	break;
        case Calendar.FRIDAY:
        	offeredToday = _offeredFriday;
        	break;
        case Calendar.SATURDAY:
        	offeredToday = _offeredSaturday;
        	break;
        default:
        }
    	return offeredToday;
    }
		
	/**
	 * A deal with higher latitude compares as smaller and sorts first; equal latitudes give 0
	 * whatever the longitude.
	 */
	public int compareTo(Deal otherDeal) {
		if( otherDeal._latitude > this._latitude ) {
			return 1; 
		}
		if( otherDeal._latitude < this._latitude ) {
			return -1;
		}
		return 0; 
	}
    
    public GeoPoint getPoint() {
        // The cast truncates toward zero after scaling to micro-degrees; 12.5 degrees becomes
        // 12500000.
        int lat = (int)(_latitude * 1E6);
        int lon = (int)(_longitude * 1E6);

        return new GeoPoint(lat, lon);
    }
    
}
