/*
 * Models a link between two map nodes, held by their ids, with a direction, an optional endpoint,
 * and a title and note for each way along it. It extends MapObject for id, colour and location. It
 * converts to and from Edge_PB so edges can travel as protocol-buffer messages, and the Edge_PB
 * constructor and toPB mirror each other field for field.
 */
package edu.umich.imlc.wecollabrify.wemap;

import android.graphics.Point;

import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.Direction_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.Edge_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.Point_PB;

public class Edge extends MapObject
{	
	private Direction_PB direction;
	private Point endpoint;
	
	private String forwardTitle;
	private String reverseTitle;
	
	private String forwardNote;
	private String reverseNote;
	
	/**
	 * Map matches an edge to a node pair in either order, so A and B name the two ends rather than
	 * a fixed start and end.
	 */
	private String nodeAId;
	private String nodeBId;
	
	public boolean isDrawn;

	public Edge(String id_, int color_, Point location_,
			Direction_PB direction_, Point endpoint_, String forwardTitle_,
			String reverseTitle_, String forwardNote_, String reverseNote_,
			String nodeAId_, String nodeBId_)
	{
		super(id_, color_, location_);
		direction = direction_;
		endpoint = endpoint_;
		forwardTitle = forwardTitle_;
		reverseTitle = reverseTitle_;
		forwardNote = forwardNote_;
		reverseNote = reverseNote_;
		nodeAId = nodeAId_;
		nodeBId = nodeBId_;
	}
	
	/**
	 * The endpoint is null when the message has none, as toPB leaves it out then.
	 */
	public Edge(Edge_PB edgePB)
	{
		super(edgePB.getBase());
		direction = edgePB.getDirection();
		endpoint = edgePB.hasEndpoint() ? new Point(edgePB.getEndpoint().getX(), edgePB.getEndpoint().getY()) : null;
		forwardTitle = edgePB.getForwardTitle();	
		reverseTitle = edgePB.getReverseTitle();		
		forwardNote = edgePB.getForwardNote();
		reverseNote = edgePB.getReverseNote();
		nodeAId = edgePB.getNodeAID();
		nodeBId = edgePB.getNodeBID();
	}

	public Direction_PB getDirection()
	{
		return direction;
	}

	public void setDirection(Direction_PB direction_)
	{
		direction = direction_;
	}

	public Point getEndpoint()
	{
		return endpoint;
	}

	public void setEndpoint(Point endpoint_)
	{
		endpoint = endpoint_;
	}

	public String getForwardTitle()
	{
		return forwardTitle;
	}

	public void setForwardTitle(String forwardTitle_)
	{
		forwardTitle = forwardTitle_;
	}

	public String getReverseTitle()
	{
		return reverseTitle;
	}

	public void setReverseTitle(String reverseTitle_)
	{
		reverseTitle = reverseTitle_;
	}

	public String getForwardNote()
	{
		return forwardNote;
	}

	public void setForwardNote(String forwardNote_)
	{
		forwardNote = forwardNote_;
	}

	public String getReverseNote()
	{
		return reverseNote;
	}

	public void setReverseNote(String reverseNote_)
	{
		reverseNote = reverseNote_;
	}
	
	public String getNodeAId()
	{
		return nodeAId;
	}

	public void setNodeAId(String nodeAId_)
	{
		nodeAId = nodeAId_;
	}

	public String getNodeBId()
	{
		return nodeBId;
	}

	public void setNodeBId(String nodeBId_)
	{
		nodeBId = nodeBId_;
	}

	/**
	 * Builds the message from MapObject's base fields plus this edge's own. The endpoint is left
	 * unset when null, so the Edge_PB constructor reads it back as null. The string fields are
	 * passed straight to protobuf setters, which reject null, so they must be non-null here; Map's
	 * addEdge fills the reverse title and note with empty strings for this reason.
	 */
	public Edge_PB toPB()
	{
		Edge_PB.Builder edge = Edge_PB.newBuilder();
		edge.setBase(getBasePB());
		edge.setDirection(direction);
		if (endpoint != null)
		{
			edge.setEndpoint(Point_PB.newBuilder().setX(endpoint.x).setY(endpoint.y));
		}
		edge.setForwardTitle(forwardTitle);
		edge.setReverseTitle(reverseTitle);
		edge.setForwardNote(forwardNote);
		edge.setReverseNote(reverseNote);
		edge.setNodeAID(nodeAId);
		edge.setNodeBID(nodeBId);
		return edge.build();
	}

	@Override
	public String getType()
	{
		// Type tag that Map.print uses to label each logged object.
		return "Edge";
	}
}
