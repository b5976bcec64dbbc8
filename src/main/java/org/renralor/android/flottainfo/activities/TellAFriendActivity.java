/*
 * Form for sending a message through RemoteServices. onSendClick checks the required fields, then
 * SendTask sends in the background behind a progress dialog and reports the outcome in a toast.
 * The screen closes only when sending succeeds.
 */
package org.renralor.android.flottainfo.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.renralor.android.flottainfo.R;
import org.renralor.android.flottainfo.RemoteServices;
import org.renralor.android.flottainfo.tools.Device;
import org.renralor.android.flottainfo.tools.ProgressDialogTask;

public class TellAFriendActivity extends TabbedBaseActivity {

	EditText edit_my_name;
	EditText edit_my_email;
	EditText edit_send_to;
	EditText edit_subject;
	EditText edit_message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.tell_a_friend);

		edit_my_name = (EditText) findViewById(R.id.edit_my_name);
		edit_my_email = (EditText) findViewById(R.id.edit_my_email);
		edit_send_to = (EditText) findViewById(R.id.edit_send_to);
		edit_subject = (EditText) findViewById(R.id.edit_subject);
		edit_message = (EditText) findViewById(R.id.edit_message);

		// Sample values are shown as hints; the required fields stay empty until the user fills them.
		edit_my_name.setHint("Minta Béla");
		edit_my_email.setHint("user@mail.example");
		edit_send_to.setHint("contact@fleetapp.example");
	}

	public void onSendClick(View view) {
		// Fields are checked in this order, and the first one that is blank after trimming gets
		// the toast and the focus, so nothing is sent. The sender name is optional.
		EditText[] kotelezo = new EditText[] { edit_send_to, edit_subject,
				edit_my_email, edit_message };
		for (EditText et : kotelezo) {
			if (et.getText().toString().trim().length() == 0) {
				Toast.makeText(this, getString(R.string.pop_msg_missing_filed),
						Toast.LENGTH_LONG).show();
				et.requestFocus();
				return;
			}
		}
		new SendTask().execute(getApplicationContext());
	}

	public void onCancelClick(View view) {
		finish();
	}

	private class SendTask extends ProgressDialogTask<Object, Object, String> {

		public SendTask() {
			super(TellAFriendActivity.this,
					getString(R.string.pop_msg_sending), true);
		}

		@Override
		protected String doInBackground(Object... params) {
			// Returns an error text for the toast, or null on success. The network check comes
			// first, so no send is tried while offline.
			if (!Device.isNetworkAvailable(TellAFriendActivity.this))
				return getString(R.string.pop_msg_no_net);

			if (!RemoteServices.sendMessage(TellAFriendActivity.this,
					edit_send_to.getText().toString(), edit_subject.getText()
							.toString(), edit_my_email.getText().toString(),
					edit_my_name.getText().toString(), edit_message.getText()
							.toString()))
				return getString(R.string.pop_msg_send_error);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String pop_msg;
			// Only a null result means success: the screen closes and the success text is shown.
			// Any other result is shown as it is, and the form stays open for another try.
			if (result != null) {
				pop_msg = result;
			} else {
				finish();
				pop_msg = getString(R.string.pop_msg_send_ok);
			}

			Toast.makeText(TellAFriendActivity.this, pop_msg, Toast.LENGTH_LONG)
					.show();
		}

	}

}
