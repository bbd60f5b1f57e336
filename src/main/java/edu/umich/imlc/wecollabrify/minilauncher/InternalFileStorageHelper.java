package edu.umich.imlc.wecollabrify.minilauncher;

import android.content.Context;

import edu.umich.imlc.wecollabrify.wechart.WeChartFileStorageHelper;
import edu.umich.imlc.wecollabrify.wekwl.WeKWLFileStorageHelper;
import edu.umich.imlc.wecollabrify.wemap.WeMapFileStorageHelper;
import edu.umich.imlc.wecollabrify.wesketch.WeSketchFileStorageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Moves one app's files between the local database and the stream form that MyDesk and Collabrify
 * carry. Each app has its own subclass; get(type, ...) picks it.
 */
public abstract class InternalFileStorageHelper {
	protected Globals gv;
	protected Context context;

	protected InternalFileStorageHelper(Globals gv_, Context context_) {
		gv = gv_;
		context = context_;
	}

	/**
	 * Returns a new helper of the app that owns the type. The type may be a MyDesk type name such
	 * as "WeKWLE" or "WeProjectBoard", which belong to WeKWL.
	 * @throws IllegalArgumentException for a type that no app owns
	 */
	public static InternalFileStorageHelper get(String type, Globals gv, Context ctx) {
		switch (MyDeskFileTypes.get(type)) {
		case WeKWL:
			return new WeKWLFileStorageHelper(gv, ctx);
		case WeMap:
			return new WeMapFileStorageHelper(gv, ctx);
		case WeSketch:
			return new WeSketchFileStorageHelper(gv, ctx);
		case WeChart:
			return new WeChartFileStorageHelper(gv, ctx);
		// Reached for types that no app owns, such as Unknown.
		default:
			throw new IllegalArgumentException("No app stores files of type " + type);
		}
	}

	/**
	 * Reads one file from the stream into the local database.
	 * @param fileName the name to give the file; <code>null</code> keeps the name inside the data
	 * @param existsOnClient whether the file exists in the MyDesk service
	 */
	public abstract void save(String fileId, String fileName, InputStream in, boolean existsOnClient) throws IOException;

	/**
	 * Removes the local copy of the file.
	 */
	public abstract void delete(InternalFileMetaData meta);

	/**
	 * Writes the local copy of the file in the form that save reads.
	 */
	public abstract void writeFileToOutputStream(OutputStream out, InternalFileMetaData meta) throws IOException;

	/**
	 * Writes the local copy of the file into a new temporary file in the cache directory; the
	 * caller deletes it when done.
	 */
	public File get(InternalFileMetaData meta, Context ctx) throws IOException {
		// createTempFile adds a random part to the name, so each call gets a new file. The system
		// may clear the cache directory when space runs low.
		File file = File.createTempFile("mydesk", ".file", ctx.getCacheDir());
		OutputStream out = new FileOutputStream(file);
		try {
			writeFileToOutputStream(out, meta);
		} finally {
			// Closed even when writing throws. The exception then reaches the caller.
			out.close();
		}
		return file;
	}
}
