/*
 * Shows the details of one scheduled operation, using string extras set by ExpManTaskService and
 * passed on by NotificationReciever. The details fill the views of the notification layout, and
 * the OK button closes the screen.
 */
package psv.apps.expmanager.service;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import psv.apps.expmanager.R;
import psv.apps.expmanager.core.utils.Utils;

public class NotificationActivity extends Activity {
	
	/**
	 * These keys must stay equal to the literal strings ExpManTaskService uses when it puts the
	 * extras.
	 */
	public static final String ID = "psv.apps.expmanager.Id";
	public static final String DATE = "psv.apps.expmanager.Date";
	public static final String MESSAGE = "psv.apps.expmanager.Message";
	public static final String TYPE = "psv.apps.expmanager.Type";
	public static final String SOURCE = "psv.apps.expmanager.Source";
	public static final String DESTIN = "psv.apps.expmanager.Destin";
	public static final String QUANTITY = "psv.apps.expmanager.Quantity";
	public static final String SUM = "psv.apps.expmanager.Sum";
	public static final String COMMENT = "psv.apps.expmanager.Comment";
	
	/**
	 * Kept so the anonymous click listener can call finish on this activity.
	 */
	Activity thisActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated views use it.
		setTheme(Utils.getCurrentTheme(this));
		setContentView(R.layout.notification);
		
		thisActivity = this;
		
		TextView dateTextView = (TextView)findViewById(R.id.NotDate);
		TextView typeTextView = (TextView)findViewById(R.id.NotType);
		TextView sourceTextView = (TextView)findViewById(R.id.NotSource);
		TextView destinTextView = (TextView)findViewById(R.id.NotDest);
		TextView quantTextView = (TextView)findViewById(R.id.NotQuant);
		TextView sumTextView = (TextView)findViewById(R.id.NotSum);
		TextView commentTextView = (TextView)findViewById(R.id.NotComment);

		// The activity must be started with extras; each value is read as a String and goes
		// straight into its view.
		Bundle extras = getIntent().getExtras(); 
		String date = extras.getString(DATE);
		String Type = extras.getString(TYPE);
		String Source = extras.getString(SOURCE);
		String Destin = extras.getString(DESTIN);
		String Quantity = extras.getString(QUANTITY);
		String Sum = extras.getString(SUM);
		String Comment = extras.getString(COMMENT);
		
		dateTextView.setText(date);
		typeTextView.setText(Type);
		sourceTextView.setText(Source);
		destinTextView.setText(Destin);
		quantTextView.setText(Quantity);
		sumTextView.setText(Sum);
		commentTextView.setText(Comment);

		Button okButton = (Button)findViewById(R.id.NotOkBut);
		okButton.setOnClickListener( new View.OnClickListener() {				
    		@Override
    		public void onClick(View view) {
    			// Finishing only closes this screen; the notification was already removed by
    			// auto-cancel.
    			thisActivity.finish();				
    		}
    	});
	}

}
