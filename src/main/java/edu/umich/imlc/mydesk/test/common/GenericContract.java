package edu.umich.imlc.mydesk.test.common;

import android.net.Uri;

/**
 * The contract of the MyDesk files provider: its URIs, the columns of its rows and the metadata
 * of one file.
 */
public class GenericContract {
	/**
	 * Must match the authority the provider is registered under; otherwise URI_FILES reaches no
	 * provider.
	 */
	public static final String AUTHORITY = "edu.umich.imlc.mydesk.test.common.files";

	public static class GenericURIs {
		/** All files of the signed-in account, one row each. */
		public static final Uri URI_FILES = Uri.parse("content://" + AUTHORITY + "/files");
	}

	/**
	 * Columns of a row of URI_FILES.
	 */
	public static class FileColumns {
		/** The row's INTEGER id. */
		public static final String _ID = "_id";
		/** The file's MyDesk id. */
		public static final String FILE_ID = "file_id";
		public static final String NAME = "name";
		public static final String FILE_TYPE = "file_type";
		/** The local copy of the file's content; null while the content is only in the cloud. */
		public static final String URI = "uri";
		/** Time of the last change, in ms. */
		public static final String TIMESTAMP = "timestamp";
		/** The file's version in the MyDesk cloud. */
		public static final String SEQUENCE_NUMBER = "sequence_number";
	}

	/**
	 * The metadata of one MyDesk file.
	 */
	public static class MetaData {
		/**
		 * Immutable. The constructor checks nothing, so null strings are kept as given.
		 */
		private final String fileId, fileName, fileType;
		private final long timestamp, sequenceNumber;

		public MetaData(String fileId_, String fileName_, String fileType_, long timestamp_, long sequenceNumber_) {
			fileId = fileId_;
			fileName = fileName_;
			fileType = fileType_;
			timestamp = timestamp_;
			sequenceNumber = sequenceNumber_;
		}

		public String fileId() {
			return fileId;
		}

		public String fileName() {
			return fileName;
		}

		public String fileType() {
			return fileType;
		}

		/** Time of the last change, in ms. */
		public long timestamp() {
			return timestamp;
		}

		/** The file's version: 1 when created, one more at each save. */
		public long sequenceNumber() {
			return sequenceNumber;
		}
	}
}
