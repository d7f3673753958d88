/*
 * Runs a form for entering a new restaurant offer. A Deal held by the activity collects the name,
 * address, phone, description, free flag and days of the week, and the Save button checks it and
 * submits it through KidsEatForAPI. Tapping one of four labels opens a dialog that is filled from
 * the Deal and, on Save, writes back to both the Deal and the label; _dialogOpened keeps a second
 * dialog from opening. The address dialog can fill itself from the device position: handlers
 * created on the UI thread show a progress row, pass a Geocoder lookup to a background thread,
 * then copy the result into the dialog's fields. After a successful submit the form is reset to a
 * fresh Deal.
 */
package com.alnolia.kidseatfor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AddActivity extends Activity {
    
	/**
	 * The offer being built. Every dialog, day button and validate() reads or writes it, and
	 * reset() replaces it after a successful save.
	 */
	Deal _deal;
	/**
	 * Set when one of the four edit dialogs is opened and cleared by that dialog's Cancel or Save,
	 * or when the back key or a tap outside cancels it, so a second label tap can't stack another
	 * dialog.
	 */
	boolean _dialogOpened;
	/**
	 * All four dialogs share this listener, so a back-key or outside-tap cancel clears the open
	 * flag just as their Cancel buttons do.
	 */
	private DialogInterface.OnCancelListener _dialogCancelled = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			_dialogOpened = false;
		}
	};
	/**
	 * Each handler here is created with the activity on the UI thread, so its handleMessage runs
	 * there whichever thread sends the message. This one makes the address dialog's progress row
	 * visible.
	 */
	private Handler _showReverseGeocodingHandler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
        	showReverseGeocoding();
        }
    };
    /**
     * Runs on the UI thread and starts the lookup elsewhere, linking a tap to the worker thread.
     */
    private Handler _reverseGeocodeHandler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
        	// The lookup blocks on the network, so it runs on a thread of its own.
        	new Thread(new Runnable(){
        	public void run(){
        		reverseGeocode();
        	}}).start();
        }
    };
    /**
     * Receives the message reverseGeocode() sends when it finishes, and fills the address dialog
     * on the UI thread, where view changes must happen.
     */
    private Handler _reverseGeocodeCompleteHandler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
        	showReverseGeocodeResults();
        }
    };
    
    /**
     * getStateAbbreviation() uses this to turn a geocoded state name into its two-letter code. The
     * pairing holds only while both arrays keep the same order and length, 51 entries each.
     */
    static final String[] STATE_ABBREVIATIONS = new String[]{
        "AL","AK","AR","AZ","CA","CO","CT","DC","DE","FL","GA","HI","IA","ID","IL","IN","KS","KY","LA","MA","MD","ME","MI","MN","MO","MS","MT","NC","ND","NE","NH","NJ","NM","NV","NY","OH","OK","OR","PA","RI","SC","SD","TN","TX","UT","VA","VT","WA","WI","WV","WY",        
    };
    
    // Index-aligned with STATE_ABBREVIATIONS
    static final String[] STATES = new String[]{
        "Alabama","Alaska","Arkansas","Arizona","California","Colorado","Connecticut","D.C.","Delaware","Florida","Georgia","Hawaii","Iowa","Idaho","Illinois","Indiana","Kansas","Kentucky","Louisiana","Massachusetts","Maryland","Maine", "Michigan", "Minnesota", "Missouri", "Mississippi", "Montana", "North Carolina", "North Dakota", "Nebraska", "New Hampshire", "New Jersey", "New Mexico", "Nevada", "New York", "Ohio", "Oklahoma", "Oregon", "Pennsylvania", "Rhode Island", "South Carolina", "South Dakota", "Tennessee", "Texas", "Utah", "Virginia", "Vermont", "Washington", "Wisconsin", "West Virginia", "Wyoming"
    };
    
    /**
     * Kept as fields so the Save and Cancel listeners, and for the address dialog the geocoding
     * callbacks, can reach the dialog currently built. Each show_ method replaces its field with a
     * new Dialog.
     */
    private Dialog _editNameDialog;
    private Dialog _editAddressDialog;
    private Dialog _editPhoneDialog;
    private Dialog _editOfferDialog;
    
    /**
     * Written by reverseGeocode() on a worker thread and read by showReverseGeocodeResults() once
     * the completion message arrives. It is set to null before each lookup, so a failed lookup
     * does not show an older result.
     */
    private Address _reverseGeocodeResults;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_tab);
		// reloadCalendar() must come after both setContentView and initForCreate(), since it finds
		// the buttons in the layout and reads the Deal's day flags.
		_deal = new Deal();
		_deal.initForCreate();
		_dialogOpened = false;
		reloadCalendar();
		
		
		Button saveButton = (Button) this.findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	// validate() also copies the Free radio choice into the Deal, so it must run
            	// before CreateDeal.
            	if(validate()){
	            	try{
	            		// A false return and a thrown exception both end in the same error toast.
	            		// The form is reset only on success, so a failed submit keeps the entries
	            		// for another try.
	            		if(KidsEatForAPI.CreateDeal(_deal)){
	            			reset();
	            			show_thanks();
	            		}else{
	            			show_error();
	            		}
	            	}
	            	catch(Exception e) {   
	            		show_error();
	            	}
            	}
            }
        });
        
        ImageButton sundayButton = (ImageButton) this.findViewById(R.id.buttonSun);
        ImageButton mondayButton = (ImageButton) this.findViewById(R.id.buttonMon);
        ImageButton tuesdayButton = (ImageButton) this.findViewById(R.id.buttonTue);
        ImageButton wednesdayButton = (ImageButton) this.findViewById(R.id.buttonWed);
        ImageButton thursdayButton = (ImageButton) this.findViewById(R.id.buttonThur);
        ImageButton fridayButton = (ImageButton) this.findViewById(R.id.buttonFri);
        ImageButton saturdayButton = (ImageButton) this.findViewById(R.id.buttonSat);
        
        // Each day button flips its flag in the Deal and redraws all seven icons from the flags,
        // keeping the pictures in step with the data.
        sundayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	_deal._offeredSunday = !_deal._offeredSunday;            	
            	reloadCalendar();
            }
        });
        
        mondayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	_deal._offeredMonday = !_deal._offeredMonday;        
            	reloadCalendar();
            }
        });
        
        tuesdayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	_deal._offeredTuesday = !_deal._offeredTuesday;      
            	reloadCalendar();
            }
        });
        
        wednesdayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	_deal._offeredWednesday = !_deal._offeredWednesday;       
            	reloadCalendar();
            }
        });
        
        thursdayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	_deal._offeredThursday = !_deal._offeredThursday;    
            	reloadCalendar();
            }
        });
        
        fridayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	_deal._offeredFriday = !_deal._offeredFriday;          
            	reloadCalendar();
            }
        });
        
        saturdayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	_deal._offeredSaturday = !_deal._offeredSaturday;        
            	reloadCalendar();
            }
        });
        
        TextView restaurantNameLabel = (TextView) this.findViewById(R.id.restaurantName);
        restaurantNameLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The flag is set before the dialog is built, so a quick second tap on any of the
            	// four labels is ignored until the dialog closes.
            	if(!_dialogOpened){
            		_dialogOpened = true;
            		show_edit_name();            		
            	}
            }
        });
        
        TextView restaurantAddressLabel = (TextView) this.findViewById(R.id.restaurantAddress);
        restaurantAddressLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(!_dialogOpened){
            		_dialogOpened = true;
            		show_edit_address();            		
            	}
            }
        });
        
        TextView restaurantPhoneLabel = (TextView) this.findViewById(R.id.restaurantPhone);
        restaurantPhoneLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(!_dialogOpened){
            		_dialogOpened = true;
            		show_edit_phone();            		
            	}
            }
        });
        
        TextView dealLabel = (TextView) this.findViewById(R.id.dealDescription);
		dealLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(!_dialogOpened){
            		_dialogOpened = true;
            		show_edit_deal();            		
            	}
            }
        });
        
    }
    
    /**
     * Builds a fresh dialog each time, filled from the Deal. Cancel leaves the Deal untouched;
     * Save copies the text into the Deal and the form's label. The phone and offer dialogs follow
     * the same cycle.
     */
    private void show_edit_name(){
    	_editNameDialog = new Dialog(this);
    	_editNameDialog.setOnCancelListener(_dialogCancelled);
		_editNameDialog.setContentView(R.layout.edit_restaurantname);
		_editNameDialog.setTitle("Restaurant Name");		
		EditText restaurantName = (EditText)_editNameDialog.findViewById(R.id.RESTAURANTNAME_CELL);
		restaurantName.setText(_deal._restaurantName);
		
		Button cancelButton = (Button)_editNameDialog.findViewById(R.id.cancel);			
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
            	_dialogOpened = false;
          		_editNameDialog.dismiss();
            }
		});
		
		Button saveButton = (Button)_editNameDialog.findViewById(R.id.save);			
		saveButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {            	
            	EditText restaurantName = (EditText)_editNameDialog.findViewById(R.id.RESTAURANTNAME_CELL);		
            	_deal._restaurantName = restaurantName.getText().toString();
            	// This findViewById belongs to the activity, not the dialog, so it reaches the
            	// label on the main form.
            	TextView label = (TextView)findViewById(R.id.restaurantName);
    			label.setText(_deal._restaurantName);
    			_dialogOpened = false;
          		_editNameDialog.dismiss();
            }
		});
		_editNameDialog.show();
    }
    
    /**
     * Same cycle as the name dialog, but with four fields and two locate controls that can fill
     * them from the device position.
     */
    private void show_edit_address(){
    	_editAddressDialog = new Dialog(this);
    	_editAddressDialog.setOnCancelListener(_dialogCancelled);
		_editAddressDialog.setContentView(R.layout.edit_restaurantaddress);
		_editAddressDialog.setTitle("Restaurant Address");		
		EditText restaurantAddress = (EditText)_editAddressDialog.findViewById(R.id.STREETADDRESS_CELL);
		restaurantAddress.setText(_deal._address);
		
		EditText restaurantCity = (EditText)_editAddressDialog.findViewById(R.id.CITY_CELL);
		restaurantCity.setText(_deal._city);
		
		AutoCompleteTextView restaurantState = (AutoCompleteTextView)_editAddressDialog.findViewById(R.id.STATE_CELL);
		// Suggests full state names while typing. Picking one stores the full name, such as Texas,
		// while a geocoded fill writes the code, such as TX.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, STATES);
		restaurantState.setAdapter(adapter);
		restaurantState.setText(_deal._state);
		
		EditText restaurantPostal = (EditText)_editAddressDialog.findViewById(R.id.POSTAL_CELL);
		restaurantPostal.setText(_deal._postal);
		
		ImageButton locateImageButton = (ImageButton)_editAddressDialog.findViewById(R.id.locate_image);			
		locateImageButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Goes straight to the lookup without showing the progress row first;
				// showReverseGeocodeResults() still hides the row when the result arrives.
				_reverseGeocodeHandler.sendEmptyMessage(0);
            }
		});
		
		Button locateButton = (Button)_editAddressDialog.findViewById(R.id.locate_button);			
		locateButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Shows the progress row first. The thread only posts a message, and
				// _reverseGeocodeHandler starts the lookup on a thread of its own.
				_showReverseGeocodingHandler.sendEmptyMessage(0);
    			// The show message is queued on the UI thread before this thread starts, so the
    			// progress row is made visible before the lookup message is handled.
    			Thread reverseGeocodeThread = new Thread(new Runnable(){
    			public void run(){
    				_reverseGeocodeHandler.sendEmptyMessage(0);
    			}});
    			reverseGeocodeThread.start();
   			}
		});
		
		Button cancelButton = (Button)_editAddressDialog.findViewById(R.id.cancel);			
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
            	_dialogOpened = false;
          		_editAddressDialog.dismiss();
            }
		});
		
		Button saveButton = (Button)_editAddressDialog.findViewById(R.id.save);			
		saveButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {            	
            	EditText restaurantAddress = (EditText)_editAddressDialog.findViewById(R.id.STREETADDRESS_CELL);
            	_deal._address = restaurantAddress.getText().toString();
            	EditText restaurantCity = (EditText)_editAddressDialog.findViewById(R.id.CITY_CELL);		
            	_deal._city = restaurantCity.getText().toString();
            	// STATE_CELL is an AutoCompleteTextView, a subclass of EditText, so this cast
            	// holds.
            	EditText restaurantState = (EditText)_editAddressDialog.findViewById(R.id.STATE_CELL);		
            	_deal._state = restaurantState.getText().toString();
            	EditText restaurantPostal = (EditText)_editAddressDialog.findViewById(R.id.POSTAL_CELL);		
            	_deal._postal = restaurantPostal.getText().toString();
    			TextView label = (TextView)findViewById(R.id.restaurantAddress);					
    			// The label shows the Deal's combined address instead of any single field.
    			label.setText(_deal.getFullAddress());
    			_dialogOpened = false;
          		_editAddressDialog.dismiss();
            }
		});
		
		_editAddressDialog.show();
    }
    
    /**
     * Same open, cancel and save cycle as the name dialog, for the phone number.
     */
    private void show_edit_phone(){
    	_editPhoneDialog = new Dialog(this);
    	_editPhoneDialog.setOnCancelListener(_dialogCancelled);
		_editPhoneDialog.setContentView(R.layout.edit_restaurantphone);
		_editPhoneDialog.setTitle("Restaurant Phone");		
		EditText restaurantPhone = (EditText)_editPhoneDialog.findViewById(R.id.RESTAURANTPHONE_CELL);
		restaurantPhone.setText(_deal._phone);		
		
		Button cancelButton = (Button)_editPhoneDialog.findViewById(R.id.cancel);			
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
            	_dialogOpened = false;
          		_editPhoneDialog.dismiss();
            }
		});
		
		Button saveButton = (Button)_editPhoneDialog.findViewById(R.id.save);			
		saveButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {            	
            	EditText restaurantPhone = (EditText)_editPhoneDialog.findViewById(R.id.RESTAURANTPHONE_CELL);		
            	_deal._phone = restaurantPhone.getText().toString();
            	TextView label = (TextView)findViewById(R.id.restaurantPhone);					
    			label.setText(_deal._phone);
    			_dialogOpened = false;
          		_editPhoneDialog.dismiss();
            }
		});
		_editPhoneDialog.show();
    }
    
    /**
     * Same cycle for the offer description; validate() later needs at least 5 characters here.
     */
    private void show_edit_deal(){
    	_editOfferDialog = new Dialog(this);
    	_editOfferDialog.setOnCancelListener(_dialogCancelled);
    	_editOfferDialog.setContentView(R.layout.edit_dealdescription);
    	_editOfferDialog.setTitle("Offer Details");		
		EditText description = (EditText)_editOfferDialog.findViewById(R.id.DEALDESCRIPTION_CELL);
		description.setText(_deal._description);		
		
		Button cancelButton = (Button)_editOfferDialog.findViewById(R.id.cancel);			
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
            	_dialogOpened = false;
          		_editOfferDialog.dismiss();
            }
		});
		
		Button saveButton = (Button)_editOfferDialog.findViewById(R.id.save);			
		saveButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {            	
            	EditText offerDetails = (EditText)_editOfferDialog.findViewById(R.id.DEALDESCRIPTION_CELL);		
            	_deal._description = offerDetails.getText().toString();
            	TextView label = (TextView)findViewById(R.id.dealDescription);					
            	label.setText(_deal._description);
    			_dialogOpened = false;
          		_editOfferDialog.dismiss();
            }
		});
		_editOfferDialog.show();
    }
    
    /**
     * Needs _editAddressDialog to be built, which holds because only that dialog's buttons start a
     * lookup. Hides the progress row and then copies each non-null part of the result into its
     * field. Any exception is swallowed, leaving the fields filled so far; with no result (null)
     * every field stays as it was.
     */
    private void showReverseGeocodeResults(){
    	LinearLayout progressView = (LinearLayout)_editAddressDialog.findViewById(R.id.locating_progress);
		progressView.setVisibility(View.GONE);
		
		try
		{
			if(_reverseGeocodeResults.getAddressLine(0) != null)
			{
				EditText restaurantAddress = (EditText)_editAddressDialog.findViewById(R.id.STREETADDRESS_CELL);
				restaurantAddress.setText(_reverseGeocodeResults.getAddressLine(0));
			}
		
			if(_reverseGeocodeResults.getLocality() != null)
			{
				EditText restaurantCity = (EditText)_editAddressDialog.findViewById(R.id.CITY_CELL);
				restaurantCity.setText(_reverseGeocodeResults.getLocality());
			}
		
			if(_reverseGeocodeResults.getAdminArea() != null)
			{	
				EditText restaurantState = (EditText)_editAddressDialog.findViewById(R.id.STATE_CELL);					
				// A name found in STATES becomes its code, for example an admin area of New York
				// gives NY. Any other name is written as returned.
				restaurantState.setText(getStateAbbreviation(_reverseGeocodeResults.getAdminArea()));
			}
		
			if(_reverseGeocodeResults.getPostalCode() != null)
			{
				EditText restaurantPostal = (EditText)_editAddressDialog.findViewById(R.id.POSTAL_CELL);
				restaurantPostal.setText(_reverseGeocodeResults.getPostalCode());
			}
		}
		catch (Exception e)
		{
		}
    }
    
	/**
	 * Case-insensitive linear search over STATES. For example, new york matches New York at index
	 * 34 and returns STATE_ABBREVIATIONS[34], NY. A name with no match, such as Ontario, comes
	 * back unchanged. It is only called after a null check on the name.
	 */
	private String getStateAbbreviation(String stateName){
		for(int i=0; i<STATES.length; i++){
			if(stateName.compareToIgnoreCase(STATES[i]) == 0)
				return STATE_ABBREVIATIONS[i];
		}
		return stateName;
	}
    
    /**
     * Reached through _showReverseGeocodingHandler on the UI thread, and needs the address dialog
     * to be built.
     */
    private void showReverseGeocoding(){
		LinearLayout progressView = (LinearLayout)_editAddressDialog.findViewById(R.id.locating_progress);
		progressView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Uses the position held by the application object and asks for at most one result. If the
     * result list is null or empty, or an IOException is thrown, the result is null, so the
     * completion message only hides the progress row.
     */
    private void reverseGeocode(){
    	// The position comes from the application object, and whatever it holds at this moment is
    	// used.
    	double latitude = ((KidsEatForApp)this.getApplication()).getLatitude();
 		double longitude = ((KidsEatForApp)this.getApplication()).getLongitude();
 		Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
 		_reverseGeocodeResults = null;
 		try {
             List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1); 

             if (addresses != null && addresses.size() > 0) {
                 _reverseGeocodeResults = addresses.get(0);
             }
         } catch (IOException e) {                
         }
 		// Sent after both a found result and a caught IOException, so the progress row is hidden
 		// in either case. The handler moves the work back to the UI thread.
 		_reverseGeocodeCompleteHandler.sendEmptyMessage(0);
    }
    
    /**
     * Sets each day button's image from its matching flag: offered for true, not_offered for
     * false. It is called at start, after every toggle and after reset.
     */
    private void reloadCalendar(){
    	ImageButton sundayButton = (ImageButton) this.findViewById(R.id.buttonSun);
        ImageButton mondayButton = (ImageButton) this.findViewById(R.id.buttonMon);
        ImageButton tuesdayButton = (ImageButton) this.findViewById(R.id.buttonTue);
        ImageButton wednesdayButton = (ImageButton) this.findViewById(R.id.buttonWed);
        ImageButton thursdayButton = (ImageButton) this.findViewById(R.id.buttonThur);
        ImageButton fridayButton = (ImageButton) this.findViewById(R.id.buttonFri);
        ImageButton saturdayButton = (ImageButton) this.findViewById(R.id.buttonSat);
                
        if(!_deal._offeredSunday) 
        	sundayButton.setImageResource(R.drawable.not_offered);
        else
        	sundayButton.setImageResource(R.drawable.offered);
        
        if(!_deal._offeredMonday)
        	mondayButton.setImageResource(R.drawable.not_offered);
        else
        	mondayButton.setImageResource(R.drawable.offered);
        
        if(!_deal._offeredTuesday)
        	tuesdayButton.setImageResource(R.drawable.not_offered);
        else
        	tuesdayButton.setImageResource(R.drawable.offered);
        
        if(!_deal._offeredWednesday)
        	wednesdayButton.setImageResource(R.drawable.not_offered);
        else
        	wednesdayButton.setImageResource(R.drawable.offered);
        
        if(!_deal._offeredThursday)
        	thursdayButton.setImageResource(R.drawable.not_offered);
        else
        	thursdayButton.setImageResource(R.drawable.offered);
        
        if(!_deal._offeredFriday)
        	fridayButton.setImageResource(R.drawable.not_offered);
        else
        	fridayButton.setImageResource(R.drawable.offered);
        
        if(!_deal._offeredSaturday)
        	saturdayButton.setImageResource(R.drawable.not_offered);
        else
        	saturdayButton.setImageResource(R.drawable.offered);
    }
    
    private boolean validate(){
    	// Collects one line per failed rule, so several problems are reported at once. For
    	// example, a two-letter name with no day selected gives " - invalid restaurant name\n - no
    	// days selected\n".
    	String error_message = "";
    	    	
    	RadioButton freeButton = (RadioButton) findViewById(R.id.free);
    	_deal._isFree = freeButton.isChecked();             	
    	
    	// Minimum lengths are 3 for the name, 2 for city, 2 for state and 5 for the description;
    	// street, postal code and phone are not checked. A city of LA passes, and a state of T
    	// fails.
    	if(_deal._restaurantName.length() < 3)
    		error_message = error_message.concat(" - invalid restaurant name\n");
    	if(_deal._city.length() < 2)
    		error_message = error_message.concat(" - invalid city\n");
    	if(_deal._state.length() < 2)
    		error_message = error_message.concat(" - invalid state\n");
    	if(_deal._description.length() < 5)
    		error_message = error_message.concat(" - invalid description\n");
    	// At least one of the seven day flags has to be set.
    	if(!_deal._offeredSunday && !_deal._offeredMonday && !_deal._offeredTuesday && !_deal._offeredWednesday && !_deal._offeredThursday && !_deal._offeredFriday && !_deal._offeredSaturday)
    		error_message = error_message.concat(" - no days selected\n");
    	
    	if(error_message.length() > 0){
    		Toast toast = Toast.makeText(this, "Please correct the following errors and try again: \n\n" + error_message, Toast.LENGTH_LONG);
    		// Keeps the toast's default gravity and x offset, and only sets a y offset of 10.
    		toast.setGravity(toast.getGravity(), toast.getXOffset(), 10);
    		toast.show();
    	}
    	// True only when no rule added a line.
    	return (error_message.length() == 0);
    }
    
    /**
     * Returns the form to its start state after a successful save: a new Deal, empty labels, Free
     * selected and day icons redrawn from the new Deal's flags.
     */
    private void reset(){
    	_deal = new Deal();
		_deal.initForCreate();
		
		TextView nameLabel = (TextView) findViewById(R.id.restaurantName);
        TextView addressLabel = (TextView) findViewById(R.id.restaurantAddress);
        TextView phoneLabel = (TextView) findViewById(R.id.restaurantPhone);
        TextView offerLabel = (TextView) findViewById(R.id.dealDescription);
        
        nameLabel.setText("");
        addressLabel.setText("");
        phoneLabel.setText("");
        offerLabel.setText("");
        
        RadioButton freeButton = (RadioButton) findViewById(R.id.free);
        // The Deal's _isFree is not set here; validate() reads this button on the next submit.
        freeButton.setChecked(true);
        
        reloadCalendar();
    }
    
    /**
     * Uses the same toast placement as validate().
     */
    private void show_thanks()
    {
    	Toast toast = Toast.makeText(this, "Thanks!  This offer has been saved.  Keep up the good work.", Toast.LENGTH_LONG);
		toast.setGravity(toast.getGravity(), toast.getXOffset(), 10);
		toast.show();
    }
    
    /**
     * The form is left as entered, so the user can try saving again.
     */
    private void show_error()
    {
    	Toast toast = Toast.makeText(this, "An error has occurred.  The deal you entered was not saved.", Toast.LENGTH_LONG);
		toast.setGravity(toast.getGravity(), toast.getXOffset(), 10);
		toast.show();
    }
}
