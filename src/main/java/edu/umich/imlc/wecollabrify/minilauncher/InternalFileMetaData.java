package edu.umich.imlc.wecollabrify.minilauncher;

import edu.umich.imlc.mydesk.test.common.GenericContract;
import edu.umich.imlc.wecollabrify.wekwl.WeKWLFile;

/**
 * The record of one file on this device: its id, name and type, whether it exists in the MyDesk
 * service, the app's own metadata bytes (for example a chart's size) and, for a new WeKWL file,
 * its chart kind. The kind is not stored in the database; it defaults to KWL.
 */
public class InternalFileMetaData {
	private String id;
	private String name;
	private String type;
	private boolean existsOnClient;
	private byte[] appSpecificMetaData;
	private WeKWLFile.KWLTypes kwlType = WeKWLFile.KWLTypes.KWL;

	public InternalFileMetaData(String id_, String name_, String type_, boolean existsOnClient_) {
		id = id_;
		name = name_;
		type = type_;
		existsOnClient = existsOnClient_;
	}

	/**
	 * Copies the id, name and type of a file that the MyDesk service lists.
	 */
	public InternalFileMetaData(GenericContract.MetaData md, boolean existsOnClient_) {
		// Takes only id, name and type. The app metadata stays null until it is set.
		this(md.fileId(), md.fileName(), md.fileType(), existsOnClient_);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name_) {
		name = name_;
	}

	public String getType() {
		return type;
	}

	/**
	 * @return <code>true</code> if the file exists in the MyDesk service, so that saving overwrites
	 *         it instead of creating a new one
	 */
	public boolean existsOnClient() {
		return existsOnClient;
	}

	/**
	 * The array itself is kept and returned, not a copy, so changes made to it show in this
	 * record.
	 */
	public byte[] getAppSpecificMetaData() {
		return appSpecificMetaData;
	}

	public void setAppSpecificMetaData(byte[] appSpecificMetaData_) {
		appSpecificMetaData = appSpecificMetaData_;
	}

	public WeKWLFile.KWLTypes getKwlType() {
		return kwlType;
	}

	public void setKwlType(WeKWLFile.KWLTypes kwlType_) {
		kwlType = kwlType_;
	}
}
