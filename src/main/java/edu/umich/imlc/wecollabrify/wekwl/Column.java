/*
 * Holds one chart column: its name, title, related column names and its items keyed by order in a
 * TreeMap, so iteration always runs in ascending order. A column is built from or serialised to a
 * Column_PB, and lastOrder is copied both ways so that newly assigned orders continue from the
 * saved counter.
 */
package edu.umich.imlc.wecollabrify.wekwl;

import edu.umich.imlc.mydesk.app.wekwl.WeKWLProtocolBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Column {
	/**
	 * Counter for order values; an item added without an order is given lastOrder+1, and that
	 * value is stored back here.
	 */
	int lastOrder = 0;
	String name;
	String title;
	List<String> relatedColumnNames = new ArrayList<String>();
	TreeMap<Integer,Item> items = new TreeMap<Integer,Item>();

	public Column() {
	}
	public Column(WeKWLProtocolBuffer.Column_PB c) {
		this.name = c.getName();
		this.title = c.getTitle();
		this.relatedColumnNames.addAll(c.getRelatedColumnNameList());
		this.lastOrder = c.getLastOrder();
		for(WeKWLProtocolBuffer.Item_PB i: c.getItemList()) {
			Item item = new Item(i);
			// Items are keyed by order, so two items with the same order overwrite each other and
			// only the last one read is kept. Column index is not set here and stays 0.
			this.items.put(item.getOrder(), item);
    }	
  }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<String> getRelatedColumnNames() {
		return relatedColumnNames;
	}
	
	public void setRelatedColumnNames(List<String> relatedColumnNames) {
		this.relatedColumnNames = relatedColumnNames;
	}

	/**
	 * Builds a new list in ascending order on each call; changing the list leaves the column
	 * untouched, though the Item objects are shared.
	 */
	public ArrayList<Item> getArrayListItems() {
		ArrayList<Item> itemList = new ArrayList<Item>();
		for(Map.Entry<Integer, Item> entry : this.items.entrySet())
			itemList.add(entry.getValue());
		return itemList;
	}
	
	/**
	 * Returns the live map, so puts and removes by callers change the column directly.
	 */
	public TreeMap<Integer,Item> getItems() {
		return items;
	}

	public void setItems(TreeMap<Integer,Item> items) {
		this.items = items;
	}
	
	public int getLastOrder() {
		return lastOrder;
	}

	public WeKWLProtocolBuffer.Column_PB toPB() {
		WeKWLProtocolBuffer.Column_PB.Builder b = WeKWLProtocolBuffer.Column_PB.newBuilder();
		b.setName(this.name).setTitle(this.title);
		b.addAllRelatedColumnName(this.relatedColumnNames);
		b.setLastOrder(this.lastOrder);
		for(Map.Entry<Integer, Item> entry : this.items.entrySet()){     
		  b.addItem(entry.getValue().toPB());
		}
		return b.build();
	}
}
