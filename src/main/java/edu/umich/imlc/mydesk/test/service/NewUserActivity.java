package edu.umich.imlc.mydesk.test.service;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import edu.umich.imlc.mydesk.cloud.client.exceptions.Exception_DS;
import edu.umich.imlc.mydesk.cloud.client.network.NetworkOps;
import edu.umich.imlc.mydesk.test.common.MyDeskClient;

import java.io.IOException;

/**
 * The sign-in screen: a new user gives a first and last name and an email address. The user is
 * registered in the MyDesk cloud and the email becomes the account signed in on this device; if the
 * registration fails, the screen says so and stays.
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
				// Trimmed, so a field holding only spaces counts as empty.
				final String firstName = firstNameET.getText().toString().trim();
				final String lastName = lastNameET.getText().toString().trim();
				final String email = emailET.getText().toString().trim();
				// The cloud refuses empty names, so nothing is sent until all three are given.
				if (firstName.isEmpty() || lastName.isEmpty() || email.isEmpty()) {
					Toast.makeText(NewUserActivity.this, "Please fill in your name and email.", Toast.LENGTH_LONG).show();
					return;
				}
				// The button stays off while the request runs, so a second tap cannot send a
				// second registration. It comes back on only after a failure.
				v.setEnabled(false);
				new AsyncTask<Void, Void, Exception>() {
					@Override
					protected Exception doInBackground(Void... params) {
						try {
							// Runs on a background thread because it goes over the network. A
							// failure is returned rather than thrown, so onPostExecute can report
							// it on the main thread.
							NetworkOps.createNewUser(firstName, lastName, email);
							return null;
						} catch (IOException | Exception_DS e) {
							return e;
						}
					}

					@Override
					protected void onPostExecute(Exception failure) {
						// Nobody is signed in while the cloud has not registered the user; the user may try
						// again.
						if (failure != null) {
							Toast.makeText(NewUserActivity.this, "Could not register you in MyDesk. Please try again.", Toast.LENGTH_LONG).show();
							v.setEnabled(true);
							return;
						}
						// Signs in only once the cloud has accepted the user. The display name
						// joins first and last name with one space, e.g. "A" and "B" give "A B".
						MyDeskClient.signIn(NewUserActivity.this, email, firstName + " " + lastName);
						finish();
					}
				}.execute();
			}
		});
	}
}
