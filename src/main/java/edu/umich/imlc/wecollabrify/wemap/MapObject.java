/*
 * Base for map nodes and edges, holding an id, an Android colour int and a reference location, and
 * converting them to and from the shared WeMapObject_PB message. Colours travel as RGBA ints, so
 * getBasePB packs them with colorToInt and the message constructor unpacks them with intToColor.
 */
package edu.umich.imlc.wecollabrify.wemap;

import android.graphics.Color;
import android.graphics.Point;

import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.Point_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.WeMapObject_PB;
import edu.umich.imlc.wecollabrify.minilauncher.Utils;

public abstract class MapObject {
	private String id;
	private Point location;
	private int color;

	public MapObject(String id_, int color_, Point location_)
	{
		id = id_;
		color = color_;
		location = location_;
	}

	/**
	 * A location is always built here, whereas getBasePB leaves the point out when location is
	 * null.
	 */
	public MapObject(WeMapObject_PB mapObject)
	{
		id = mapObject.getObjectID();
		location = new Point(mapObject.getReferencePoint().getX(),
				mapObject.getReferencePoint().getY());
		color = intToColor(mapObject.getObjectColor());
	}

	abstract public String getType();
	
	protected WeMapObject_PB getBasePB()
	{
		WeMapObject_PB.Builder obj = WeMapObject_PB.newBuilder();
		obj.setObjectID(id);
		obj.setObjectColor(colorToInt(color));
		Utils.print("Color being sent in object: " + colorToInt(color));
		if (location != null)
		{
			obj.setReferencePoint(Point_PB.newBuilder().setX(location.x).setY(location.y));
		}
		return obj.build();
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id_)
	{
		id = id_;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color_){
		color = color_;
	}

	public Point getLocation()
	{
		return location;
	}

	public void setLocation(Point location_)
	{
		location = location_;
	}
	
	/**
	 * Reorders Android's ARGB bytes to RGBA. For example, opaque red 0xFFFF0000 gives r=255 and
	 * a=255 and packs to 0xFF0000FF, which is negative as a Java int.
	 */
	public int colorToInt(int color) 
	{
	    int r = Color.red(color);
	    int g = Color.green(color);
	    int b = Color.blue(color);
	    int a = Color.alpha(color);
	    
	    r = (r << 24) & 0xff000000;
	    g = (g << 16) & 0x00ff0000;
	    b = (b << 8) & 0x0000ff00;
	    a = (a << 0) & 0x000000ff;

	    int finalColor = r + g + b + a;
	    Utils.print("Converting android color: " + color + " to color: " + finalColor);
	
	    return finalColor;
	}
	
	/**
	 * Inverse of colorToInt: 0xFF0000FF unpacks to r=255, g=0, b=0, a=255 and becomes 0xFFFF0000
	 * again. Each byte is masked after shifting, so the sign bit from the arithmetic shift does
	 * not leak into r.
	 */
	public int intToColor(int color) 
	{
	    int r = (color >> 24) & 0x000000ff;
	    int g = (color >> 16) & 0x000000ff;
	    int b = (color >> 8) & 0x000000ff;
	    int a = (color >> 0) & 0x000000ff;
	    
	    // incoming value is packed as RGBA
	    int finalColor = Color.argb(a, r, g, b);
	    
	    Utils.print("Converting color: " + color + " to android color: " + finalColor);
	    return finalColor;
	}
}
