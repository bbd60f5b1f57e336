/*
 * Stores and retrieves WeMap files for the launcher's internal file storage. save reads one
 * length-delimited WeMapFile_PB, registers the file in the database, then stores its nodes and
 * edges under the file id. writeFileToOutputStream rebuilds the map from the database and writes
 * it back in the same delimited form, so its output can be read again by save.
 */
package edu.umich.imlc.wecollabrify.wemap;

import android.content.Context;

import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.InternalFileMetaData;
import edu.umich.imlc.wecollabrify.minilauncher.InternalFileStorageHelper;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskFileTypes;
import edu.umich.imlc.wecollabrify.minilauncher.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WeMapFileStorageHelper extends InternalFileStorageHelper {
	public WeMapFileStorageHelper(Globals gv_, Context c_) {
		super(gv_,c_);
	}
	
	@Override
	public void save(String fileID, String fileName, InputStream in, boolean existsOnClient) throws IOException {
		// parseDelimitedFrom reads one length-prefixed message and returns null at end of stream.
		WeMapProtocolBuffer.WeMapFile_PB mapFile = WeMapProtocolBuffer.WeMapFile_PB.parseDelimitedFrom(in);
		// An empty stream holds no file: the save fails as an unreadable one does.
		if (mapFile == null)
			throw new IOException("No WeMap file in the stream");
		// A caller-supplied name wins; with null, the name stored inside the file is used.
		String name = fileName == null ? mapFile.getFileName() : fileName;
	      // The file record is added before its nodes and edges, all under the same fileID.
	      gv.myDB( ).addFile(
	      		name,
	              fileID,
	              MyDeskFileTypes.WeMap.name( ),
	              null,
	              null,
	              existsOnClient );
		for (WeMapProtocolBuffer.Node_PB n : mapFile.getNodeList()) {
			gv.myDB().addNode(fileID, new Node(n));
		}
		for (WeMapProtocolBuffer.Edge_PB e : mapFile.getEdgeList()) {
			gv.myDB().addEdge(fileID, new Edge(e));
		}
	}
	
	@Override
	public void delete(InternalFileMetaData metaData) {
		// Removal goes by the file id alone.
		gv.myDB().deleteMapFile(metaData.getId());
	}
	
	@Override
	public void writeFileToOutputStream(OutputStream out, InternalFileMetaData metaData) throws IOException {
		Utils.print("");
		WeMapFile mapFile = new WeMapFile(metaData.getName(), metaData.getId(), "", gv);
		Utils.print("grabbed the mapFile");
		// Written length-delimited to match the parseDelimitedFrom in save.
		mapFile.toPB().writeDelimitedTo(out);
	}
}
