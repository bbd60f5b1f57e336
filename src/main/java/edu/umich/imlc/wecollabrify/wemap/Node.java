/*
 * A titled, annotated map box that extends MapObject and converts to and from Node_PB. Its width
 * is kept only locally: toPB omits it, so a node rebuilt from a message starts at INIT_WIDTH.
 */
package edu.umich.imlc.wecollabrify.wemap;

import android.graphics.Point;

import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.Node_PB;

public class Node extends MapObject
{
    /**
     * HEIGHT and the node's width set the hit box in Map.getNodeIDFromPt, which adds 10 above and
     * below.
     */
    public static final int HEIGHT = 75;
    public static final int INIT_WIDTH = 120;

    private String title;
    private String note;
    private int width = INIT_WIDTH;
    
    public Node(Node_PB node)
    {
        super(node.getBase());
        title = node.getTitle();
        note = node.getNote();
    }

    public Node(String id_, int color_, Point location_, String title_, String note_)
    {
        super(id_, color_, location_);
        title = title_;
        note = note_;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title_)
    {
        title = title_;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note_)
    {
        note = note_;
    }

    public Node_PB toPB()
    {
        Node_PB.Builder node = Node_PB.newBuilder();
        node.setBase(getBasePB());
        node.setTitle(title);
        node.setNote(note);
        return node.build();
    }
    
    public void setWidth(int val) 
    {
    	width = val;
    }
    
    public int getWidth() 
    {
    	return width;
    }

    @Override
    public String getType() 
    {
        return "Node";
    }
}
