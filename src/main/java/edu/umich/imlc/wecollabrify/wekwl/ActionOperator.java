package edu.umich.imlc.wecollabrify.wekwl;

import android.content.Context;
import android.util.Log;

import edu.umich.imlc.mydesk.app.wekwl.WeKWLProtocolBuffer;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.InternalFileMetaData;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Keeps the loaded chart file and the per-device undo and redo stacks, and applies add, edit and
 * delete either locally or as packets sent to other devices.
 */
public class ActionOperator {
    public static final char CHART_TYPE_MOVE = 'M'; 
    public static final int K_COLUMN_INDEX = 0;
    public static final int W_COLUMN_INDEX = 1;
    public static final int L_COLUMN_INDEX = 2;
    public static final int E_COLUMN_INDEX = 3;
    public static final int C_COLUMN_INDEX = 4;
    public static final int ACTION_TYPE_ADD = 0;
    public static final int ACTION_TYPE_EDIT =1;
    public static final int ACTION_TYPE_DELETE =2;
    public static final int ACTION_TYPE_MOVE=3;
    
    /**
     * Both stacks are searched from the end, so the newest action is found first.
     */
    Vector<Action> redoVector = new Vector<Action>();
    Vector<Action> undoVector =  new Vector<Action>();
    private ChartActivity ca;
    WeKWLFile kwlFile;
    private Globals gv; 
    public final static int TYPE_KWL = 0;
    public final static int KWL_COLUMN_SIZE = 3;
    public final static int TYPE_KWLE = 1;
    public final static int KWLE_COLUMN_SIZE = 4;
    public final static int TYPE_PROJECT_BOARD = 2;
    public final static int PROJECT_BOARD_COLUMN_SIZE = 5;
    
    public ActionOperator(String fileID_, Context c, ChartActivity ca_, Globals gv_) {
        super();
        gv = gv_;
        this.ca = ca_;
        getLatestFileData(fileID_);
    }
    
    /**
     * Fetches the file meta data and file data from the database to build the WeKWLFile.
     * @param fileID_ (string)
     */
    public void getLatestFileData(String fileID_) {
      InternalFileMetaData fileMeta = gv.myDB().getFileMeta(fileID_); 
      byte[] fileData = gv.myDB().getFileData(fileID_);
      
      // Replaces the whole in-memory file, so any Item references held before this call no longer
      // point into the current columns.
      this.kwlFile = new WeKWLFile(fileMeta, fileData, gv);
    }
    
    /**
     * Gets the number of columns. (E.g. KWL, KWLE or Project)
     */
    public int getNoOfColumns(){
      return this.getKwlType().getNumColumns(); 
    }
    
    /**
     * Gets the Type of columns (e.g KWL, KWLE or PROJECT) 
     */
    public WeKWLFile.KWLTypes getKwlType() {
      return kwlFile.getKwlType();
    }
    
    /**
     * Update file in database. (IE KWLFile meta data)
     */
    public void updateWeKWLFile() {
      this.kwlFile.saveToDB(this.ca.fileMeta.existsOnClient()); 
    }
    
    
    // K W L actions ------------------------------------------------------------------------------ 
    public class Action {
      public ArrayList<Item> ogItems;
      public ArrayList<Item> newItems;
        
      public int actionType;
      public Action()
      {
          ogItems = null;
          newItems = null;
          actionType = -1;
      }
      public Action(int actionType_,ArrayList<Item> ogItems_, ArrayList<Item> newItems_)
      {
          this.ogItems = ogItems_;
          this.newItems = newItems_;
          this.actionType = actionType_;
      }
    }
    
    
    /**
     * Finds in the vector the Action for a specific column 
     * @param columnIndex 
     * @return the Action's index from the vector, with column (not the oldest one, the latest)
     */  
    public int findIndexInVector(int columnIndex, Vector<Action> vectorStack){
      // Walks from newest to oldest, so the most recent action touching the column wins.
      int vector_size = vectorStack.size(); 
      for(int index = vector_size-1; index >= 0; index--){//later add is better 
        Action action = vectorStack.get(index); 
        // Add and Delete and Edit
        for(Item item : action.ogItems){
          if(item.getColumnIndex() == columnIndex){
            return index; 
          }
        }
        // Move 
        if(action.actionType==ACTION_TYPE_MOVE){
          for(Item item : action.newItems){
            if(item.getColumnIndex() == columnIndex){
              return index; 
            }
          }
        }
      }
      return -1;
    }
    
    /**
     * Undo the last action happen in a specific Column.
     * <p>
     * The undo Action will be pushed to the redoVector. 
     * <p>
     * @param columnIndex: the given column, deciding which edit will be undo/redone
     * @param sendingPacket: the flag
     *        false: Change chart locally, and add this action to be the "last action" of the device.  
     *        true: Just create and send a packet
     * @return null if not found any action of the given Column, else a new empty Action. 
     */
    public Action undoAction(int columnIndex, boolean sendingPacket){
      
      // 1. find the latest undo action with the column
      int i = findIndexInVector(columnIndex, this.undoVector); 
      
      // -1 means no action in this column, and null is returned with the stacks left untouched.
      if( i == -1 )
        return null;
      
      // 2. get the action, the chart will be applied the backwards "actions" later.  
      Action currentAction = this.undoVector.get(i);
      // When only sending a packet the action stays on the stack, so the same call can later run
      // locally and remove it.
      if(!sendingPacket) // remove it in the undo stack
        this.undoVector.remove(i); 
            
      ArrayList<WeKWLProtocolBuffer.ChartItem_PB> chartUndos = new ArrayList<WeKWLProtocolBuffer.ChartItem_PB>();
      
      // 3. add an action into redoStack for later check
      if(currentAction.actionType == ACTION_TYPE_ADD){ // undo a module "ADD"      
        // Undoing an add is sent as a DELETE_ITEM event carrying the original items.
        if(sendingPacket){ // send packet and it's remote user undo 
          for(Item item: currentAction.ogItems) 
            chartUndos.add(getChartItem(item.getItemID(), -1, item.getColumnIndex(), item.getOrder(), item.getText()));              
          this.ca.sendPacket(WeKWLProtocolBuffer.ActionType_PB.UNDO_ACTION,WeKWLProtocolBuffer.EventType_PB.DELETE_ITEM, chartUndos);
        }else  // local device undo it 
          deleteItem(currentAction.ogItems, false);
      }
      else if(currentAction.actionType == ACTION_TYPE_EDIT){ // undo a module "EDIT"
        if(sendingPacket){
          for(Item item : currentAction.ogItems) 
            chartUndos.add(getChartItem(item.getItemID(), -1, item.getColumnIndex(), item.getOrder(), item.getText()));
          this.ca.sendPacket(WeKWLProtocolBuffer.ActionType_PB.UNDO_ACTION, WeKWLProtocolBuffer.EventType_PB.EDIT_ITEM, chartUndos);
        }else
          editItem(currentAction.ogItems, false);        
      }
      else if(currentAction.actionType == ACTION_TYPE_DELETE){ // undo a module "DELETE"                
        if(sendingPacket){
          for(Item item : currentAction.ogItems) 
            chartUndos.add(getChartItem(item.getItemID(), -1, item.getColumnIndex(), item.getOrder(), item.getText()));
          // Undoing a delete is sent as ADD_ITEM with the saved orders, so the items go back into
          // their old slots.
          this.ca.sendPacket(WeKWLProtocolBuffer.ActionType_PB.UNDO_ACTION, WeKWLProtocolBuffer.EventType_PB.ADD_ITEM, chartUndos);
        }else 
          addItem(currentAction.ogItems, false); 
      }
      else if(currentAction.actionType == ACTION_TYPE_MOVE){ // undo a module "MOVE"    
      }
      // The updateStack=false calls above keep this undo off the undo stack; the action goes to
      // the redo stack instead.
      if(!sendingPacket) {// if it's not packet that asking a device to undo/redo, then update the chart. 
        updateWeKWLFile();
        redoVector.add(currentAction);
      }
      return new Action(); 
    }
    
    
    /**
     * Redo the last undone action in a specific Column.
     * <p>
     * The redo Action will be pushed to the undoVector, updated locally and send packet
     * @param columnIndex: the given column, deciding which edit will be redone
     * @param sendingPacket: true to just create and send a packet, false to change the chart locally
     * @return null if not found any action of the given Column, else a new empty Action. 
     */
    public Action redoAction(int columnIndex, boolean sendingPacket){
      int i = findIndexInVector(columnIndex, this.redoVector); 
      
      if( i == -1 )
        return null;
      
      Action lastAction = this.redoVector.get(i);
      if(!sendingPacket) // remove it in the redo stack
        this.redoVector.remove(i);
            
      ArrayList<WeKWLProtocolBuffer.ChartItem_PB> chartRedos = new ArrayList<WeKWLProtocolBuffer.ChartItem_PB>();
      
      // Add an action into undoStack for later check
      if(lastAction.actionType == ACTION_TYPE_ADD){ // redo a module "ADD"       
        if(sendingPacket){
          for(Item item : lastAction.ogItems)
            chartRedos.add(getChartItem(item.getItemID(), -1, item.getColumnIndex(), item.getOrder(), item.getText()));
          this.ca.sendPacket(WeKWLProtocolBuffer.ActionType_PB.REDO_ACTION, WeKWLProtocolBuffer.EventType_PB.ADD_ITEM, chartRedos);
          
        }else 
          addItem(lastAction.ogItems, false);
      }
      else if(lastAction.actionType == ACTION_TYPE_EDIT){ // redo a module "EDIT"
        // DB ACTION: EDIT        
        if(sendingPacket){
          // Redoing an edit reapplies the new texts, while undo used the original texts in
          // ogItems.
          for(Item item : lastAction.newItems)
            chartRedos.add(getChartItem(item.getItemID(), -1, item.getColumnIndex(), item.getOrder(), item.getText()));
          this.ca.sendPacket(WeKWLProtocolBuffer.ActionType_PB.REDO_ACTION, WeKWLProtocolBuffer.EventType_PB.EDIT_ITEM, chartRedos);
        }else { // local device redo it 
          editItem(lastAction.newItems, false);
        }
      }
      else if(lastAction.actionType == ACTION_TYPE_DELETE){ // redo a module "DELETE"       
        if(sendingPacket){
          for(Item item : lastAction.ogItems) 
            chartRedos.add(getChartItem(item.getItemID(), -1, item.getColumnIndex(), -1, ""));
          this.ca.sendPacket(WeKWLProtocolBuffer.ActionType_PB.REDO_ACTION, WeKWLProtocolBuffer.EventType_PB.DELETE_ITEM, chartRedos);
        }else {
          deleteItem(lastAction.ogItems, false); // pull it out from the db 
        }
      }
      else if(lastAction.actionType == ACTION_TYPE_MOVE){ // redo a module "MOVE"
        
      }
      
      // Pushed back onto the undo stack so the action can be undone again.
      if(!sendingPacket) {// add it back to undo stack
        updateWeKWLFile();
        undoVector.add(lastAction);
      }
      
      return new Action(); 
    }
    
    /**
     * Undoes the newest action on any column and picks the column from that action's first item.
     * Returns -1 if the stack is empty or nothing is found, otherwise 0.
     */
    public int undoInLandscape(boolean sendingPacket){
      int vecSize = undoVector.size();
      if(vecSize == 0)
        return -1;
      Action lastAction = undoVector.get(vecSize-1);
      // Assumes the first item of ogItems exists; an empty list would throw here.
      return undoAction(lastAction.ogItems.get(0).getColumnIndex(), sendingPacket) == null ? -1 : 0;
    }
    
    public int redoInLandscape(boolean sendingPacket){
      int vecSize = redoVector.size();
      if(vecSize == 0)
        return -1;
      Action lastAction = redoVector.get(vecSize-1);
      return redoAction(lastAction.ogItems.get(0).getColumnIndex(), sendingPacket) == null ? -1 : 0;
    }

    
    public ArrayList<Column> getColumns(){
      return (ArrayList<Column>) this.kwlFile.getColumns();
    }
    
    //----------------------------------------------------------------------------------------------
    // MODULE MANAGEMENT 
    //----------------------------------------------------------------------------------------------

    /**
     * Edit a list of items.
     * @param items
     * @param updateStack TRUE if you want to update the "undo" and "redo" stack 
     */
    public void editItem(ArrayList<Item> items, boolean updateStack){
      
      // Copies are stored so later edits to the live items do not change the history.
      ArrayList<Item> oldStackItems = new ArrayList<Item>(); // for undo stack 
      ArrayList<Item> newStackItems = new ArrayList<Item>(); // for redo stack
      
      // GET THROUGH THE LIST OF ITEMS TO EDIT, EDIT THEM. 
      for (Item i : items) {
        int columnIndex = i.getColumnIndex(); 
        // FIND THE POSITION OF THAT ITEM
        int position = findItemPositionById(columnIndex, i.getItemID());
        // An unknown ID (e.g. deleted by another device) is skipped; the other items are still
        // edited, pushed and saved.
        if(position == -1)  
          continue;
        // GET THE ITEM
        Item old_item = kwlFile.getColumns().get(columnIndex).getItems().get(position);
        // ADDED TO STACK ITEMS 
        oldStackItems.add(new Item(old_item));
        newStackItems.add(new Item(i));
        Log.v("joshTest", "new Item text: " +i.getText() + " oldItem text: " + old_item.getText());
        // UPDATE NEW CHANGES INTO THE ITEM. 
        old_item.setText(i.getText());
      }
 
      // ADD ACTION TO UNDO STACK. 
      // An action with no items is not pushed, since undoInLandscape reads its first item.
      if(updateStack && !oldStackItems.isEmpty()){
        Action new_action = new Action(ACTION_TYPE_EDIT,oldStackItems, newStackItems);
        this.undoVector.add(new_action);
      }
      // UPDATE DATABASE
      updateWeKWLFile();
    }
    
    
    /**
     * Delete a list of items
     * @param items
     * @param updateStack default TRUE
     */
    public void deleteItem(ArrayList<Item> items, boolean updateStack){
      ArrayList<Item> stackItems = new ArrayList<Item>();
      
      // GET THROUGH ITEMS, AND IDENTIFY THEM TO DELETE 
      for (Item i : items) {        
        int columnIndex = i.getColumnIndex(); 
        // FIND THE POSITION OF THAT ITEM. 
        int position = findItemPositionById(columnIndex, i.getItemID());
        // An ID no longer in its column (e.g. deleted by another device) is skipped.
        if(position == -1)  
          continue;
        // GET THE ORIGNAL ITEM
        Item old_item = kwlFile.getColumns().get(columnIndex).getItems().get(position);
        // REMOVE THAT POSITION FROM THE COLUMN.
        kwlFile.getColumns().get(columnIndex).getItems().remove(Integer.valueOf(position));
        // ADD THE OLD ITEM FOR THE STACK 
        stackItems.add(old_item);
      }
      
      // ADD THE STACK
      if(updateStack && !stackItems.isEmpty()){
        Action new_action = new Action(ACTION_TYPE_DELETE, stackItems, null);
        this.undoVector.add(new_action);
      }
      // UPDATE DATABASE. 
      updateWeKWLFile();
      
    }
    
    
    
    /**
     * Finds the position of an Item  
     */
    public  int findItemPositionById(int columnIndex, String id){
      // If several entries share the ID, the last match in key order wins.
      int position = -1;
      TreeMap<Integer, Item> items = kwlFile.getColumns().get(columnIndex).getItems();
      for (Map.Entry<Integer, Item> entry : items.entrySet()) {
        if(entry.getValue().getItemID().equals(id)){
          position = entry.getKey();
        }
      }
      return position;
    }
    
    
    
    /**
     * Adds a list of items to their columns
     */
    public void addItem(ArrayList<Item> items, boolean updateStack)
    {
      ArrayList<Item> stackItems = new ArrayList<Item>(); 
      // GET THROUGH THE LIST OF ITEMS TO ADD. 
      for (Item i : items) {        
        int columnIndex = i.getColumnIndex(); 
        // ADD ACCORDING TO ITEM ORDER 
        if(i.getOrder() == -1){
          Column c = kwlFile.getColumns().get(columnIndex);
          int position = c.lastOrder+1;
          c.lastOrder = position;
          i.setOrder(position);
          kwlFile.getColumns().get(columnIndex).getItems().put(position, i);
        }else {
          // An existing order overwrites any item already stored under that key.
          kwlFile.getColumns().get(columnIndex).getItems().put(i.getOrder(), i);
        }
        // The copy stored for undo carries the assigned order, so redo puts the item back in the
        // same slot.
        stackItems.add(new Item(i));               
      }
      // UPDATE STACK
      if(updateStack){
        Action new_action = new Action(ACTION_TYPE_ADD, stackItems, null);
        this.undoVector.add(new_action);
      }
      // UPDATE DATABASE. 
      updateWeKWLFile();   
    }
    
    
    public void moveItem(int curpage, String itemId, String new_text, int new_curpage, boolean updateStack)
    {
        
    }
    
    // Build an item 
    public WeKWLProtocolBuffer.ChartItem_PB getChartItem(String itemId, int oldColumnIndex, int newColumnIndex, int order, String text){
      // oldColumnIndex is always -1 from the callers here.
      WeKWLProtocolBuffer.ChartItem_PB.Builder item = WeKWLProtocolBuffer.ChartItem_PB.newBuilder(); 
      item.setItemId(itemId);
      item.setOldColumnIndex(oldColumnIndex);
      item.setNewColumnIndex(newColumnIndex);
      item.setOrder(order);
      item.setText(text);
      return item.build();
    }
    
    
    public void printStack(){
        
    }
}
