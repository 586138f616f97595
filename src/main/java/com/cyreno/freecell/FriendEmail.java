/*
 * Shows a mail form filled in with a subject and body from string resources and a recipient field
 * that cannot be edited. Send packs the three fields into an ACTION_SEND intent and shows a
 * chooser titled with the sendEmail string. Cancel just closes the activity.
 */
package com.cyreno.freecell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class FriendEmail extends Activity {

	private Button    send, cancel;
	private EditText  address, subject, body;
	private String    bodyText, subjectText, sendMail;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_email);
		
        // Keeps the soft keyboard hidden when the form opens, since the fields arrive already
        // filled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		send    = (Button) findViewById(R.id.emailSendButton);
		cancel  = (Button) findViewById(R.id.emailCancelButton);
		
		address = (EditText) findViewById(R.id.emailTextField);
		subject = (EditText) findViewById(R.id.emailSubjectTextField);
		body    = (EditText) findViewById(R.id.emailBodyTextField);
		
		subjectText = getString(R.string.friendEmailSubject);
		sendMail    = getString(R.string.sendEmail);
		bodyText    = getString(R.string.friendEmailBody);
		
		// The disabled field is still read on send, so the recipient is whatever text it holds.
		address.setEnabled(false);
		
	    subject.setText(subjectText);

	    body.setText(bodyText);
	    
		send.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  

				emailIntent.setType("plain/text");  

				// EXTRA_EMAIL takes a String array, so the single address is wrapped in one.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address.getText().toString() });  

				// Subject and body are passed as the fields' Editable text, not converted to
				// String as the address is.
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject.getText());  

				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.getText());  

				// The chooser lets the user pick which mail app handles the intent.
				startActivity(Intent.createChooser(emailIntent, sendMail));  
			}
		});

		cancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) { finish(); }
		});
	}
}
