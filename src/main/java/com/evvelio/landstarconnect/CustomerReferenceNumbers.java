/*
 * Shows freight bill details and up to five reference-number forms that the user adds and removes.
 * One click listener handles every button by its view ID. Add reveals the first hidden form,
 * delete hides a form and re-enables add, and the static counter i links the two. The system back
 * key is ignored, so the screen is left through save, the back arrow, or the back button, and the
 * back button asks for confirmation first. The menu button toggles a panel with logout. Refresh
 * opens FreightBillListing, and info opens FreightBillDetails with the current title.
 */
package com.evvelio.landstarconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomerReferenceNumbers extends Activity {
	
	/**
	 * Bound in initObjects, except dialog_title and dialog_message, which initDialog rebinds for
	 * each new dialog.
	 */
	public TextView
	title_label,
	title_label_2,
	lbl_back_button,
	lbl_freight_bill,
	freight_bill_value,
	lbl_agent,
	agent_value,
	lbl_company,
	company_value,
	lbl_origin,
	origin_value, 
	lbl_destination,
	destination_value, 
	mobile_tracking_value, 
	dialog_title, 
	dialog_message;
	

    public Button 
    refresh_btn, 
    logout_btn, 
    btn_save, 
    btn_back;
	
	public ImageView 
	img_info, 
	btn_add, 
	menu_btn, 
	btn_delete1, 
	btn_delete2, 
	btn_delete3, 
	btn_delete4, 
	btn_delete5;
	
	public LinearLayout parent_layout;
	
	public RelativeLayout 
    layout_menu, 
    layout_back_btn, 
    form_layout1,
    form_layout2,
    form_layout3,
    form_layout4,
    form_layout5;
	
    /**
     * Loaded in onCreate before initObjects, which applies them; in the reverse order every view
     * would get a null typeface.
     */
    public Typeface fontLight, fontBold, fontRegular;
    
    /**
     * Both are replaced on every initDialog call; mView is the content view that confirmExit hands
     * to the dialog builder.
     */
    public 	LayoutInflater inflater;
    public   	View mView;
    
	/**
	 * The number of the next form to show, starting at 1. Add counts it afresh from the forms
	 * shown, so a reopened screen starts again from form 1.
	 */
	public static int i = 1;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        // Window features must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_customer_reference_numbers);
         /* Initialized */
    	fontLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Regular.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Bold.ttf");
        
        // Must come before the listener wiring below, because every view field is null until
        // initObjects binds it.
        initObjects();
        
        /* Add EVENT Listeners */
		refresh_btn.setOnClickListener(onclick);
		logout_btn.setOnClickListener(onclick);
		menu_btn.setOnClickListener(onclick);
		layout_back_btn.setOnClickListener(onclick);
		img_info.setOnClickListener(onclick);
		btn_add.setOnClickListener(onclick);
		btn_save.setOnClickListener(onclick);
		btn_back.setOnClickListener(onclick);
		btn_delete1.setOnClickListener(onclick);
		btn_delete2.setOnClickListener(onclick);
		btn_delete3.setOnClickListener(onclick);
		btn_delete4.setOnClickListener(onclick);
		btn_delete5.setOnClickListener(onclick);

    }
    

    /**
     * The empty body keeps the system back key from finishing the activity.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }


	/**
	 * Each ID must exist in the layout, or the following setTypeface or listener call fails on a
	 * null view.
	 */
	private void initObjects() {
		// Buttons
		refresh_btn = 	(Button)findViewById(R.id.refresh_btn);
		logout_btn = 	(Button)findViewById(R.id.logout_btn);
		menu_btn = (ImageView)findViewById(R.id.menubtn);
		img_info = (ImageView) findViewById(R.id.img_info);
		btn_add = (ImageView) findViewById(R.id.btn_add);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_delete1 = (ImageView) findViewById(R.id.btn_delete_1);
		btn_delete2 = (ImageView) findViewById(R.id.btn_delete_2);
		btn_delete3 = (ImageView) findViewById(R.id.btn_delete_3);
		btn_delete4 = (ImageView) findViewById(R.id.btn_delete_4);
		btn_delete5 = (ImageView) findViewById(R.id.btn_delete_5);
		
		// Layouts
		 parent_layout = (LinearLayout)findViewById(R.id.parent_layout);
		 layout_menu = (RelativeLayout) findViewById(R.id.layout_menu);
		 layout_back_btn = (RelativeLayout) findViewById(R.id.layout_back_btn);
		 form_layout1 = (RelativeLayout) findViewById(R.id.form_layout_1);
		 form_layout2 = (RelativeLayout) findViewById(R.id.form_layout_2);
		 form_layout3 = (RelativeLayout) findViewById(R.id.form_layout_3);
		 form_layout4 = (RelativeLayout) findViewById(R.id.form_layout_4);
		 form_layout5 = (RelativeLayout) findViewById(R.id.form_layout_5);
		
		// Objects
		title_label = (TextView) findViewById(R.id.title_label);
		title_label_2 = (TextView) findViewById(R.id.title_label_2);
		lbl_back_button =  (TextView) findViewById(R.id.lbl_back_button);
		lbl_freight_bill = (TextView) findViewById(R.id.lbl_freight_bill);
		freight_bill_value = (TextView) findViewById(R.id.freight_bill_value);
		lbl_agent = (TextView) findViewById(R.id.lbl_agent);
		agent_value = (TextView) findViewById(R.id.agent_value);
		lbl_company = (TextView) findViewById(R.id.lbl_company);
		company_value = (TextView) findViewById(R.id.company_value);
		lbl_origin = (TextView) findViewById(R.id.lbl_origin);
		origin_value = (TextView) findViewById(R.id.origin_value);
		lbl_destination = (TextView) findViewById(R.id.lbl_destination);
		destination_value = (TextView) findViewById(R.id.destination_value);
		mobile_tracking_value = (TextView) findViewById(R.id.mobile_tracking_value);
		
		
		title_label.setTypeface(fontBold);
		title_label_2.setTypeface(fontBold);
		lbl_back_button.setTypeface(fontRegular);
		lbl_freight_bill.setTypeface(fontRegular);
		freight_bill_value.setTypeface(fontRegular);
		lbl_agent.setTypeface(fontRegular);
		agent_value.setTypeface(fontRegular);
		lbl_company.setTypeface(fontRegular);
		company_value.setTypeface(fontRegular);
		lbl_origin.setTypeface(fontRegular);
		origin_value.setTypeface(fontRegular);
		lbl_destination.setTypeface(fontRegular);
		destination_value.setTypeface(fontRegular);
		mobile_tracking_value.setTypeface(fontRegular);
	}

	/*
	 * Button Listener	 
	 */
	public View.OnClickListener onclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		// Every clickable view shares this listener, so a new button needs both a case here and a
		// setOnClickListener call in onCreate.
		switch (v.getId()) {
		case R.id.refresh_btn:
			Intent fbListing = new Intent(CustomerReferenceNumbers.this, FreightBillListing.class);
			startActivity(fbListing);
			break;
		case R.id.logout_btn:
			// The menu is hidden first so it is closed when the user returns to this screen.
			layout_menu.setVisibility(View.GONE);
			Intent logout = new Intent(CustomerReferenceNumbers.this, Logout.class);
			startActivity(logout);
			break;
		case R.id.menubtn:
			if(layout_menu.isShown()) {
				layout_menu.setVisibility(View.GONE);
			} else {
				layout_menu.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.layout_back_btn:
			CustomerReferenceNumbers.this.finish();
			break;
		case R.id.img_info:
			Intent fbDetails = new Intent(CustomerReferenceNumbers.this, FreightBillDetails.class);
			// Sends the current second title text as "BackTo".
			fbDetails.putExtra("BackTo", title_label_2.getText().toString());
			startActivity(fbDetails);
			break;
		case R.id.btn_add:
			// Shows the first hidden form, so a deleted form can be shown again. With all five
			// shown, i reaches 6 and showForm disables add until a delete.
			View[] forms = {form_layout1, form_layout2, form_layout3, form_layout4, form_layout5};
			// The loop has an empty body, and its condition finds the first hidden form. With
			// forms 1 and 3 visible it stops at i = 2, so form 2 is shown and i becomes 3. The i
			// <= 5 test runs first, so forms[5] is never read.
			for(i = 1; i <= 5 && forms[i - 1].getVisibility() == View.VISIBLE; i++);
			showForm(i++);
			break;
		case R.id.btn_save:
			CustomerReferenceNumbers.this.finish();
			break;
		case R.id.btn_back:
			confirmExit();
			break;
		case R.id.btn_delete_1:
			// Each delete lowers the counter by one and re-enables add.
			i--;
			btn_add.setEnabled(true);
			form_layout1.setVisibility(View.GONE);
			break;
		case R.id.btn_delete_2:
			i--;
			btn_add.setEnabled(true);
			form_layout2.setVisibility(View.GONE);
			break;
		case R.id.btn_delete_3:
			i--;
			btn_add.setEnabled(true);
			form_layout3.setVisibility(View.GONE);
			break;
		case R.id.btn_delete_4:
			// Here the form is hidden before the counter drops; the order does not matter, because
			// add recounts i from the visible forms.
			form_layout4.setVisibility(View.GONE);
			i--;
			btn_add.setEnabled(true);
			break;
		case R.id.btn_delete_5:
			i--;
			btn_add.setEnabled(true);
			form_layout5.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		
		}

	};
	

	/**
	 * The button marked "Cancel" only closes the dialog, while the one marked "OK" finishes the
	 * activity without saving anything.
	 */
	public void confirmExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Must run before the setText calls, because it creates the two text views they use.
        initDialog();
        dialog_title.setText("Customer Bill Numbers");
		dialog_message.setText("You have not saved your Customer Billing Numbers. Do you want to leave this page?");
		
		builder.setView(mView)
			   .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		        	   // User cancelled the dialog
		           }
		       })
		       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		               CustomerReferenceNumbers.this.finish();
		           }
		       });
		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Builds a full-width EditText labelled with the counter. Each call advances the shared i,
	 * which add and delete also change.
	 */
	public EditText createNewField() {
	   ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	   EditText editText = new EditText(CustomerReferenceNumbers.this);
	   
	   final ImageView deleteImg = new ImageView(this);
	   deleteImg.setImageResource(R.drawable.btn_delete);
	   
	   editText.setLayoutParams(params);
	   // Post-increment: the label shows the value before the increment, for example "New text: 2"
	   // leaves i at 3.
	   editText.setText("New text: " + i++);
	   
	   return editText;
	}
	

	/**
	 * Values 1 to 5 reveal the matching form. Any other value, such as 6 when all are shown, or 0
	 * or a negative number, disables add instead.
	 */
	public void showForm(int formCount) {
		if(formCount == 1) {
			form_layout1.setVisibility(View.VISIBLE);
		} else if(formCount == 2) {
			form_layout2.setVisibility(View.VISIBLE);
		} else if(formCount == 3) {
			form_layout3.setVisibility(View.VISIBLE);
		} else if(formCount == 4) {
			form_layout4.setVisibility(View.VISIBLE);
		} else if(formCount == 5) {
			form_layout5.setVisibility(View.VISIBLE);
		} else {
			// Only a delete case in the click listener enables add again.
			btn_add.setEnabled(false);
			Log.d("LIMIT", "MAX of 5 only");
		}
	}

	/**
	 * Inflating with no parent gives each dialog its own views; the fonts are applied each time
	 * because the views are new.
	 */
	public void initDialog() {
		// Get the layout inflater
        inflater = this.getLayoutInflater();
        mView = inflater.inflate(R.layout.dialog_layout, null);
        dialog_title = (TextView) mView.findViewById(R.id.dialog_title);
		dialog_message = (TextView) mView.findViewById(R.id.dialog_message);
		dialog_title.setTypeface(fontBold);
		dialog_message.setTypeface(fontRegular);
	}

}
