package edu.umich.imlc.mydesk.test.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.FileMetaData_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.FileShortInfoList_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.FileShortInfo_PB;
import edu.umich.imlc.mydesk.cloud.client.exceptions.Exception_DS;
import edu.umich.imlc.mydesk.cloud.client.exceptions.SequenceMismatch;
import edu.umich.imlc.mydesk.cloud.client.network.NetUtil;
import edu.umich.imlc.mydesk.cloud.client.network.NetworkOps;
import edu.umich.imlc.mydesk.test.common.GenericContract.FileColumns;
import edu.umich.imlc.mydesk.test.common.GenericContract.GenericURIs;
import edu.umich.imlc.mydesk.test.common.exceptions.MyDeskException;
import edu.umich.imlc.mydesk.test.service.ConflictActivity;
import edu.umich.imlc.mydesk.test.service.NewUserActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The MyDesk client on the device. It keeps the signed-in account, lists the account's files in
 * the files provider (GenericContract), holds a local copy of the files it has loaded or saved,
 * and reaches the MyDesk cloud through NetworkOps.
 * <p>
 * It is stateful: loadFile selects the file that the next saveFile overwrites. Its cloud
 * operations and syncs run one at a time, so a sync never meets a file half created or deleted.
 */
public class MyDeskClient {
	private static final String TAG = "MyDeskClient";

	/** Keeps the signed-in account across restarts. */
	private static final String PREFERENCES = "mydesk_account";
	private static final String ACCOUNT = "account";
	private static final String DISPLAY_NAME = "display_name";
	private static final String ACCESS_TOKEN = "access_token";

	/** Runs the cloud calls that the UI thread asks for, one after another. */
	private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "MyDesk network");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Told when another account is signed in.
	 */
	public interface AccountListener {
		void onAccountChanged(String account);
	}

	private final Context context;
	private final ContentResolver resolver;
	private final SharedPreferences preferences;
	private AccountListener accountListener;
	/** The file that loadFile selected last. */
	private volatile String currentFileId;

	/**
	 * Kept in a field because SharedPreferences holds its listeners weakly. A listener that
	 * nothing else references could be collected and stop firing.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener accountWatcher = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (ACCOUNT.equals(key)) {
				onAccountChanged();
			}
		}
	};

	public MyDeskClient(Context context_) {
		// The application context, so that the listener and the network tasks never hold an
		// Activity.
		context = context_.getApplicationContext();
		resolver = context.getContentResolver();
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.registerOnSharedPreferenceChangeListener(accountWatcher);
		// The listener fires only on changes, so this restores the user header for an account
		// signed in before a restart.
		if (!getCurrentAccount().isEmpty()) {
			NetUtil.setUserEmail(getCurrentAccount());
		}
	}

	/**
	 * Signs the account in on this device, with a new access token. Called by the sign-in screen
	 * once the account is registered in the MyDesk cloud.
	 */
	public static void signIn(Context context, String account, String displayName) {
		// All three values go in one commit. Signing in the same account again changes only the
		// token, so onAccountChanged does not run and the files stay.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(DISPLAY_NAME, displayName)
				.putString(ACCESS_TOKEN, UUID.randomUUID().toString())
				.putString(ACCOUNT, account)
				.commit();
	}

	public void setAccountListener(AccountListener listener) {
		accountListener = listener;
	}

	/**
	 * @return the signed-in account, "" when nobody is signed in
	 */
	public String getCurrentAccount() {
		return preferences.getString(ACCOUNT, "");
	}

	/**
	 * @return the signed-in user's name, or the account when no name was given
	 */
	public String getDisplayName() {
		String name = preferences.getString(DISPLAY_NAME, "").trim();
		// A name of "  " counts as empty: the account is returned instead.
		return name.isEmpty() ? getCurrentAccount() : name;
	}

	/**
	 * @return the access token issued at sign-in, "" when nobody is signed in
	 */
	public String getAccessToken() {
		return preferences.getString(ACCESS_TOKEN, "");
	}

	/**
	 * Opens the sign-in screen.
	 */
	public void startLoginActivity() {
		Intent intent = new Intent(context, NewUserActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Lets the user sign in with another account: the sign-in screen, where the account is
	 * entered.
	 */
	public void loginChooseAccount() {
		startLoginActivity();
	}

	/**
	 * Brings the files provider in line with the account's files in the MyDesk cloud, in the
	 * background. Files new to the list appear, files gone from the cloud go, and a local copy
	 * older than the cloud's version is dropped.
	 */
	public void requestSync() {
		final String account = getCurrentAccount();
		// Nothing is queued while signed out.
		if (account.isEmpty()) {
			return;
		}
		NETWORK.execute(new Runnable() {
			@Override
			public void run() {
				try {
					sync(account);
				} catch (Exception e) {
					// Failures are only logged; nothing here retries.
					Log.w(TAG, "Sync failed", e);
				}
			}
		});
	}

	/**
	 * @param rowId the _id of a row of GenericURIs.URI_FILES
	 * @return the file's metadata, or <code>null</code> if there is no such row
	 */
	public GenericContract.MetaData getMetaData(long rowId) {
		Cursor row = resolver.query(GenericURIs.URI_FILES, new String[] { FileColumns.FILE_ID, FileColumns.NAME,
				FileColumns.FILE_TYPE, FileColumns.TIMESTAMP, FileColumns.SEQUENCE_NUMBER }, FileColumns._ID + "=?",
				new String[] { Long.toString(rowId) }, null);
		// The cursor is closed on every path, including the null return.
		try {
			if (!row.moveToFirst()) {
				return null;
			}
			return new GenericContract.MetaData(row.getString(0), row.getString(1), row.getString(2), row.getLong(3),
					row.getLong(4));
		} finally {
			row.close();
		}
	}

	/**
	 * Opens a file's content, from the local copy or else downloaded from the cloud, and selects
	 * the file for the next saveFile.
	 * @throws MyDeskException if the account has no such file or it cannot be downloaded
	 */
	public synchronized InputStream loadFile(String fileId) throws MyDeskException {
		// A synchronized method, so a sync, save or delete cannot change this row or its copy
		// meanwhile.
		Cursor row = queryFile(fileId, FileColumns.URI);
		try {
			if (!row.moveToFirst()) {
				throw new MyDeskException("There is no MyDesk file " + fileId);
			}
			File copy = copyOf(fileId);
			// A null URI means sync dropped an outdated copy; a missing file means the copy was
			// deleted. In both cases the content is downloaded again.
			if (row.isNull(0) || !copy.exists()) {
				Long sequenceNumber = NetworkOps.getFile(fileId, copy);
				// Null means the download failed. The partial copy is removed, so a later load
				// tries again.
				if (sequenceNumber == null) {
					copy.delete();
					throw new MyDeskException("Could not download MyDesk file " + fileId);
				}
				ContentValues values = new ContentValues();
				values.put(FileColumns.URI, Uri.fromFile(copy).toString());
				values.put(FileColumns.SEQUENCE_NUMBER, sequenceNumber);
				updateFile(fileId, values);
			}
			// The file is selected only once its copy exists. A failed load keeps the previous
			// selection.
			currentFileId = fileId;
			return new FileInputStream(copy);
		} catch (Exception_DS e) {
			throw new MyDeskException("Could not download MyDesk file " + fileId, e);
		} catch (IOException e) {
			throw new MyDeskException("Could not download MyDesk file " + fileId, e);
		} finally {
			row.close();
		}
	}

	/**
	 * Overwrites the file that loadFile selected with the content, as the next version of the one
	 * loaded. If the cloud holds a newer version, the conflict screen opens and nothing is saved.
	 * @throws MyDeskException if no file is selected or the cloud refuses the save
	 */
	public synchronized void saveFile(File content) throws MyDeskException {
		// Read once, so the check and the query use the same id.
		String fileId = currentFileId;
		if (fileId == null) {
			throw new MyDeskException("No MyDesk file is loaded");
		}
		Cursor row = queryFile(fileId, FileColumns.NAME, FileColumns.FILE_TYPE, FileColumns.SEQUENCE_NUMBER);
		try {
			if (!row.moveToFirst()) {
				throw new MyDeskException("There is no MyDesk file " + fileId);
			}
			// The sequence number sent is that of the version loaded. If the cloud has moved past
			// it, it answers SequenceMismatch.
			FileMetaData_PB meta = NetworkOps.overWriteFile(content, fileId, row.getString(0), row.getString(1),
					row.getLong(2));
			if (meta == null) {
				throw new MyDeskException("The MyDesk cloud did not save file " + fileId);
			}
			// The local copy is replaced only after the cloud has accepted the save. A refused
			// save leaves the previous copy.
			File copy = copyOf(fileId);
			copy(content, copy);
			ContentValues values = new ContentValues();
			values.put(FileColumns.URI, Uri.fromFile(copy).toString());
			values.put(FileColumns.TIMESTAMP, meta.getTimestamp());
			values.put(FileColumns.SEQUENCE_NUMBER, meta.getSequenceNumber());
			updateFile(fileId, values);
		} catch (SequenceMismatch e) {
			// Only the conflict screen opens. The local copy and the row keep the loaded version.
			showConflict();
			throw new MyDeskException("A newer version of MyDesk file " + fileId + " is in the cloud", e);
		} catch (Exception_DS e) {
			throw new MyDeskException("Could not save MyDesk file " + fileId, e);
		} catch (IOException e) {
			throw new MyDeskException("Could not save MyDesk file " + fileId, e);
		} finally {
			row.close();
		}
	}

	/**
	 * Stores the content in the cloud as a new file of the account, with a new id.
	 * @return the new file's metadata
	 * @throws MyDeskException if the cloud refuses the file
	 */
	public synchronized GenericContract.MetaData createNewFile(String name, String type, File content) throws MyDeskException {
		// A fresh UUID each time, so FileAlreadyExist would mean a UUID collision.
		String fileId = UUID.randomUUID().toString();
		try {
			// If the cloud refuses, no row and no local copy are made.
			FileMetaData_PB meta = NetworkOps.createFile(content, fileId, name, type);
			if (meta == null) {
				throw new MyDeskException("The MyDesk cloud did not create file " + name);
			}
			File copy = copyOf(fileId);
			copy(content, copy);
			ContentValues values = new ContentValues();
			values.put(FileColumns.FILE_ID, fileId);
			values.put(FileColumns.NAME, name);
			values.put(FileColumns.FILE_TYPE, type);
			values.put(FileColumns.URI, Uri.fromFile(copy).toString());
			values.put(FileColumns.TIMESTAMP, meta.getTimestamp());
			values.put(FileColumns.SEQUENCE_NUMBER, meta.getSequenceNumber());
			// Any sync must wait for this lock, so it sees this row and leaves it when the
			// sequence numbers agree.
			resolver.insert(GenericURIs.URI_FILES, values);
			return new GenericContract.MetaData(fileId, name, type, meta.getTimestamp(), meta.getSequenceNumber());
		} catch (Exception_DS e) {
			throw new MyDeskException("Could not create MyDesk file " + name, e);
		} catch (IOException e) {
			throw new MyDeskException("Could not create MyDesk file " + name, e);
		}
	}

	/**
	 * Deletes the file from the cloud and from this device. The cloud call runs on the network
	 * thread; this waits for it.
	 * @throws MyDeskException if the cloud refuses or cannot be reached
	 */
	public void deleteFile(final String fileId) throws MyDeskException {
		try {
			// Queued behind pending syncs and waited for with get(). Calling this from a NETWORK
			// task, or while holding this object's lock, would wait forever.
			NETWORK.submit(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// The same lock as load and save, so a selected file cannot vanish in the
					// middle of either.
					synchronized (MyDeskClient.this) {
						NetworkOps.deleteFile(fileId);
						removeFile(fileId);
					}
					return null;
				}
			}).get();
		} catch (ExecutionException e) {
			// The cloud's exception or IOException is passed on as the cause, not the
			// ExecutionException wrapper.
			throw new MyDeskException("Could not delete MyDesk file " + fileId, e.getCause());
		} catch (InterruptedException e) {
			throw new MyDeskException("Interrupted deleting MyDesk file " + fileId, e);
		}
	}

	private synchronized void sync(String account) throws Exception_DS, IOException {
		FileShortInfoList_PB list = NetworkOps.getListMetaData();
		// The list is dropped if another account signed in while it was fetched, so the old
		// account's files never enter the new account's list.
		if (list == null || !account.equals(getCurrentAccount())) {
			return;
		}
		Set<String> inCloud = new HashSet<String>();
		for (FileShortInfo_PB file : list.getFileList()) {
			inCloud.add(file.getFileID());
			ContentValues values = new ContentValues();
			values.put(FileColumns.NAME, file.getFileName());
			values.put(FileColumns.FILE_TYPE, file.getFileType());
			values.put(FileColumns.TIMESTAMP, file.getTimestamp());
			values.put(FileColumns.SEQUENCE_NUMBER, file.getSequenceNumber());
			Cursor row = queryFile(file.getFileID(), FileColumns.SEQUENCE_NUMBER);
			try {
				if (!row.moveToFirst()) {
					// A new row has no URI, so the content is downloaded on its first loadFile.
					values.put(FileColumns.FILE_ID, file.getFileID());
					resolver.insert(GenericURIs.URI_FILES, values);
				} else if (row.getLong(0) != file.getSequenceNumber()) {
					values.putNull(FileColumns.URI);
					copyOf(file.getFileID()).delete();
					updateFile(file.getFileID(), values);
				}
			} finally {
				row.close();
			}
		}
		// This second pass removes rows whose file is no longer in the cloud. Rows inserted above
		// are in inCloud and stay.
		Cursor rows = resolver.query(GenericURIs.URI_FILES, new String[] { FileColumns.FILE_ID }, null, null, null);
		try {
			while (rows.moveToNext()) {
				if (!inCloud.contains(rows.getString(0))) {
					removeFile(rows.getString(0));
				}
			}
		} finally {
			rows.close();
		}
	}

	/**
	 * Another account is signed in: the files of the one before leave this device, and the new
	 * account's files are fetched.
	 */
	private void onAccountChanged() {
		String account = getCurrentAccount();
		// Under the lock, so a load, save or sync already running finishes before the old
		// account's files are wiped.
		synchronized (this) {
			NetUtil.setUserEmail(account);
			currentFileId = null;
			// A null selection deletes every row.
			resolver.delete(GenericURIs.URI_FILES, null, null);
			// listFiles gives null if the directory cannot be listed. Then no copies are deleted.
			File[] copies = copiesDirectory().listFiles();
			if (copies != null) {
				for (File copy : copies) {
					copy.delete();
				}
			}
		}
		if (accountListener != null) {
			accountListener.onAccountChanged(account);
		}
		// A sync already queued for the old account gets past 897 only if it fetched its list
		// before this switch.
		requestSync();
	}

	private void showConflict() {
		// Posted to the main thread, since saveFile may run on any thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context, ConflictActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
	}

	private Cursor queryFile(String fileId, String... columns) {
		return resolver.query(GenericURIs.URI_FILES, columns, FileColumns.FILE_ID + "=?", new String[] { fileId }, null);
	}

	private void updateFile(String fileId, ContentValues values) {
		resolver.update(GenericURIs.URI_FILES, values, FileColumns.FILE_ID + "=?", new String[] { fileId });
	}

	private void removeFile(String fileId) {
		resolver.delete(GenericURIs.URI_FILES, FileColumns.FILE_ID + "=?", new String[] { fileId });
		copyOf(fileId).delete();
	}

	private File copiesDirectory() {
		File directory = new File(context.getFilesDir(), "mydesk_files");
		// Called on every access, so the directory exists again after its files are cleared. A
		// failed mkdirs is not reported here.
		directory.mkdirs();
		return directory;
	}

	/** The local copy of a file's content. */
	private File copyOf(String fileId) {
		// One file per MyDesk id, named by the id.
		return new File(copiesDirectory(), fileId);
	}

	/**
	 * Overwrites the destination. Both streams are closed even if the copy fails part way.
	 */
	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
