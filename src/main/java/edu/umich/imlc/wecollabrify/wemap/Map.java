/*
 * Keeps the in-memory set of map nodes and edges in two structures kept in step: a list whose
 * order is the object order, and a hash keyed by id for lookups. Every change goes through the
 * private add and remove pair. An object being changed is removed and re-added, so it ends up last
 * in the list. Edge operations first check that both node ids exist, and they match an edge to a
 * node pair in either order. Deleting a node also removes each edge that touches it.
 */
package edu.umich.imlc.wecollabrify.wemap;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.Direction_PB;
import edu.umich.imlc.wecollabrify.minilauncher.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Map {
	/**
	 * Order matters: getNodeIDFromPt searches from the end, so the node added or re-added most
	 * recently wins a hit test.
	 */
	private List<MapObject> objects = new ArrayList<MapObject>();
	private HashMap<String, MapObject> map = new HashMap<String, MapObject>();
	private Point anchorPt = new Point(0,0);
	private Point lastPt = new Point(0,0);
	/**
	 * anchorPt, lastPt and strokeRect are only stored and returned here; no Map method reads them.
	 */
	public Rect strokeRect = new Rect(0, 0, 0, 0);

	public void print()
	{
		Log.v("printMap", "-------printing hashmap------");
		for(MapObject m : map.values())
		{
			Log.v("printMap", "Type: " + m.getType() + " Id: " + m.getId());
		}
		Log.v("printMap", "------printing list--------");
		for(MapObject m : objects)
		{
			Log.v("printMap", "Type: " + m.getType() + " Id: " + m.getId());
		}
	}

	/**
	 * The given list itself becomes the object list, and the hash is rebuilt from it. With
	 * duplicate ids, both objects stay in the list but the hash keeps only the last one.
	 */
	public void setObjs(ArrayList<MapObject> objects_)
	{
		Utils.print("Adding %d objects to map.", objects_.size());
		objects = objects_;

		// re-create hashmap
		map.clear();
		for (MapObject object : objects)
		{
			map.put(object.getId(), object);
		}
	}

	private void remove(MapObject mapObj)
	{
		objects.remove(mapObj);
		// A null argument skips the hash step, since getId would throw on it.
		if(mapObj != null)
		{
			map.remove(mapObj.getId());
		}
	}

	private void add(MapObject mapObj)
	{
		objects.add(mapObj);
		map.put(mapObj.getId(), mapObj);
	}

	/**
	 * An unknown id is ignored; deleting a node also takes its edges with it.
	 */
	public void delete(String id)
	{
		MapObject mapObj = getObjectById(id);

		if(mapObj != null && mapObj instanceof Node)
		{
			deleteNode(id);
		}
		else if(mapObj != null && mapObj instanceof Edge)
		{
			deleteEdge((Edge) mapObj);
		}

	}

	public MapObject getObjectById(String id)
	{
		return map.get(id);
	}

	public List<MapObject> getMapObjects()
	{
		return objects;
	}

	public HashMap<String, MapObject> getMap()
	{
		return map;
	}

	public List<Node> getNodes()
	{
		List<Node> nodes = new ArrayList<Node>();
		for (MapObject object : objects)
		{
			if (object instanceof Node)
			{
				nodes.add((Node) object);
			}
		}
		return nodes;
	}

	public List<Edge> getEdges()
	{
		List<Edge> edges = new ArrayList<Edge>();
		for (MapObject object : objects)
		{
			if (object instanceof Edge)
			{
				edges.add((Edge) object);
			}
		}
		return edges;
	}

	public boolean doesObjectExist(String id) 
	{
		return map.get(id) != null;
	}

	/**
	 * Throws if the id is unknown or names an edge, since the lookup result is cast and
	 * dereferenced directly.
	 */
	public String getNodeName(String nodeId)
	{
		return ((Node) getObjectById(nodeId)).getTitle();
	}

	public void setAnchorPt(Point val)
	{
		anchorPt = val;
	}
	public Point getAnchorPt()
	{
		return anchorPt;
	}
	public void setLastPt(Point val)
	{
		lastPt = val;
	}
	public Point getLastPt()
	{
		return lastPt;
	}

	public Rect getStrokeRect()
	{
		return strokeRect;
	}

	/**
	 * Objects that are neither Node nor Edge are ignored; the others go through addNode's or
	 * addEdge's id checks.
	 */
	public void addObject(MapObject obj)
	{
		if(obj instanceof Node)
		{
			addNode((Node) obj);
		}
		else if(obj instanceof Edge)
		{
			addEdge((Edge) obj);
		}
	}
	
	/**
	 * Scans nodes from last to first, so the most recently added or moved node wins where boxes
	 * overlap. The hit box is the node's width wide and HEIGHT plus 20 tall, centred on its
	 * location. For example, a node at (100,100) with width 120 spans x 40 to 160 and y 53 to 147,
	 * and Rect.contains excludes the right and bottom edges. Returns the empty string when no node
	 * is hit.
	 */
	public String getNodeIDFromPt(Point pt) 
	{

		String id = "";
		List<Node> nodes = getNodes();

		for(int index = nodes.size(); index > 0; index--)
		{
			Node n = (Node) nodes.toArray()[index - 1];
			Rect rect = new Rect(n.getLocation().x - (n.getWidth()/2),
					n.getLocation().y - Node.HEIGHT/2 - 10, n.getLocation().x + (n.getWidth()/2), n.getLocation().y + Node.HEIGHT/2 + 10);
			if(rect.contains(pt.x, pt.y))
			{
				id = n.getId();
				break;
			}
		}

		return id;
	}

	/**
	 * True when an edge joins the two ids in either order; false when either id is absent from the
	 * map.
	 */
	public boolean isEdge(String startNodeID, String endNodeID) {
		boolean isEdge = false;

		if(!map.containsKey(startNodeID))
		{
			isEdge = false;
		}
		else if(!map.containsKey(endNodeID))
		{
			isEdge = false;
		}
		else
		{
			for(Edge e : getEdges())
			{
				if((e.getNodeAId().equals(startNodeID) && e.getNodeBId().equals(endNodeID)) || 
						(e.getNodeBId().equals(startNodeID) && e.getNodeAId().equals(endNodeID)))
				{
					isEdge = true;
					break;
				}
			}
		}

		return isEdge;
	}

	/**
	 * Returns null with nothing changed for an unknown id.
	 */
	public Node moveNode(String nodeID, Point pt) {
		// remove and add the object back to the maps. This will place them at the top of the order.
		Node n = (Node) getObjectById(nodeID);

		remove(n);

		if(n!= null)
		{
			n.setLocation(pt);
			add(n);
		}
		else
		{
			n = null;
		}

		return n;
	}

	public Edge addEdge(String startNodeID, String endNodeID, String name, String notes, Direction_PB direction_PB, int color){
		return addEdge(UUID.randomUUID().toString(), startNodeID, endNodeID, name, notes, direction_PB, color);
	}

	/**
	 * Copies only the forward title and note, so the stored edge gets an empty reverse title and
	 * note. Returns null if e's id is already in the map.
	 */
	public Edge addEdge(Edge e)
	{
		return addEdge(e.getId(),
				e.getNodeAId(), 
				e.getNodeBId(), 
				e.getForwardTitle(), 
				e.getForwardNote(), 
				e.getDirection(), 
				e.getColor());
	}

	/**
	 * Returns null with nothing changed when either node is missing or edgeId is already taken.
	 * Any existing edge between the pair, in either order, is deleted first, so this path never
	 * leaves two edges on one pair. Both nodes then move to the end of the list with the new edge
	 * after them. The edge gets no location and no endpoint.
	 */
	public Edge addEdge(String edgeId, String startNodeID, String endNodeID, String name, String notes, Direction_PB direction_PB, int color) 
	{
		Edge e = null;

		if(!map.containsKey(startNodeID))
		{
			e = null;
		}
		else if(!map.containsKey(endNodeID))
		{
			e = null;
		}
		else
		{
			MapObject mapObj = map.get(edgeId);
			if(mapObj != null)
			{
				e = null;
			}
			else
			{
				// Edge already exists
				if(isEdge(startNodeID, endNodeID))
				{
					// delete it
					deleteEdge(getEdge(startNodeID, endNodeID));
				}

				Node startNode = (Node) getObjectById(startNodeID);
				remove(startNode);

				Node endNode = (Node) getObjectById(endNodeID);
				remove(endNode);

				e = new Edge(edgeId, color, null, direction_PB, null, name, "", notes, "", startNodeID, endNodeID);

				add(startNode);
				add(endNode);			
				add(e);
			}
		}
		return e;
	}

	public Edge getEdge(String startNodeID, String endNodeID) 
	{
		Edge edge = null;
		if(!map.containsKey(startNodeID))
		{
			Utils.print("start node returned false");
			return null;
		}
		else if(!map.containsKey(endNodeID))
		{
			Utils.print("end node returned false");
			return null;
		}
		else
		{
			for(Edge e : getEdges())
			{
				if((e.getNodeBId().equals(endNodeID) && e.getNodeAId().equals(startNodeID)) || 
						(e.getNodeBId().equals(startNodeID) && e.getNodeAId().equals(endNodeID)))
				{
					edge = e;
					break;
				}
			}
		}

		if(edge == null)
		{
			Utils.print("did not find edge");
		}

		return edge;
	}

	/**
	 * Deletes whichever edge links e's two nodes, found by id pair rather than by e itself.
	 */
	public Edge deleteEdge(Edge e) {
		return deleteEdge(e.getNodeAId(), e.getNodeBId());
	}

	/**
	 * Returns the removed edge, or null when either node is missing or no edge links them.
	 */
	public Edge deleteEdge(String startNodeID, String endNodeID) 
	{
		Edge edge = null;

		if (map.containsKey(startNodeID) && map.containsKey(endNodeID))
		{
			edge = getEdge(startNodeID, endNodeID);
			if(edge != null)
			{
				remove(edge);
			}
		}
		return edge;
	}

	public Edge editEdge(Edge e){
		return editEdge(e.getNodeAId(), e.getNodeBId(), e.getForwardTitle(), e.getForwardNote(), e.getDirection(), e.getColor());
	}

	/**
	 * Finds the edge by its node pair and updates only its forward title, forward note, direction
	 * and colour. It then moves both nodes, and the edge after them, to the end of the list.
	 * Returns null when either node or the edge is missing.
	 */
	public Edge editEdge(String startNodeID, String endNodeID, String name, String notes, Direction_PB direction_PB, int color) 
	{
		Edge edge = null;

		if(!map.containsKey(startNodeID))
		{
			edge = null;
		}
		else if(!map.containsKey(endNodeID))
		{
			edge = null;
		}
		else
		{
			Node startNode = (Node) getObjectById(startNodeID);
			Node endNode = (Node) getObjectById(endNodeID);

			if (map.containsKey(startNodeID) && map.containsKey(endNodeID))
			{
				edge = getEdge(startNodeID, endNodeID);
				if(edge != null)
				{
					remove(startNode);
					remove(endNode);
					remove(edge);

					edge.setForwardTitle(name);
					edge.setForwardNote(notes);
					edge.setDirection(direction_PB);
					edge.setColor(color);

					add(startNode);
					add(endNode);
					add(edge);
				}
				else
				{
					edge = null;
				}
			}
		}
		return edge;
	}

	public Node addNode(String nodeName, int nodeColor, String nodeNotes, Point nodeLoc)
	{
		return addNode(UUID.randomUUID().toString(), nodeName, nodeColor, nodeNotes, nodeLoc);
	}

	public Node addNode(Node node)
	{
		return addNode(node.getId(),
				node.getTitle(),
				node.getColor(),
				node.getNote(),
				node.getLocation());
	}

	/**
	 * Returns null and adds nothing when the id is already taken by a node or an edge.
	 */
	public Node addNode(String id, String nodeName, int color, String nodeNotes, Point nodeLoc) 
	{
		Node node = null;
		MapObject mapObj = map.get(id);

		if(mapObj == null)
		{
			node = new Node(id, color, nodeLoc, nodeName, nodeNotes);
			add(node);
		}

		return node;
	}

	public Node getNode(String id) {
		return (Node) getObjectById(id);
	}

	public Node editNode(Node node) {
		return editNode(node.getId(), node.getTitle(), node.getColor(), node.getNote());
	}

	/**
	 * Re-adding after the update moves the node to the end of the list; returns null for an
	 * unknown id.
	 */
	public Node editNode(String id, String name, int color, String notes) {
		Node node = getNode(id);

		if(node != null){
			remove(node);

			node.setTitle(name);
			node.setColor(color);
			node.setNote(notes);

			add(node);
		}
		else
		{
			node = null;
		}
		return node;
	}

	/**
	 * Returns null for an unknown id; otherwise returns a list with the node first, followed by
	 * each edge that touched it. getEdges builds a new list, so removing edges inside the loop
	 * does not disturb the iteration.
	 */
	public ArrayList<MapObject> deleteNode(String id) {

		ArrayList<MapObject> objectsDeleted = new ArrayList<MapObject>();

		if(!map.containsKey(id))
		{
			objectsDeleted = null;
		}
		else
		{
			// delete node
			Node node = getNode(id);
			remove(node);
			objectsDeleted.add(node);

			// go through all edges to find edges connected to the node we delete
			for(Edge e : getEdges())
			{
				if(e.getNodeAId().equals(id) || e.getNodeBId().equals(id))
				{
					remove(e);
					objectsDeleted.add(e);
				}
			}
		}

		return objectsDeleted;
	}
}
