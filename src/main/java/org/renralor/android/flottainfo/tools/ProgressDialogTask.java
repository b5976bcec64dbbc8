/*
 * Runs an AsyncTask while showing a ProgressDialog: the dialog is configured in the constructor,
 * shown in onPreExecute and dismissed when the task finishes or is cancelled.
 */
package org.renralor.android.flottainfo.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public abstract class ProgressDialogTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	private ProgressDialog dialog = null;
	
	public ProgressDialogTask(Context context, String dialogMessage, int theme, boolean cancelable)
	{		
		super();
		dialog = new ProgressDialog(context,theme);
		startDialog(context,  dialogMessage, cancelable);
	}
	
	public ProgressDialogTask(Context context, String dialogMessage, boolean cancelable)
	{		super();
        dialog = new ProgressDialog(context);
        startDialog(context,  dialogMessage, cancelable);
		
	}
	
	private void onEnd()
	{
		// dialog is set to null after dismissing, so a second onEnd call does nothing.
		if(dialog != null)
		{
			dialog.dismiss();
			dialog = null;	
		}
	}
	
	private void startDialog(Context context, String dialogMessage, boolean cancelable) 
	{
		dialog.setMessage(dialogMessage);		
		dialog.setCancelable(cancelable);		
		if(cancelable)
		{
			// Cancelling the dialog cancels the task with interruption allowed, which leads to
			// onCancelled and so to dismissal.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}				
			});
		}
		
	}
	
	@Override
	protected void onCancelled() {
		onEnd();		
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(Result result) {
		onEnd();
		super.onPostExecute(result);
	}
	
	@Override
	protected void onPreExecute() {
		dialog.show();
		super.onPreExecute();
	}
}
