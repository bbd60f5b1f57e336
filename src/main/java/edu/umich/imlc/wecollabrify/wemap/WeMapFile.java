/*
 * Holds a map's name, id, format version and model, and converts it to and from the WeMapFile_PB
 * message. One constructor rebuilds the model from a parsed message, the other loads it from the
 * local database by file id, and toPB writes it back out, nodes first, then edges.
 */
package edu.umich.imlc.wecollabrify.wemap;

import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.Utils;

import java.util.ArrayList;
import java.util.List;

public class WeMapFile
{
	private Map map;
	private String fileName;
	private String fileId;
	private String fileFormatVersion;
	
	public WeMapFile(WeMapProtocolBuffer.WeMapFile_PB mapPB) {
		map = new Map();
		this.fileName = mapPB.getFileName();
		this.fileId = mapPB.getFileId();
		this.fileFormatVersion = mapPB.getFileFormatVersion();
		List<WeMapProtocolBuffer.Node_PB> nodes = mapPB.getNodeList();
		// Nodes are added before edges, matching the order toPB writes them.
		for (WeMapProtocolBuffer.Node_PB node : nodes) {
			map.addNode(new Node(node));
		}
		
		List<WeMapProtocolBuffer.Edge_PB> edges = mapPB.getEdgeList();
		for (WeMapProtocolBuffer.Edge_PB edge : edges) {
			map.addEdge(new Edge(edge));
		}
		
	}
	
	public WeMapFile(String fileName_, String fileId_, String fileFormatVersion_, Globals gv_)
	{
		map = new Map();
		Utils.print("");
		this.fileName = fileName_;
		this.fileId = fileId_;
		this.fileFormatVersion = fileFormatVersion_;
		// The database lookup is keyed by fileId_, so the model holds whatever is stored under
		// that id.
		ArrayList<MapObject> objs = gv_.myDB().getMap(fileId_);
		this.map.setObjs(objs);
		Utils.print("map now contains %d objects", map.getMap().size());
	}
	
	public String getFileName( )
	{
		return fileName;
	}
	public void setFileName( String name )
	{
		fileName = name;
	}
	
	/**
	 * Protocol buffer setters reject null, so fileId, fileName and fileFormatVersion must all be
	 * non-null before this is called.
	 */
	public WeMapProtocolBuffer.WeMapFile_PB toPB() {
		Utils.print("");
		WeMapProtocolBuffer.WeMapFile_PB.Builder mapFile = WeMapProtocolBuffer.WeMapFile_PB.newBuilder();
		mapFile.setFileId(fileId);
		mapFile.setFileName(fileName);
		mapFile.setFileFormatVersion(fileFormatVersion);
		List<Node> nodes = map.getNodes();
		for (Node node : nodes) {
			Utils.print("found node");
			mapFile.addNode(node.toPB());
		}
		
		List<Edge> edges = map.getEdges();
		for (Edge edge : edges) {
			Utils.print("found edge");
			mapFile.addEdge(edge.toPB());
		}
		return mapFile.build();
	}
}
