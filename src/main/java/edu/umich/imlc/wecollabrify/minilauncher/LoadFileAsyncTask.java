/*
 * Downloads a file by its desk id through the shared desk client and saves the bytes locally,
 * using the storage helper chosen for the file's type, under the metadata's id and name.
 * onPreExecute shows a non-cancelable progress dialog on the UI thread, doInBackground does the
 * download and save on a worker thread, and onPostExecute dismisses the dialog. A failure stores
 * its exception in error, which getError returns, and yields false.
 */
package edu.umich.imlc.wecollabrify.minilauncher;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import edu.umich.imlc.mydesk.test.common.exceptions.MyDeskException;

import java.io.IOException;

public class LoadFileAsyncTask extends AsyncTask<Void, Integer, Boolean> 
{
	private Globals gv;
	private InternalFileMetaData mFile;
	private String myDeskFileId;
	private InternalFileStorageHelper mHelper;
	private ProgressDialog progressDialog = null;
	private Context context;
	private Throwable error;

	public LoadFileAsyncTask(InternalFileMetaData file, String deskFileId, Globals globals, Context context)
	{
		mFile = file;
		myDeskFileId = deskFileId;
		gv = globals;
		this.context = context;
	}

	@Override
	protected void onPreExecute()
	{
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading file: " + mFile.getName());
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		mHelper = InternalFileStorageHelper.get(mFile.getType(), gv, context);
		try
		{
			// An IOException or MyDeskException from either the download or the save ends the task
			// with false and the exception stored in error.
			mHelper.save(mFile.getId(), mFile.getName(), gv.myDeskClient().loadFile(myDeskFileId), true);
		} catch (IOException e)
		{
			e.printStackTrace();
			this.error = e;
			return false;
		} catch (MyDeskException e)
		{
			e.printStackTrace();
			this.error = e;
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// Dismissal is the only step that follows completion; the success value is not used here.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public Throwable getError() {
		return error;
	}
	
	
}
