package edu.umich.imlc.wecollabrify.minilauncher;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import edu.umich.imlc.mydesk.test.common.GenericContract;

import java.io.File;
import java.io.IOException;

/**
 * Async task to save a file through the MyDesk client.
 */
public class SaveFileAsyncTask extends AsyncTask<Void, Void, Boolean>  
{
	/**
	 * Used to build the progress dialog, so it must be a Context that can show windows.
	 */
	private Context context;
	private Globals gv;
	private InternalFileStorageHelper storageHelper;

	protected InternalFileMetaData mFile;
	private boolean deleteLocalCopyAfter;

	private ProgressDialog progressDialog = null;

	private GenericContract.MetaData newlyCreatedFileMetaData;
	private Throwable error;

	/**
	 * Constructor
	 * @param fileToBeSaved_ <code>InternalFileMetaData</code> file to be saved
	 * @param deleteLocalCopyAfter_ <code>boolean</code> flag indicating whether to delete the local copy of the file after saving
	 * @param context_  <code>Context</code> within which this async task will be executed
	 * @param gv_  <code>Globals</code> instance
	 */
	public SaveFileAsyncTask (InternalFileMetaData fileToBeSaved_, boolean deleteLocalCopyAfter_, Context context_, Globals gv_)
	{
		deleteLocalCopyAfter = deleteLocalCopyAfter_;
		mFile = fileToBeSaved_;		
		context = context_;
		gv = gv_;		
		// The helper is chosen by the file's type, so the type must be set before this task is
		// constructed.
		storageHelper = InternalFileStorageHelper.get(mFile.getType(), gv, context);
	}


	@Override
	protected void onPreExecute ()
	{
		Utils.print ("");	
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Saving file");
		progressDialog.show();
	}

	
	@Override
	protected Boolean doInBackground(Void... params) 
	{
		Utils.print ("");
		File file;
		try 
		{
			// Produces a temporary file holding the local content; it is deleted on both the
			// success and failure paths below.
			file = storageHelper.get(mFile, context);
		}
		catch (IOException e1) 
		{
			e1.printStackTrace();
			error = e1;
			return false;
		}

		try 
		{
			// New files are created on the MyDesk client and their metadata kept; existing ones
			// are loaded by id and then overwritten.
			if(!mFile.existsOnClient()) 
			{
				newlyCreatedFileMetaData = gv.myDeskClient().createNewFile(mFile.getName(), mFile.getType(), file);
			}
			else 
			{
				gv.myDeskClient().loadFile(mFile.getId());
				gv.myDeskClient().saveFile(file);
			}
		}
		catch (Exception e) 
		{
			file.delete();
			e.printStackTrace();
			error = e;
			return false;
		}

		file.delete();
		if(deleteLocalCopyAfter) {
			// The stored local copy goes only after a successful save, so a failed save keeps it.
			storageHelper.delete(mFile);
		}	

		return true;
	}	

	@Override
	protected void onPostExecute(Boolean success) 
	{
		Utils.print ("");
		// The result is not reported to the user here; callers read success or
		// getNewlyCreatedMetaData themselves.
		if(progressDialog != null && progressDialog.isShowing ())
		{
			progressDialog.dismiss();
		}        
	}
	
	
	/**
	 * Get the metadata of the newly created file
	 * @return <code>MetaData</code> instance which represents metadata of the newly created file (returns null if file creation wasn't done or was unsuccessful)
	 */
	public GenericContract.MetaData getNewlyCreatedMetaData()
	{
		return newlyCreatedFileMetaData;
	}
}
