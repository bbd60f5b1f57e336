/*
 * A chart entry with an id, text, order position and column index. The protobuf form carries only
 * id, text and order, so the column index is dropped when saved and reads back as 0.
 */
package edu.umich.imlc.wecollabrify.wekwl;

import edu.umich.imlc.mydesk.app.wekwl.WeKWLProtocolBuffer;

import java.util.UUID;

public class Item {
  private String itemID, text;
  private int order, columnIndex;

  public Item(WeKWLProtocolBuffer.Item_PB item_pb) {
    this.itemID = item_pb.getItemID();
    this.text = item_pb.getText();
    this.setOrder(item_pb.getItemOrder());
  }

  public Item() {
    // A new item gets a random UUID as its id; its text stays null, and its order and column index
    // stay 0.
    itemID = UUID.randomUUID().toString();
  }
  
  /**
   * Copies all four fields. Undo records hold copies like this, so later edits to the live item do
   * not change them.
   */
  public Item(Item i) {
    itemID = i.getItemID();
    text = i.getText();
    order = i.getOrder();
    columnIndex = i.getColumnIndex();
  }
  
  public Item(String id,String text) {
    this.itemID = id; 
    this.text =text; 
  }

  public String getItemID() {
    return itemID;
  }

  public void setText(String text_) {
    text = text_;
  }

  public String getText() {
    return text;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(int order_) {
    this.order = order_;
  }

  public int getColumnIndex() {
    return columnIndex;
  }

  public void setColumnIndex(int columnIndex_) {
    this.columnIndex = columnIndex_;
  }

  /**
   * Precondition: text must be non-null, because protobuf builder setters reject null.
   */
  public WeKWLProtocolBuffer.Item_PB toPB() {
    return WeKWLProtocolBuffer.Item_PB.newBuilder().setItemID(this.itemID).setText(this.text).setItemOrder(getOrder()).build();
  }
}
