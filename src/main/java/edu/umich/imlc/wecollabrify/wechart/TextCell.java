/*
 * A spreadsheet cell that holds a string and draws it by laying out a new centered `TextView` at
 * the cell's size and painting it onto the sheet canvas. It converts to and from a `TextCell_PB`
 * payload that carries only the text, so color and size stay at their defaults after a round trip.
 */
package edu.umich.imlc.wecollabrify.wechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

public class TextCell extends Cell {
	private String text = "";
	private int color = Color.BLACK;
	/**
	 * Multiplied by the zoom scale at draw time; at scale 3 it becomes 30.
	 */
	private int textSize = 10;
	
	public TextCell(Context context_) {
		super(context_);
	}
	
	/**
	 * If the payload cannot be parsed, the trace is printed and the text stays empty.
	 */
	public TextCell(Context context, ByteString payload) {
		this(context);
		
		try {
			WeChartProtocolBuffer.TextCell_PB tcPB = WeChartProtocolBuffer.TextCell_PB.parseFrom(payload);		
			text = tcPB.getText();
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void draw(float x, float y, float cellWidth, float cellHeight, float scale, Canvas canvas) {
		// `save` and `restore` keep the translate from carrying over to later drawing on the
		// shared canvas.
		canvas.save();
		
		// A new layout and view are built on each draw and laid out by hand, because views that
		// are not attached are not laid out.
		LinearLayout layout = new LinearLayout(getContext());
		TextView textView = new TextView(getContext());
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);
		textView.setTextColor(color);
		textView.setTextSize(textSize * scale);
		textView.setHeight((int)cellHeight);
		textView.setWidth((int)cellWidth);
		textView.setGravity(Gravity.CENTER);
		
	    layout.addView(textView);
	 
	    layout.measure(canvas.getWidth(), canvas.getHeight());
	    layout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
	    // The layout is placed at 0, 0, so translating the canvas puts the cell at x, y.
	    canvas.translate(x, y);
	    layout.draw(canvas);
		
		canvas.restore();
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text_) {
		text = text_;
	}
	
	@Override
	public ByteString getProtocolBufferOverride() {
		// Only the text is serialized.
		WeChartProtocolBuffer.TextCell_PB.Builder textCellPB = WeChartProtocolBuffer.TextCell_PB.newBuilder();
		textCellPB.setText(text);
		return textCellPB.build().toByteString();
	}
	
	@Override
	public WeChartProtocolBuffer.CellType_PB getCellType() {
		return WeChartProtocolBuffer.CellType_PB.TEXT_CELL;
	}

}
