/*
 * Lists the sixteen node colors the map offers, each tying a list position to a name string and a
 * color resource. Lookups go by position or by the resolved color value, and both return null when
 * nothing matches.
 */
package edu.umich.imlc.wecollabrify.wemap;

import android.content.Context;

import edu.umich.imlc.wecollabrify.R;

public enum WeMapColors 
{
	Black(0, R.string.black, R.color.wemap_black),
	Violet(1, R.string.violet, R.color.wemap_violet),
	Magenta(2, R.string.magenta, R.color.wemap_magenta),
	Pink(3, R.string.pink, R.color.wemap_pink),
	LightBlue(4, R.string.lightblue, R.color.wemap_lightblue),
	Blue(5, R.string.blue, R.color.wemap_blue),
	Teal(6, R.string.teal, R.color.wemap_teal),
	LightGreen(7, R.string.lightgreen, R.color.wemap_lightgreen),
	Green(8, R.string.green, R.color.wemap_green),
	YellowGreen(9, R.string.yellowgreen, R.color.wemap_yellowgreen),
	Yellow(10, R.string.yellow, R.color.wemap_yellow),
	Orange(11, R.string.orange, R.color.wemap_orange),
	LightRed(12, R.string.lightred, R.color.wemap_lightred),
	Red(13, R.string.red, R.color.wemap_red),
	Brown(14, R.string.brown, R.color.wemap_brown),
	Gray(15, R.string.gray, R.color.wemap_gray);
	
	private int listPosition;
	private int stringResource;
	private int colorResource;
	
	/**
	 * @return position in list
	 */
	public int getListPosition() {
		return listPosition;
	}
	
	/**
	 * Linear search over the constants: get(5) returns Blue, and any position outside 0 to 15
	 * returns null.
	 */
	public static WeMapColors get(int listPosition) {
		for (WeMapColors color : WeMapColors.values())
		{
			if (color.getListPosition() == listPosition)
			{
				return color;
			}
		}
		return null;
	}
	
	/**
	 * Resolves each constant's color resource with the given context and compares the ARGB value,
	 * returning the first match in declaration order, so two resources resolving to the same value
	 * always give the earlier constant.
	 */
	public static WeMapColors get(int selectedColor, Context context)
	{
		for (WeMapColors color : WeMapColors.values())
		{
			
			if (color.getColor(context)== selectedColor)
			{
				return color;
			}
		}
		return null;
	}
	
	/**
	 * @param c Context
	 * @return String name of this colors
	 */
	public String getString(Context c) {
		return c.getResources().getString(stringResource);
	}
	
	/**
	 * @param c Context
	 * @return int value of the color used in draw functions
	 */
	public int getColor(Context c)
	{
		return c.getResources().getColor(this.colorResource);
	}

	WeMapColors(int listPosition, int stringResource, int colorResource) {
		this.listPosition = listPosition;
		this.stringResource = stringResource;
		this.colorResource = colorResource;
	}
}
