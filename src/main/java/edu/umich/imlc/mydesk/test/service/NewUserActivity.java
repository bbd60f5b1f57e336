package edu.umich.imlc.mydesk.test.service;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import edu.umich.imlc.mydesk.cloud.client.network.NetworkOps;
import edu.umich.imlc.mydesk.test.common.MyDeskClient;

/**
 * The sign-in screen: a new user gives a first and last name and an email address. The user is
 * registered in the MyDesk cloud and the email becomes the account signed in on this device.
 */
public class NewUserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_user_layout);
		setTitle(R.string.titleNewUserActivity);

		final EditText firstNameET = (EditText) findViewById(R.id.first_name_txt);
		final EditText lastNameET = (EditText) findViewById(R.id.last_name_txt);
		final EditText emailET = (EditText) findViewById(R.id.email_txt);
		findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String firstName = firstNameET.getText().toString().trim();
				final String lastName = lastNameET.getText().toString().trim();
				final String email = emailET.getText().toString().trim();
				// The cloud refuses empty names, so nothing is sent until all three are given.
				if (firstName.isEmpty() || lastName.isEmpty() || email.isEmpty()) {
					Toast.makeText(NewUserActivity.this, "Please fill in your name and email.", Toast.LENGTH_LONG).show();
					return;
				}
				v.setEnabled(false);
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						NetworkOps.createNewUser(firstName, lastName, email);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						MyDeskClient.signIn(NewUserActivity.this, email, firstName + " " + lastName);
						finish();
					}
				}.execute();
			}
		});
	}
}
