/*
 * Stores every document of the app in one local SQLite database: a Files table holds each
 * document's name, type, data and app-specific metadata, and further tables hold map nodes and
 * edges, sketch slides and their drawing events, and spreadsheet rows, columns and cells. Every
 * query goes through getDB, which opens the writable handle on first use and reuses it afterwards.
 * Sketch events are saved by trying an update keyed on sketchbook id, slide id and event order,
 * and inserting when no row matched; getSlideEvents reads them back into a TreeMap sorted by that
 * same order. Deleting a document removes its Files row together with its rows in the matching app
 * table.
 */
package edu.umich.imlc.wecollabrify.minilauncher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;

import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer;
import edu.umich.imlc.wecollabrify.wemap.Edge;
import edu.umich.imlc.wecollabrify.wemap.MapObject;
import edu.umich.imlc.wecollabrify.wemap.Node;
import edu.umich.imlc.wecollabrify.wesketch.SerializablePath;
import edu.umich.imlc.wecollabrify.wesketch.events.EventClearCanvas;
import edu.umich.imlc.wecollabrify.wesketch.events.EventDrawCircle;
import edu.umich.imlc.wecollabrify.wesketch.events.EventDrawImage;
import edu.umich.imlc.wecollabrify.wesketch.events.EventDrawLine;
import edu.umich.imlc.wecollabrify.wesketch.events.EventDrawRect;
import edu.umich.imlc.wecollabrify.wesketch.events.EventDrawText;
import edu.umich.imlc.wecollabrify.wesketch.events.EventFillPaint;
import edu.umich.imlc.wecollabrify.wesketch.events.EventMoveSelection;
import edu.umich.imlc.wecollabrify.wesketch.events.SketchEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Extends SQLiteOpenHelper, so Android runs onCreate when the database file is first created and
 * onUpgrade when DATABASE_VERSION is higher than the version stored in the file.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Set by the constructor and used only in deleteAllFiles, where it is passed to
	 * InternalFileStorageHelper.get; getSlideEvents takes its own parameter of the same type and
	 * does not read this field.
	 */
	private Globals gv;
	private static final String DATABASE_NAME = "MYDESKSE_DB";
	/**
	 * Stays null until the first getDB call and then holds the same writable handle for the life
	 * of this helper.
	 */
	private SQLiteDatabase database=null;
	/**
	 * Compared against the stored version on open; onUpgrade branches on the old version, so
	 * raising this number needs a matching branch there.
	 */
	private static final int DATABASE_VERSION=20;
	
	private static final String FILE_TABLE="Files";
	private static final String MAP_TABLE="Map";
	private static final String SKETCH_TABLE = "sketch";
	private static final String SLIDE_TABLE = "slide";
	private static final String WRITE_TABLE = "WeWrite";
	private static final String CHART_TABLE = "Chart";
	
	/**
	 * These three tables identify their spreadsheet by the same "_id" column name that the Files
	 * table uses for its file id.
	 */
	private static final String SPREADSHEET_ROW_META_DATA_TABLE = "Spreadsheet_Row_Meta_Data_Table";
	private static final String SPREADSHEET_COLUMN_META_DATA_TABLE = "Spreadsheet_Column_Meta_Data_Table";
	private static final String SPREADSHEET_CELL_TABLE = "Spreadsheet_Cell_Table";
	
	private static final String FILE_DATA = "data";
	private static final String FILE_META_DATA="file_meta_data";
	private static final String FILE_ID="_id";
	private static final String FILE_NAME="name";
	private static final String FILE_TYPE="type";
	private static final String FILE_EXISTS_ON_CLIENT="exists_on_client";
	private static final String FILE_CLASSROOM="class";
	
	/**
	 * Holds "NODE" or "EDGE", and every query on the Map table filters on it, because nodes and
	 * edges share one table; node rows leave the edge columns null and edge rows leave the
	 * coordinates null.
	 */
	private static final String MAP_TYPE = "map_type";
	private static final String MAP_ID = "map_id";
	private static final String NODE_NAME = "node_name";
	private static final String NODE_NOTES = "node_notes";
	/**
	 * Holds the id of a node or of an edge alike; updates and deletes of both kinds match on it
	 * together with the map id.
	 */
	private static final String OBJECT_ID = "node_id";
	/**
	 * Also stores the colour of edges; getMap parses this column with Integer.parseInt for both
	 * kinds, so a non-numeric value throws NumberFormatException when the map is loaded.
	 */
	private static final String NODE_COLOR = "node_color";
	private static final String NODE_X = "node_x";
	private static final String NODE_Y = "node_y";
	private static final String EDGE_START_NODE_ID = "edge_start_node_id";
	private static final String EDGE_END_NODE_ID = "edge_end_node_id";
	private static final String EDGE_NAME = "edge_name";
	private static final String EDGE_NOTES = "edge_notes";
	private static final String EDGE_DIRECTION = "edge_direction";
	
	private static final String SKETCH_ID = "sketch_id";
	private static final String SLIDE_ID = "slide_id";
	/**
	 * The event pointer of a sketch event; with the sketchbook id and slide id it is the key used
	 * by every updateEvent method and by deleteEventFromSlide, and it is the key of the TreeMap
	 * returned by getSlideEvents.
	 */
	private static final String SKETCH_EVENT_ORDER = "sketch_event_order";
	private static final String SKETCH_EVENT_TYPE = "sketch_event_type";
	private static final String LINE_PATH = "line_path";
	private static final String DRAW_COLOR = "draw_color";
	private static final String LINE_WIDTH = "line_width";
	private static final String TEXT = "text";
	private static final String TEXT_SIZE = "text_size";
	private static final String TEXT_ROTATION = "text_rotation";
	private static final String POINT_X = "x";
	private static final String POINT_Y = "y";
	/**
	 * The MOVE_DEST columns serve three event types: MoveSelection writes its destination
	 * rectangle here, and DrawRect and the circle event store their own rectangle in them, so
	 * readers and writers for each type must use the same four columns.
	 */
	private static final String MOVE_SOURCE_LEFT = "source_left";
	private static final String MOVE_SOURCE_RIGHT = "source_right";
	private static final String MOVE_SOURCE_TOP = "source_top";
	private static final String MOVE_SOURCE_BOTTOM = "source_bottom";
	private static final String MOVE_DEST_LEFT = "dest_left";
	private static final String MOVE_DEST_RIGHT = "dest_right";
	private static final String MOVE_DEST_TOP = "dest_top";
	private static final String MOVE_DEST_BOTTOM = "dest_bottom";
	private static final String BOUNDING_LEFT = "bounding_rect_left";
	private static final String BOUNDING_TOP = "bounding_rect_top";
	private static final String BOUNDING_RIGHT = "bounding_rect_right";
	private static final String BOUNDING_BOTTOM = "bounding_rect_bottom";
	/**
	 * Counts events per slide; updateNumSlideEvents only ever raises it, and duplicateSlide copies
	 * it to the new slide.
	 */
	private static final String NUM_SLIDE_EVENTS = "total_slide_events";
	private static final String SLIDE_ORDER = "slide_order";
	private static final String IMAGE_ID = "image_id";
	private static final String USER_ID = "user_id";
	
	private static final String ROW_HEIGHT = "row_height";
	private static final String ROW_INDEX = "row_index";
	private static final String COLUMN_WIDTH = "column_width";
	private static final String COLUMN_INDEX = "column_index";
	private static final String CELL_DATA = "cell_data";
	private static final String CELL_ROW = "cell_row";
	private static final String CELL_COLUMN = "cell_column";
	
	/**
	 * No key or unique constraint is declared, so a unique _id depends on callers: addFile always
	 * inserts a new row, updateFile changes every row with the id, and getFileMeta reads only the
	 * first match. SQLite keeps a byte[] as a blob even in the TEXT data column, which getFileData
	 * reads with getBlob.
	 */
	private String CREATE_MyDeskFile_APPS = "CREATE TABLE "+FILE_TABLE+" ("
	         +FILE_ID+" TEXT, "
			+FILE_NAME+" TEXT, "
			+FILE_TYPE+" TEXT, "
			+FILE_CLASSROOM + " TEXT, "
			+FILE_DATA+" TEXT, "
			+FILE_EXISTS_ON_CLIENT+" BOOL, "
			+FILE_META_DATA+" BLOB)";
	
	/**
	 * One table for both nodes and edges of every map, told apart by map_type and grouped by
	 * map_id, which deleteMapFile treats as the file id.
	 */
	private String CREATE_WEMAP = "CREATE TABLE "+MAP_TABLE+" ("
	         +MAP_ID+" TEXT, "
			+MAP_TYPE+" TEXT, "
			+NODE_NAME+" TEXT, "
			+NODE_NOTES+" TEXT, "
			+OBJECT_ID+" TEXT, "
			+NODE_COLOR+" TEXT, "
			+NODE_X+" INTEGER, "
			+NODE_Y+" INTEGER, "
			+EDGE_START_NODE_ID+" TEXT, "
			+EDGE_END_NODE_ID+" TEXT, "
			+EDGE_NAME+" TEXT, "
			+EDGE_NOTES+" TEXT, "
			+EDGE_DIRECTION+" TEXT)";
	
	/**
	 * One row per drawing event, with one column set wide enough for every event type; each type
	 * fills only its own columns and leaves the rest null, which Cursor.getInt reads back as 0.
	 * Columns are always read by name, so their order here does not matter.
	 */
	private String CREATE_WESKETCH = "CREATE TABLE "+SKETCH_TABLE+" ("
	        +SKETCH_ID+" TEXT, "
	        +SLIDE_ID+" TEXT, "
	        +SKETCH_EVENT_TYPE+" TEXT,"
	        +SKETCH_EVENT_ORDER+" INTEGER, "
	        +LINE_PATH + " BLOB, "
	        +DRAW_COLOR+" INTEGER, "
	        +LINE_WIDTH+" REAL, "
	        +TEXT+" TEXT, "
	        +POINT_X+" INTEGER, "
	        +POINT_Y+" INTEGER, "
	        +TEXT_SIZE+" INTEGER, "
	        +TEXT_ROTATION+" INTEGER, "
	        +MOVE_SOURCE_LEFT+" INTEGER, "
	        +MOVE_SOURCE_RIGHT+" INTEGER, "
	        +MOVE_SOURCE_TOP+" INTEGER, "
	        +MOVE_SOURCE_BOTTOM+" INTEGER, "
	        +MOVE_DEST_LEFT+" INTEGER, "
	        +MOVE_DEST_RIGHT+" INTEGER, "
	        +MOVE_DEST_TOP+" INTEGER, "
	        +MOVE_DEST_BOTTOM+" INTEGER, "
	        +BOUNDING_LEFT+" INTEGER, "
	        +BOUNDING_TOP+" INTEGER, "
	        +BOUNDING_RIGHT+" INTEGER, "
	        +BOUNDING_BOTTOM+" INTEGER, "
	        +IMAGE_ID+" TEXT, "
	        +USER_ID+" TEXT)";
	
	/**
	 * One row per slide, giving its position in the sketchbook and the highest event count
	 * recorded for it.
	 */
	private String CREATE_SKETCH_SLIDE = "CREATE TABLE "+SLIDE_TABLE+" ("
	        +SKETCH_ID+" TEXT, "
	        +SLIDE_ID+" TEXT, "
	        +SLIDE_ORDER+" INTEGER, "
	        +NUM_SLIDE_EVENTS+" INTEGER)";
	
	/**
	 * Row heights per spreadsheet, one row per (file id, row index) pair as kept by
	 * updateRowMetaData.
	 */
	private String CREATE_SPREADSHEET_ROW_META_DATA_TABLE = "CREATE TABLE "+ SPREADSHEET_ROW_META_DATA_TABLE +" ("
			+FILE_ID+" TEXT, "
			+ROW_INDEX+" INTEGER, "
			+ROW_HEIGHT+" INTEGER)";
	
	private String CREATE_SPREADSHEET_COLUMN_META_DATA_TABLE = "CREATE TABLE "+ SPREADSHEET_COLUMN_META_DATA_TABLE +" ("
			+FILE_ID+" TEXT, "
			+COLUMN_INDEX+" INTEGER, "
			+COLUMN_WIDTH+" INTEGER)";
	
	/**
	 * Each cell is stored as its whole serialized Cell_PB, with row and column copied into their
	 * own columns so updateCell can find an existing cell without parsing the blob.
	 */
	private String CREATE_SPREADSHEET_CELL_TABLE = "CREATE TABLE "+ SPREADSHEET_CELL_TABLE +" ("
			+FILE_ID+" TEXT, "
			+CELL_DATA+" BLOB, "
			+CELL_ROW+" INTEGER, "
			+CELL_COLUMN+" INTEGER)";
	
	/**
	 * Passes a null CursorFactory, so queries return the default cursor type.
	 */
	public MyDatabaseHelper(Context context, Globals gv) {
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
		this.gv=gv;
	}
	
	/**
	 * Opening is deferred until the first query; getWritableDatabase may run onCreate or onUpgrade
	 * at that moment, and later calls return the cached handle without reopening.
	 */
	public SQLiteDatabase getDB(){
		if (database == null)
		{
			database=this.getWritableDatabase();
		}
		return database;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_MyDeskFile_APPS);
		db.execSQL(CREATE_WEMAP);
		db.execSQL(CREATE_WESKETCH);
		db.execSQL(CREATE_SKETCH_SLIDE);

		db.execSQL(CREATE_SPREADSHEET_ROW_META_DATA_TABLE);
		db.execSQL(CREATE_SPREADSHEET_COLUMN_META_DATA_TABLE);
		db.execSQL(CREATE_SPREADSHEET_CELL_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		Log.v("MyDatabaseHelper", "oldVersion: " + oldVersion
				+ " newVersion: " + newVersion);
		// Any database at version 18 or older is dropped table by table and rebuilt empty, so all
		// stored files, maps, sketches and spreadsheets are lost on that path.
		if (oldVersion<=18)
		{
			db.execSQL("DROP TABLE IF EXISTS " + FILE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + MAP_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SKETCH_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SLIDE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SPREADSHEET_ROW_META_DATA_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SPREADSHEET_COLUMN_META_DATA_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SPREADSHEET_CELL_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + WRITE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + CHART_TABLE);
			db.execSQL(CREATE_MyDeskFile_APPS);
			db.execSQL(CREATE_WEMAP);
			db.execSQL(CREATE_WESKETCH);
			db.execSQL(CREATE_SKETCH_SLIDE);
			db.execSQL(CREATE_SPREADSHEET_ROW_META_DATA_TABLE);
			db.execSQL(CREATE_SPREADSHEET_COLUMN_META_DATA_TABLE);
			db.execSQL(CREATE_SPREADSHEET_CELL_TABLE);
		}
		// Version 20 keeps the rotation of text.
		else if (oldVersion == 19)
		{
			// Existing sketch rows get a null rotation, which getSlideEvents reads as 0; the other
			// tables are left as they were.
			db.execSQL("ALTER TABLE " + SKETCH_TABLE + " ADD COLUMN " + TEXT_ROTATION + " INTEGER");
		}
	}
	
	/**
	 * Returns true only when sqlite_master lists a table with that exact name; a null name, a null
	 * database or a closed database gives false without querying.
	 */
	boolean doesTableExist(SQLiteDatabase db, String tableName) {
	    boolean table_exists = false;
	    if (tableName != null && db != null && db.isOpen()) {
		    Cursor cursor = db.rawQuery(
		            "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
		            new String[] {"table", tableName});
		    // COUNT(*) yields one row even when nothing matches, so the count itself, not the
		    // presence of a row, decides the answer.
		    if (!cursor.moveToFirst())
		    {
		        cursor.close();
		    }
		    else
		    {
		        table_exists = cursor.getInt(0) > 0;
		        cursor.close();
		    }
	    }

	    return table_exists;
	}
	
	/**
	 * Returns the slide ids of one sketchbook sorted by their slide_order, or an empty list when
	 * the sketchbook has no slides.
	 */
	public ArrayList<String> getSlideIds(String sketchbookID)
	{
	    ArrayList<String> slideIds = new ArrayList<String>();
	    
	    Cursor slides = getDB().rawQuery("SELECT * FROM " + SLIDE_TABLE + " WHERE " + SKETCH_ID + "=?" + " ORDER BY " + SLIDE_ORDER, new String[] {"" + sketchbookID});
	    
	    Utils.print("Found %d slides", slides.getCount());
	    
	    if (slides.getCount() == 0)
	    {
	        slides.close();
	        return slideIds;
	    }
	    
	    slides.moveToFirst();
	    
	    while (!slides.isAfterLast())
	    {
	        slideIds.add(slides.getString(slides.getColumnIndex(SLIDE_ID)));
	        slides.moveToNext();
	    }
	    
	    slides.close();
	    
	    return slideIds;
	}
	
	/**
	 * Inserts the slide with an event count of 0; other slides keep their order values, so the
	 * caller must pass an order that fits the sequence it wants.
	 */
	public void addSlide(String sketchbookID, String slideID, int order)
	{

	    ContentValues contentValues = new ContentValues();
	    contentValues.put(SKETCH_ID, sketchbookID);
	    contentValues.put(SLIDE_ID, slideID);
	    contentValues.put(SLIDE_ORDER, order);
	    contentValues.put(NUM_SLIDE_EVENTS, 0);
	    
	    this.getDB().insert(SLIDE_TABLE, null, contentValues);

	}

	/**
	 * Reads the stored event count of one slide; a missing slide row yields 0 rather than an
	 * error.
	 */
	public int getNumSlideEvents(String sketchbookId, String slideId)
	{
	    Cursor cursor = getDB().rawQuery("SELECT " + NUM_SLIDE_EVENTS + " FROM " + SLIDE_TABLE + " WHERE " + SKETCH_ID +
	            "=? AND " + SLIDE_ID + "=?", new String[] {"" + sketchbookId, "" + slideId});

	    int numSlideEvents = 0;

	    if (cursor.moveToFirst())
	    {
	        numSlideEvents = cursor.getInt(cursor.getColumnIndex(NUM_SLIDE_EVENTS));
	    }
	    
	    cursor.close();
	    
	    Utils.print("Found %d slide events in slideId: %s", numSlideEvents, slideId);
	    
	    return numSlideEvents;
	}
	
	/**
	 * Only ever raises the stored count: with 5 stored, a pointer of 7 writes 7, while a pointer
	 * of 3 leaves 5. The update matches on slide id alone, so every slide row carrying that id is
	 * changed.
	 */
	public void updateNumSlideEvents(String sketchbookId, String slideId, int eventPointer)
	{
	    int numSlideEvents = getNumSlideEvents(sketchbookId, slideId);
	    
	    if (eventPointer > numSlideEvents)
	    {
            ContentValues cv = new ContentValues();
            cv.put(NUM_SLIDE_EVENTS, eventPointer);
            int rowsAffected = getDB().update(SLIDE_TABLE, cv, SLIDE_ID + "=?", new String[] {"" + slideId});
            
            Utils.print("Num rows affected %d", rowsAffected);
	    }
	}
	
	/**
	 * Writes two order values in turn; rows are matched by slide id only, and the shared
	 * ContentValues has its order overwritten before the second update. Swapping slide A at order
	 * 2 with slide B at order 3 is a call with (A, 3, B, 2).
	 */
	public void updateSlideOrder(String sketchbookId, String slideId1, int slide1Order, String slideId2, int slide2Order)
	{ 

        ContentValues cv = new ContentValues();
        cv.put(SLIDE_ORDER, slide1Order);
        getDB().update(SLIDE_TABLE, cv, SLIDE_ID + "=?", new String[] {"" + slideId1});

        cv.put(SLIDE_ORDER, slide2Order);
        getDB().update(SLIDE_TABLE, cv, SLIDE_ID + "=?", new String[] {"" + slideId2});
	    
	}
	
	/**
	 * Removes the slide row and every event on it, then closes the gap in the ordering: with
	 * orders 0, 1, 2, 3 and order 1 deleted, the slides at 2 and 3 become 1 and 2.
	 */
	public void deleteSlide(String sketchbookID, String slideID, int order)
    {
        Utils.print("");
        getDB().delete(SLIDE_TABLE, SKETCH_ID + "=?" + " AND " + SLIDE_ID + "=?", new String[] {"" + sketchbookID, "" + slideID});
        getDB().delete(SKETCH_TABLE, SKETCH_ID + "=?" + " AND " + SLIDE_ID + "=?", new String[] {"" + sketchbookID, "" + slideID});
        // Shift the order of the slides after the deleted one
        getDB().execSQL("UPDATE " + SLIDE_TABLE + " SET " + SLIDE_ORDER + "=" + SLIDE_ORDER + " - 1 " + " WHERE " + SKETCH_ID + "=?"
                + " AND " + SLIDE_ORDER + ">" + order, new Object[] {"" + sketchbookID});
    }
    
    public void duplicateSlide(String sketchbookID, String IDofSlideBeingDuplicated,
            String newSlideID, int orderOfSlideBeingDuplicated)
    {
        // The count is read from the source slide before any change, so the copy starts with the
        // same event count.
        int numSlideEvents = getNumSlideEvents(sketchbookID, IDofSlideBeingDuplicated);
        
        // Shifting the later slides first frees order+1 for the copy: with orders 0, 1, 2 and
        // slide 1 duplicated, the slide at 2 moves to 3 and the copy is inserted at 2. Inserting
        // before the shift would move the copy as well.
        getDB().execSQL("UPDATE " + SLIDE_TABLE + " SET " + SLIDE_ORDER + "=" + SLIDE_ORDER + " + 1 " + " WHERE " + SKETCH_ID + "=?"
                + " AND " + SLIDE_ORDER + ">" + orderOfSlideBeingDuplicated, new Object[] {"" + sketchbookID});

        ContentValues contentValues = new ContentValues();
        contentValues.put(SKETCH_ID, sketchbookID);

        contentValues.put(SLIDE_ID, newSlideID);

        contentValues.put(SLIDE_ORDER, orderOfSlideBeingDuplicated + 1);
        contentValues.put(NUM_SLIDE_EVENTS, numSlideEvents);

        getDB().insert(SLIDE_TABLE, null, contentValues);

        // Copies every event row of the source slide with only the slide id replaced, so event
        // order, type and payload columns match the original. The bound values fill the
        // placeholders in sequence: the new slide id in the SELECT list, then sketchbook id and
        // source slide id in the WHERE clause.
        getDB().execSQL("INSERT INTO " + SKETCH_TABLE + " (" + SKETCH_ID + "," + SLIDE_ID + "," + SKETCH_EVENT_TYPE
                + "," + SKETCH_EVENT_ORDER + "," + LINE_PATH + "," + DRAW_COLOR + ","
                + LINE_WIDTH + "," + TEXT + "," + POINT_X + "," + POINT_Y + "," + TEXT_SIZE + "," + TEXT_ROTATION + ","
                + MOVE_SOURCE_LEFT + "," + MOVE_SOURCE_RIGHT + "," + MOVE_SOURCE_TOP + ","
                + MOVE_SOURCE_BOTTOM + "," + MOVE_DEST_LEFT + "," + MOVE_DEST_RIGHT + ","
                + MOVE_DEST_TOP + "," + MOVE_DEST_BOTTOM + "," + BOUNDING_LEFT + ","
                + BOUNDING_TOP + "," + BOUNDING_RIGHT + "," + BOUNDING_BOTTOM + "," + IMAGE_ID + ","
                + USER_ID + ")" + " SELECT " + SKETCH_ID + ",?," + SKETCH_EVENT_TYPE
                + "," + SKETCH_EVENT_ORDER + "," + LINE_PATH + "," + DRAW_COLOR + ","
                + LINE_WIDTH + "," + TEXT + "," + POINT_X + "," + POINT_Y + "," + TEXT_SIZE + "," + TEXT_ROTATION + ","
                + MOVE_SOURCE_LEFT + "," + MOVE_SOURCE_RIGHT + "," + MOVE_SOURCE_TOP + ","
                + MOVE_SOURCE_BOTTOM + "," + MOVE_DEST_LEFT + "," + MOVE_DEST_RIGHT + ","
                + MOVE_DEST_TOP + "," + MOVE_DEST_BOTTOM + "," + BOUNDING_LEFT + ","
                + BOUNDING_TOP + "," + BOUNDING_RIGHT + "," + BOUNDING_BOTTOM + "," + IMAGE_ID + ","
                + USER_ID + " FROM "
                + SKETCH_TABLE + " WHERE " + SKETCH_ID + "=?" + " AND "
                + SLIDE_ID + "=?",
                new Object[] {"" + newSlideID, "" + sketchbookID, "" + IDofSlideBeingDuplicated});
    }
	
	/**
	 * Rebuilds one event object per row, chosen by the stored type string; rows whose type matches
	 * no branch are skipped. Because the map is keyed by event order, a second row with the same
	 * order replaces the first.
	 */
	public TreeMap<Integer,SketchEvent> getSlideEvents(String slideId, String sketchbookId, Globals gv)
	{
	    Cursor slideEventList = getDB().rawQuery("SELECT * FROM " + SKETCH_TABLE + " WHERE " + SKETCH_ID + "=?" + " AND " + SLIDE_ID + "=?" + " ORDER BY " + SKETCH_EVENT_ORDER, new String[] {"" + sketchbookId, "" + slideId});
        
	    TreeMap<Integer, SketchEvent> slideEvents = new TreeMap<>();

	    if (slideEventList.getCount() != 0)
	    {
            slideEventList.moveToFirst();

            while (!(slideEventList.isAfterLast()))
            {
                String eventType = slideEventList.getString(slideEventList
                        .getColumnIndex(SKETCH_EVENT_TYPE));

                // Each type string here must match the one written by the corresponding
                // updateEvent method exactly, including case, or the row is silently skipped.
                if (eventType.equals("DrawLine"))
                {
                    // The order is read as text and parsed, so a non-numeric value throws
                    // NumberFormatException and stops the whole load.
                    int eventPointer = Integer.parseInt(slideEventList.getString(slideEventList
                            .getColumnIndex(SKETCH_EVENT_ORDER)));
                    byte[] pathByteString = slideEventList.getBlob(slideEventList
                            .getColumnIndex(LINE_PATH));

                    // deserializeObject returns null when the blob cannot be read, and the next
                    // call on the path then throws NullPointerException.
                    SerializablePath linePath = (SerializablePath) deserializeObject(pathByteString);
                    linePath.loadPathPointsAsLineTo();

                    int drawColor = slideEventList.getInt(slideEventList
                            .getColumnIndex(DRAW_COLOR));
                    float strokeWidth = slideEventList.getFloat(slideEventList
                            .getColumnIndex(LINE_WIDTH));
                    int boundingL = slideEventList.getInt(slideEventList
                            .getColumnIndex(BOUNDING_LEFT));
                    int boundingT = slideEventList.getInt(slideEventList
                            .getColumnIndex(BOUNDING_TOP));
                    int boundingR = slideEventList.getInt(slideEventList
                            .getColumnIndex(BOUNDING_RIGHT));
                    int boundingB = slideEventList.getInt(slideEventList
                            .getColumnIndex(BOUNDING_BOTTOM));
                    String userId = slideEventList.getString(slideEventList
                            .getColumnIndex(USER_ID));

                    // The bounding box comes back from four separate integer columns in the left,
                    // top, right, bottom order the Rect constructor takes.
                    EventDrawLine edl = new EventDrawLine(linePath, drawColor, strokeWidth,
                            new Rect(boundingL, boundingT, boundingR, boundingB), eventPointer,
                            slideId, sketchbookId, userId, gv);

                    slideEvents.put(eventPointer, edl);
                }
                else if (eventType.equals("Text"))
                {
                    int eventPointer = Integer.parseInt(slideEventList.getString(slideEventList
                            .getColumnIndex(SKETCH_EVENT_ORDER)));

                    String text = slideEventList
                            .getString(slideEventList.getColumnIndex(TEXT));
                    int x = slideEventList.getInt(slideEventList.getColumnIndex(POINT_X));
                    int y = slideEventList.getInt(slideEventList.getColumnIndex(POINT_Y));
                    int size = slideEventList.getInt(slideEventList.getColumnIndex(TEXT_SIZE));
                    int color = slideEventList.getInt(slideEventList
                            .getColumnIndex(DRAW_COLOR));
                    String userId = slideEventList.getString(slideEventList
                            .getColumnIndex(USER_ID));

                    // Rows written before the rotation column existed hold null here, which getInt
                    // turns into a rotation of 0.
                    int rotation = slideEventList.getInt(slideEventList.getColumnIndex(TEXT_ROTATION));
                    EventDrawText edt = new EventDrawText(text, new PointF(x, y), size, color, rotation,
                           eventPointer, slideId, sketchbookId, userId, gv);

                    slideEvents.put(eventPointer, edt);
                }
                else if (eventType.equals("ClearSlide"))
                {
                    int eventPointer = Integer.parseInt(slideEventList.getString(slideEventList
                            .getColumnIndex(SKETCH_EVENT_ORDER)));
                    String userId = slideEventList.getString(slideEventList
                            .getColumnIndex(USER_ID));

                    EventClearCanvas ecc = new EventClearCanvas(eventPointer, slideId,
                            sketchbookId, userId, gv);

                    slideEvents.put(eventPointer, ecc);
                }
                else if (eventType.equals("MoveSelection"))
                {
                    int eventPointer = Integer.parseInt(slideEventList.getString(slideEventList
                            .getColumnIndex(SKETCH_EVENT_ORDER)));

                    // The source and destination sides are read left, right, top, bottom and then
                    // rearranged into Rect's left, top, right, bottom argument order below.
                    int sL = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_SOURCE_LEFT));
                    int sR = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_SOURCE_RIGHT));
                    int sT = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_SOURCE_TOP));
                    int sB = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_SOURCE_BOTTOM));

                    int dL = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_DEST_LEFT));
                    int dR = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_DEST_RIGHT));
                    int dT = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_DEST_TOP));
                    int dB = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_DEST_BOTTOM));
                    String userId = slideEventList.getString(slideEventList
                            .getColumnIndex(USER_ID));

                    EventMoveSelection ems = new EventMoveSelection(new Rect(sL, sT, sR, sB),
                            new Rect(dL, dT, dR, dB), eventPointer, slideId, sketchbookId, userId, gv);

                    slideEvents.put(eventPointer, ems);
                }else if (eventType.equals("fillPaint"))
                {
                    int eventPointer = Integer.parseInt(slideEventList.getString(slideEventList
                            .getColumnIndex(SKETCH_EVENT_ORDER)));

                    // The fill point was truncated to whole numbers when saved, so the PointF
                    // rebuilt here has integer coordinates.
                    int x = slideEventList.getInt(slideEventList.getColumnIndex(POINT_X));
                    int y = slideEventList.getInt(slideEventList.getColumnIndex(POINT_Y));
                    int color = slideEventList.getInt(slideEventList.getColumnIndex(DRAW_COLOR));
                    String userId = slideEventList.getString(slideEventList.getColumnIndex(USER_ID));

                    EventFillPaint efp = new EventFillPaint(new PointF(x, y), color, eventPointer, slideId, sketchbookId, userId, gv);

                    slideEvents.put(eventPointer, efp);
                } else if (eventType.equals("DrawRect"))
                {
                    int eventPointer = Integer.parseInt(slideEventList.getString(slideEventList
                            .getColumnIndex(SKETCH_EVENT_ORDER)));

                    int color = slideEventList.getInt(slideEventList.getColumnIndex(DRAW_COLOR));
                    // DrawRect keeps its rectangle in the MOVE_DEST columns, matching what
                    // updateEventDrawRect writes.
                    int rectL = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_DEST_LEFT));
                    int rectR = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_DEST_RIGHT));
                    int rectT = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_DEST_TOP));
                    int rectB = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_DEST_BOTTOM));

                    String userId = slideEventList.getString(slideEventList.getColumnIndex(USER_ID));

                    EventDrawRect edr = new EventDrawRect(color, new Rect(rectL, rectT, rectR, rectB), eventPointer,
                            slideId, sketchbookId, userId, gv);

                    slideEvents.put(eventPointer, edr);
                } else if (eventType.equals(EventDrawCircle.type))
                {
                    int eventPointer = Integer.parseInt(slideEventList.getString(slideEventList
                            .getColumnIndex(SKETCH_EVENT_ORDER)));


                    int color = slideEventList.getInt(slideEventList.getColumnIndex(DRAW_COLOR));
                    int crectL = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_DEST_LEFT));
                    int crectR = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_DEST_RIGHT));
                    int crectT = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_DEST_TOP));
                    int crectB = slideEventList.getInt(slideEventList.getColumnIndex(MOVE_DEST_BOTTOM));

                    String userId = slideEventList.getString(slideEventList
                            .getColumnIndex(USER_ID));

                    // The rectangle is stored as integers, so any fractional part of the original
                    // RectF is gone after a save and reload.
                    EventDrawCircle edc = new EventDrawCircle(color, new RectF(crectL, crectT, crectR, crectB), eventPointer,
                            slideId, sketchbookId, userId, gv);

                    slideEvents.put(eventPointer, edc);
                } else if (eventType.equals("AddImage"))
                {
                    int eventPointer = Integer.parseInt(slideEventList.getString(slideEventList
                            .getColumnIndex(SKETCH_EVENT_ORDER)));

                    // Only the image id is stored in this table; the image contents are not read
                    // here.
                    String imageId = slideEventList.getString(slideEventList
                    		.getColumnIndex(IMAGE_ID));    
                    
                    String userId = slideEventList.getString(slideEventList
                            .getColumnIndex(USER_ID));

                    EventDrawImage edi = new EventDrawImage(eventPointer, slideId,
                            sketchbookId, imageId, userId, gv);

                    slideEvents.put(eventPointer, edi);
                }

                slideEventList.moveToNext();
            }
	    }
	    slideEventList.close();
	    return slideEvents;
	}
    
    public void deleteAllFiles(Context context)
    {
        // The full list is read and the cursor closed before any delete starts, so the per-type
        // helpers can remove rows without disturbing an open query.
        ArrayList<InternalFileMetaData> temps = getAllFiles();
        Log.v("SAVING", "Found " + temps.size() + " files to delete");
        
        for (InternalFileMetaData fileMetaData : temps)
        {
            // InternalFileStorageHelper.get picks a helper from the file's type string, and that
            // helper does the delete for this file.
            InternalFileStorageHelper helper = InternalFileStorageHelper.get(fileMetaData.getType(), gv, context);
            helper.delete(fileMetaData);
        }
    }
    
	public void saveAllUnsavedFiles()
	{
	    ArrayList<InternalFileMetaData> files = getAllFiles();
	    Utils.print("Found %d files to save.", files.size());
	    for (InternalFileMetaData data : files) 
        {
        }
	}

	public void addFile(String filename, String id, String type, byte[] data, byte[] appSpecificMetaData, boolean existsOnClient)
	{
		// Trimming drops leading and trailing spaces, so " notes " is stored as "notes"; a null
		// filename throws NullPointerException here.
		String safeName = filename.trim();
	    
	    // No classroom value is written, so that column stays null for rows added here.
	    ContentValues contentValues = new ContentValues();
		contentValues.put(FILE_NAME, safeName);
		contentValues.put(FILE_TYPE, type);
		contentValues.put(FILE_ID, id);
		contentValues.put(FILE_DATA, data);
		contentValues.put(FILE_EXISTS_ON_CLIENT, existsOnClient);
		contentValues.put(FILE_META_DATA, appSpecificMetaData);
		// Always inserts, even when a row with this id exists; use updateFile to change an
		// existing file.
		this.getDB().insert(FILE_TABLE, null, contentValues);
	}
	
	public void addFile(InternalFileMetaData file, byte[] data)
	{
	    addFile(file.getName(), file.getId(), file.getType(), data, file.getAppSpecificMetaData(), file.existsOnClient());
	}
	
	/**
	 * Returns the metadata of the first row with this id, or null when none exists; the data
	 * column is not read, so callers fetch it separately through getFileData.
	 */
	public InternalFileMetaData getFileMeta(String fileId)
	{
	    Cursor results = getDB().rawQuery("SELECT * FROM " + FILE_TABLE + " WHERE " + FILE_ID + "=?", new String[] {fileId});
        
	    InternalFileMetaData fmd;
	    
	    if (results.getCount() == 0)
	    {
	        Utils.print(" Unable to find file with id: %s.", fileId);
	        fmd = null;
	        results.close();
	    }
	    else
	    {
            results.moveToFirst();
            
            String name = results.getString(results.getColumnIndex(FILE_NAME));
            String type = results.getString(results.getColumnIndex(FILE_TYPE));
            byte[] appSpecificMetaData = results.getBlob(results.getColumnIndex(FILE_META_DATA));
            // ContentValues stores the boolean as 1 or 0, so any positive value reads back as
            // true.
            boolean existsOnClient = results.getInt(results.getColumnIndex(FILE_EXISTS_ON_CLIENT)) > 0;
            
            fmd = new InternalFileMetaData(fileId, name, type, existsOnClient);
            fmd.setAppSpecificMetaData(appSpecificMetaData);
            
            results.close();
	    }
	    
        return fmd;
	}
	
	/**
	 * Returns the stored data bytes of the first row with this id, or null when no row exists.
	 */
	public byte[] getFileData(String fileId)
	{
	    Cursor results = getDB().rawQuery("SELECT " + FILE_DATA + " FROM " + FILE_TABLE + " WHERE " + FILE_ID + "=?", new String[] {fileId});

        byte[] bytes;
        
	    if (results.getCount() == 0)
	    {
	        bytes = null;
	    }
	    else
	    {
            results.moveToFirst();

            bytes = results.getBlob(results.getColumnIndex(FILE_DATA));
	    }	    
	    results.close();
	    
	    return bytes;
	}
	
	/**
	 * Builds the metadata of every Files row without their data blobs; an empty table returns an
	 * empty list, because moveToFirst leaves an empty cursor after its last row and the loop never
	 * runs.
	 */
	public ArrayList<InternalFileMetaData> getAllFiles()
	{
	    ArrayList<InternalFileMetaData> files = new ArrayList<>();
	    
	    Cursor results = getDB().rawQuery("SELECT * FROM " + FILE_TABLE, null);
	    
	    results.moveToFirst();
	    while (!results.isAfterLast())
	    {
	        String fileId = results.getString(results.getColumnIndex(FILE_ID));
            String name = results.getString(results.getColumnIndex(FILE_NAME));
            String type = results.getString(results.getColumnIndex(FILE_TYPE));
            byte[] appSpecificMetaData = results.getBlob(results.getColumnIndex(FILE_META_DATA));
            boolean existsOnClient = results.getInt(results.getColumnIndex(FILE_EXISTS_ON_CLIENT)) > 0;
            
            InternalFileMetaData fileMeta = new InternalFileMetaData(fileId, name, type, existsOnClient);
            fileMeta.setAppSpecificMetaData(appSpecificMetaData);
            
            files.add(fileMeta);
	        
            results.moveToNext();
	    }
	    
	    results.close();
	    
	    return files;
	}

	/**
	 * Replaces name, type, data, flag and metadata on every row with this id; the classroom column
	 * is left as it was, and when no row matches nothing is written, unlike the event methods that
	 * insert on a miss.
	 */
	public void updateFile(String id, String filename, String filetype, byte[] data, byte[] appSpecificMetaData, boolean existsOnClient)
	{
	    String safeName = filename.trim();
	    
	    ContentValues cv = new ContentValues();
	    cv.put(FILE_NAME, safeName);
	    cv.put(FILE_TYPE, filetype);
	    cv.put(FILE_DATA, data);
	    cv.put(FILE_EXISTS_ON_CLIENT, existsOnClient);
	    cv.put(FILE_META_DATA, appSpecificMetaData);
	    getDB().update(FILE_TABLE, cv, FILE_ID + "=?", new String[] {"" + id});
	}
	
	/**
	 * Convenience form taking the fields from an InternalFileMetaData object, mirroring the
	 * two-argument addFile.
	 */
	public void updateFile(InternalFileMetaData file, byte[] data)
	{
	    updateFile(file.getId(), file.getName(), file.getType(), data, file.getAppSpecificMetaData(), file.existsOnClient());
	}

	/**
	 * A sketchbook's id is its file id, so the same value removes the Files row, every event of
	 * every slide and the slide rows.
	 */
	public void deleteSketchFile(String fileId)
	{
	    getDB().delete(FILE_TABLE, FILE_ID + "=?", new String[] {"" + fileId});

	    getDB().delete(SKETCH_TABLE, SKETCH_ID + "=?", new String[] {"" + fileId});
	    getDB().delete(SLIDE_TABLE, SKETCH_ID + "=?", new String[] {"" + fileId});
	}

	/**
	 * The map id is the file id, so this removes the Files row and every node and edge of that
	 * map.
	 */
	public void deleteMapFile(String fileId)
	{
	    getDB().delete(FILE_TABLE, FILE_ID + "=?", new String[] {"" + fileId});

	    getDB().delete(MAP_TABLE, MAP_ID + "=?", new String[] {"" + fileId});
	}
	

	/**
	 * Only the Files row is removed here, with no rows deleted from any other table.
	 */
	public void deleteKWLFile(String fileId){
	    getDB().delete(FILE_TABLE, FILE_ID + "=?", new String[] {"" + fileId});
	}
	
	public void deleteWriteFile(String fileId){
	    getDB().delete(FILE_TABLE, FILE_ID + "=?", new String[] {"" + fileId});
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public Long addNode(String mapID, Node node) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(MAP_ID, mapID);
		contentValues.put(MAP_TYPE, "NODE");//node or line;
		contentValues.put(NODE_NAME, node.getTitle());
		contentValues.put(NODE_NOTES, node.getNote());
		contentValues.put(OBJECT_ID, node.getId());
		contentValues.put(NODE_COLOR, node.getColor());
		contentValues.put(NODE_X, node.getLocation().x);
		contentValues.put(NODE_Y, node.getLocation().y);
		return getDB().insert(MAP_TABLE, null, contentValues);
	}
	
	public Long addEdge(String mapID, Edge edge) 
	{
		// Delete any existing edge between the two nodes, in either direction, before inserting.
		getDB().delete(MAP_TABLE, MAP_ID + "=? AND " + EDGE_START_NODE_ID + "=? AND " + EDGE_END_NODE_ID + "=? AND " + MAP_TYPE + "=?", 
				new String[] {mapID, edge.getNodeAId(), edge.getNodeBId(), "EDGE"});
		getDB().delete(MAP_TABLE, MAP_ID + "=? AND " + EDGE_START_NODE_ID + "=? AND " + EDGE_END_NODE_ID + "=? AND " + MAP_TYPE + "=?", 
				new String[] {mapID, edge.getNodeBId(), edge.getNodeAId(), "EDGE"});
		
		
		// Only the forward title and note are stored; the direction is saved as the protobuf enum
		// number and the colour goes into the shared colour column.
		ContentValues contentValues = new ContentValues();
		contentValues.put(MAP_ID, mapID);
		contentValues.put(OBJECT_ID, edge.getId());
		contentValues.put(MAP_TYPE, "EDGE");//node or line;
		contentValues.put(EDGE_NAME, edge.getForwardTitle());
		contentValues.put(EDGE_NOTES, edge.getForwardNote());
		contentValues.put(EDGE_START_NODE_ID, edge.getNodeAId());
		contentValues.put(EDGE_END_NODE_ID, edge.getNodeBId());
		contentValues.put(EDGE_DIRECTION, edge.getDirection().getNumber());
		contentValues.put(NODE_COLOR, edge.getColor());
		return getDB().insert(MAP_TABLE, null, contentValues);
	}

	/**
	 * Overwrites every node column on the row matching map id and node id; when no row matches
	 * nothing is inserted, so new nodes must go through addNode.
	 */
	public void updateNode(String mapId, Node node) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MAP_ID, mapId);
        contentValues.put(MAP_TYPE, "NODE"); //node or line;
        contentValues.put(NODE_NAME, node.getTitle());
        contentValues.put(NODE_NOTES, node.getNote());
        contentValues.put(OBJECT_ID, node.getId());
        contentValues.put(NODE_COLOR, node.getColor());
        contentValues.put(NODE_X, node.getLocation().x);
        contentValues.put(NODE_Y, node.getLocation().y);
        int rowsUpdated = getDB().update(MAP_TABLE, contentValues, MAP_ID + "=? AND " + OBJECT_ID + "=?", new String[] {mapId, node.getId()});
        Utils.print("rowsUpdated: " + rowsUpdated);
    }
	
	/**
	 * Matches on the edge's own id, unlike addEdge, which first deletes by endpoint pair; a
	 * missing row is not inserted.
	 */
	public void updateEdge(String mapId, Edge edge) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(MAP_ID, mapId);
		contentValues.put(OBJECT_ID, edge.getId());
		contentValues.put(MAP_TYPE, "EDGE");//node or line;
		contentValues.put(EDGE_NAME, edge.getForwardTitle());
		contentValues.put(EDGE_NOTES, edge.getForwardNote());
		contentValues.put(EDGE_START_NODE_ID, edge.getNodeAId());
		contentValues.put(EDGE_END_NODE_ID, edge.getNodeBId());
		contentValues.put(EDGE_DIRECTION, edge.getDirection().getNumber());
		contentValues.put(NODE_COLOR, edge.getColor());
		int rowsUpdated = getDB().update(MAP_TABLE, contentValues, MAP_ID + "=? AND " + OBJECT_ID + "=?", new String[] {mapId, edge.getId()});
        Utils.print("rowsUpdated: " + rowsUpdated);
	}
	
	/**
	 * Removes the node row and then every edge whose start or end is that node, so no edge is left
	 * pointing at a removed node.
	 */
	public void deleteNode(String mapId, Node node) {
		getDB().delete(MAP_TABLE, MAP_ID + "=? AND " + OBJECT_ID + "=?", 
				new String[] {mapId, node.getId()});
		getDB().delete(MAP_TABLE, MAP_ID + "=? AND " + EDGE_START_NODE_ID + "=? AND " + MAP_TYPE + "=?", 
				new String[] {mapId, node.getId(), "EDGE"});
		getDB().delete(MAP_TABLE, MAP_ID + "=? AND " + EDGE_END_NODE_ID + "=? AND " + MAP_TYPE + "=?", 
				new String[] {mapId, node.getId(), "EDGE"});
	}

	public void deleteEdge(String mapId, Edge edge) {
		getDB().delete(MAP_TABLE, MAP_ID + "=? AND " + OBJECT_ID + "=?", 
				new String[] {mapId, edge.getId()});
	}

	/**
	 * Dispatches on the runtime type; a MapObject that is neither a Node nor an Edge is ignored.
	 */
	public void deleteMapObject(String mapId, MapObject mapObject) {
		if (mapObject instanceof Node)
			deleteNode(mapId, (Node) mapObject);
		else if (mapObject instanceof Edge)
			deleteEdge(mapId, (Edge) mapObject);
	}
	
	/**
	 * Returns all nodes of the map first and then all its edges, in whatever order SQLite yields
	 * each query.
	 */
	public ArrayList<MapObject> getMap(String mapID) {
		
		ArrayList<MapObject> mapObjs = new ArrayList<MapObject>();
		// Retrieves all of the nodes
		Cursor nodeResults = getDB().rawQuery("SELECT * FROM " + MAP_TABLE + " WHERE " + MAP_ID +
									"=?" + " AND " + MAP_TYPE + "='" + "NODE" + "'", new String[] {"" + mapID});
        
		Utils.print("Found %d nodes", nodeResults.getCount());
        	nodeResults.moveToFirst();
        while (!nodeResults.isAfterLast())
        {
        	String nodeId    = nodeResults.getString(nodeResults.getColumnIndex(OBJECT_ID));
        	// Colours are stored as text and parsed back to int, so a colour saved as -16777216
        	// reloads as the same value.
        	int color = Integer.parseInt(nodeResults.getString(nodeResults.getColumnIndex(NODE_COLOR)));
        	int x = nodeResults.getInt(nodeResults.getColumnIndex(NODE_X));
        	int y = nodeResults.getInt(nodeResults.getColumnIndex(NODE_Y));
        	Point location = new Point(x, y);
        	String title = nodeResults.getString(nodeResults.getColumnIndex(NODE_NAME));
        	String note  = nodeResults.getString(nodeResults.getColumnIndex(NODE_NOTES));

        	Node node = new Node(nodeId, color, location, title, note);
        	mapObjs.add(node);
        	
        	nodeResults.moveToNext();
        }
        nodeResults.close();

		// Retrieves all of the edges
		Cursor edgeResults = getDB().rawQuery("SELECT * FROM " + MAP_TABLE + " WHERE " + MAP_ID +
				"=?" + " AND " + MAP_TYPE + "='" + "EDGE" + "'", new String[] {"" + mapID});

        Utils.print("Found %d edges", edgeResults.getCount());

	        edgeResults.moveToFirst();
        	
	        while (!edgeResults.isAfterLast())
	        {
	        	
        	String edgeId = edgeResults.getString(edgeResults.getColumnIndex(OBJECT_ID));
        	// An edge row with a null id gets a fresh random UUID on every load; the new id is not
        	// written back, so it differs between loads.
        	if (edgeId == null)
        	{
        		edgeId = UUID.randomUUID().toString();
        	}
	        
	        String startNodeID = edgeResults.getString(edgeResults.getColumnIndex(EDGE_START_NODE_ID));
        	String endNodeID = edgeResults.getString(edgeResults.getColumnIndex(EDGE_END_NODE_ID));
        	
        	String name = edgeResults.getString(edgeResults.getColumnIndex(EDGE_NAME));
        	String notes = edgeResults.getString(edgeResults.getColumnIndex(EDGE_NOTES));

        	int directionValue = edgeResults.getInt(edgeResults.getColumnIndex(EDGE_DIRECTION));
        	int color = Integer.parseInt(edgeResults.getString(edgeResults.getColumnIndex(NODE_COLOR)));

        	// The stored integer is turned back into the protobuf direction enum with valueOf, the
        	// counterpart of getNumber in addEdge and updateEdge.
        	WeMapProtocolBuffer.Direction_PB direction = WeMapProtocolBuffer.Direction_PB.valueOf(directionValue);
			Edge edge = new Edge(edgeId, color, null, direction, null, name, "", notes, "", startNodeID, endNodeID);
			mapObjs.add(edge);
	        	
        	edgeResults.moveToNext();
	        }
	        edgeResults.close();
		
		return mapObjs;
	}
    
    /**
     * Writes the object with Java serialization and returns the bytes, or null when writing fails,
     * for example when the object is not Serializable.
     */
    public static byte[] serializeObject(Object o)
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] bytes = null;
        
        try
        {
            ObjectOutput objectOut = new ObjectOutputStream(byteStream);

            objectOut.writeObject(o);
            // The stream is closed before toByteArray so that buffered output is flushed into the
            // byte array; reading the array first could give truncated bytes.
            objectOut.close();
            
            bytes = byteStream.toByteArray();
        }
        catch (IOException e)
        {
        }
        
        return bytes;
    }
    
    /**
     * Returns the object read from the bytes, or null on an IOException or unknown class; a null
     * array throws NullPointerException from ByteArrayInputStream, which is not caught. Callers
     * cast the result themselves.
     */
    public static Object deserializeObject(byte[] b)
    {
        Object result = null;
        
        try
        {
            ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(b));
            result = objectIn.readObject();
            objectIn.close();
        }
        catch (ClassNotFoundException | IOException e)
        {
        }
        
        return result;
    }
	
	/**
	 * Treats slide ids as consecutive integers in text form, and a non-numeric id throws
	 * NumberFormatException. After removing the deleted slide's events, each later slide's events
	 * are renumbered down by one: deleting "2" with lastSlideId 4 moves 3 to 2 and then 4 to 3.
	 */
	public void deleteSlideFromWeSketchTable(String sketchbookId, String slideIdBeingDeleted, int lastSlideId)
	{
	    getDB().delete(SKETCH_TABLE, SKETCH_ID + "=?" + " AND " + SLIDE_ID + "=?", new String[] {"" + sketchbookId, "" + slideIdBeingDeleted});

        // Ascending order matters: each target id has just been vacated by the previous step, so
        // rows from two slides never share an id.
        for (int i = Integer.parseInt(slideIdBeingDeleted) + 1; i <= lastSlideId; i++)
        {
            String strFilter = SKETCH_ID + "=?" + " AND " + SLIDE_ID + "='" + i + "'";
            ContentValues cv = new ContentValues();
            cv.put(SLIDE_ID, i - 1);
            getDB().update(SKETCH_TABLE, cv, strFilter, new String[] {"" + sketchbookId});
        }
	}
	
	/**
	 * Moves every slide above the duplicated one up by one id, working from the top down so each
	 * target id is already free: with totalSlides 5 and slide 1 duplicated, 4 goes to 5, 3 to 4
	 * and 2 to 3, leaving id 2 for the copy.
	 */
	public void updateSlideIdsOnDuplicate(String sketchbookId, int slideIdBeingDuplicated, int totalSlides)
	{
        for (int i = totalSlides - 1; i > slideIdBeingDuplicated; i--)
        {
            String strFilter = SKETCH_ID + "=?" + " AND " + SLIDE_ID + "='" + i + "'";
            ContentValues cv = new ContentValues();
            cv.put(SLIDE_ID, i + 1);
            getDB().update(SKETCH_TABLE, cv, strFilter, new String[] {"" + sketchbookId});
        }
	}

	/**
	 * Tries an update on the row with this sketchbook, slide and event order, and inserts only
	 * when no row matched, so saving the same event twice leaves one row.
	 */
	public void updateEventDrawLine(String sketchbookID, EventDrawLine edl)
	{
	    ContentValues contentValues = new ContentValues();
        contentValues.put(SKETCH_ID, sketchbookID);
        contentValues.put(SLIDE_ID, edl.slideId);
        contentValues.put(SKETCH_EVENT_TYPE, "DrawLine"); // For this specific subclass.
        contentValues.put(SKETCH_EVENT_ORDER, edl.eventPointer);

        // The path is stored as a Java-serialized blob, which getSlideEvents turns back into a
        // SerializablePath with deserializeObject.
        byte[] pathObject = serializeObject(edl.linePath);
        contentValues.put(LINE_PATH, pathObject); // For this specific subclass.

        contentValues.put(DRAW_COLOR, edl.color);
        contentValues.put(LINE_WIDTH, edl.strokeWidth);

        contentValues.put(BOUNDING_LEFT, edl.boundingRect.left);
        contentValues.put(BOUNDING_TOP, edl.boundingRect.top);
        contentValues.put(BOUNDING_RIGHT, edl.boundingRect.right);
        contentValues.put(BOUNDING_BOTTOM, edl.boundingRect.bottom);
        contentValues.put(USER_ID, edl.userId);

        int rowsUpdated = getDB().update(SKETCH_TABLE, contentValues, SKETCH_ID + "=? AND " + SLIDE_ID + "=? AND " + SKETCH_EVENT_ORDER + "=?", new String[] {"" + sketchbookID, "" + edl.slideId, "" + edl.eventPointer});

        if (rowsUpdated == 0)
        {
            getDB().insert(SKETCH_TABLE, null, contentValues);    
        }
	}
	
	/**
	 * A clear event stores only its key columns and user id; every payload column stays null.
	 */
	public void updateEventClearCanvas(String sketchbookID, EventClearCanvas ecc)
	{
        ContentValues contentValues = new ContentValues();
        contentValues.put(SKETCH_ID, sketchbookID);
        contentValues.put(SLIDE_ID, ecc.slideId);
        contentValues.put(SKETCH_EVENT_TYPE, "ClearSlide");
        contentValues.put(SKETCH_EVENT_ORDER, ecc.eventPointer);
        contentValues.put(USER_ID, ecc.userId);
        
        int rowsUpdated = getDB().update(SKETCH_TABLE, contentValues, SKETCH_ID + "=? AND " + SLIDE_ID + "=? AND " + SKETCH_EVENT_ORDER + "=?", new String[] {"" + sketchbookID, "" + ecc.slideId, "" + ecc.eventPointer});

        if (rowsUpdated == 0)
        {
            getDB().insert(SKETCH_TABLE, null, contentValues);    
        }
	}
	
	/**
	 * Same update-then-insert pattern, writing the text, position, size, rotation and colour used
	 * by the "Text" branch of getSlideEvents.
	 */
	public void updateEventDrawText(String sketchbookID, EventDrawText edt)
	{
        ContentValues contentValues = new ContentValues();
        contentValues.put(SKETCH_ID, sketchbookID);
        contentValues.put(SLIDE_ID, edt.slideId);
        contentValues.put(SKETCH_EVENT_TYPE, "Text"); // For this specific subclass.
        contentValues.put(SKETCH_EVENT_ORDER, edt.eventPointer);

        contentValues.put(TEXT, edt.text);
        contentValues.put(POINT_X, edt.location.x);
        contentValues.put(POINT_Y, edt.location.y);
        contentValues.put(TEXT_SIZE, edt.size);
        contentValues.put(TEXT_ROTATION, edt.rotation);
        contentValues.put(DRAW_COLOR, edt.color);
        contentValues.put(USER_ID, edt.userId);
        
        int rowsUpdated = getDB().update(SKETCH_TABLE, contentValues, SKETCH_ID + "=? AND " + SLIDE_ID + "=? AND " + SKETCH_EVENT_ORDER + "=?", new String[] {"" + sketchbookID, "" + edt.slideId, "" + edt.eventPointer});

        if (rowsUpdated == 0)
        {
            getDB().insert(SKETCH_TABLE, null, contentValues);    
        }	       
	}
	
	/**
	 * Writes both rectangles side by side; getSlideEvents reads them back from the same eight
	 * columns.
	 */
	public void updateEventMoveSelection(String sketchbookID, EventMoveSelection ems)
	{
        ContentValues contentValues = new ContentValues();
        contentValues.put(SKETCH_ID, sketchbookID);
        contentValues.put(SLIDE_ID, ems.slideId);
        contentValues.put(SKETCH_EVENT_TYPE, "MoveSelection"); 
        contentValues.put(SKETCH_EVENT_ORDER, ems.eventPointer);
        
        contentValues.put(MOVE_SOURCE_LEFT, ems.sourceRect.left);
        contentValues.put(MOVE_SOURCE_RIGHT, ems.sourceRect.right);
        contentValues.put(MOVE_SOURCE_TOP, ems.sourceRect.top);
        contentValues.put(MOVE_SOURCE_BOTTOM, ems.sourceRect.bottom);

        contentValues.put(MOVE_DEST_LEFT, ems.destRect.left);
        contentValues.put(MOVE_DEST_RIGHT, ems.destRect.right);
        contentValues.put(MOVE_DEST_TOP, ems.destRect.top);
        contentValues.put(MOVE_DEST_BOTTOM, ems.destRect.bottom);
        contentValues.put(USER_ID, ems.userId);
        
        int rowsUpdated = getDB().update(SKETCH_TABLE, contentValues, SKETCH_ID + "=? AND " + SLIDE_ID + "=? AND " + SKETCH_EVENT_ORDER + "=?", new String[] {"" + sketchbookID, "" + ems.slideId, "" + ems.eventPointer});

        if (rowsUpdated == 0)
        {
            getDB().insert(SKETCH_TABLE, null, contentValues);    
        }
	}
	
	public void updateEventFillPaint(String sketchbookID, EventFillPaint efp)
	{
        ContentValues contentValues = new ContentValues();
        contentValues.put(SKETCH_ID, sketchbookID);
        contentValues.put(SLIDE_ID, efp.slideId);
        contentValues.put(SKETCH_EVENT_TYPE, "fillPaint");
        contentValues.put(SKETCH_EVENT_ORDER, efp.eventPointer);
        
        // The casts truncate toward zero, so a start point of (10.7, 5.2) is stored as (10, 5).
        contentValues.put(POINT_X, (int) efp.startingPoint.x);
        contentValues.put(POINT_Y, (int) efp.startingPoint.y);
        contentValues.put(DRAW_COLOR, efp.color);
        contentValues.put(USER_ID, efp.userId);
        
        int rowsUpdated = getDB().update(SKETCH_TABLE, contentValues, SKETCH_ID + "=? AND " + SLIDE_ID + "=? AND " + SKETCH_EVENT_ORDER + "=?", new String[] {"" + sketchbookID, "" + efp.slideId, "" + efp.eventPointer});

        if (rowsUpdated == 0)
        {
            getDB().insert(SKETCH_TABLE, null, contentValues);
        }
	}
	
	 /**
	  * Stores the rectangle in the MOVE_DEST columns, the same ones the DrawRect branch of
	  * getSlideEvents reads.
	  */
	 public void updateEventDrawRect(String sketchbookID, EventDrawRect edr)
	 {
        ContentValues contentValues = new ContentValues();
        contentValues.put(SKETCH_ID, sketchbookID);
        contentValues.put(SLIDE_ID, edr.slideId);
        contentValues.put(SKETCH_EVENT_TYPE, "DrawRect");
        contentValues.put(SKETCH_EVENT_ORDER, edr.eventPointer);
        
        contentValues.put(MOVE_DEST_LEFT, edr.rectangle.left);
        contentValues.put(MOVE_DEST_RIGHT, edr.rectangle.right);
        contentValues.put(MOVE_DEST_TOP, edr.rectangle.top);
        contentValues.put(MOVE_DEST_BOTTOM, edr.rectangle.bottom);
        contentValues.put(DRAW_COLOR, edr.color);
        contentValues.put(USER_ID, edr.userId);
        
        int rowsUpdated = getDB().update(SKETCH_TABLE, contentValues, SKETCH_ID + "=? AND " + SLIDE_ID + "=? AND " + SKETCH_EVENT_ORDER + "=?", new String[] {"" + sketchbookID, "" + edr.slideId, "" + edr.eventPointer});

        if (rowsUpdated == 0)
        {
            getDB().insert(SKETCH_TABLE, null, contentValues);
        }
	 }

    /**
     * Same column layout as DrawRect, told apart only by the type string taken from
     * EventDrawCircle.type.
     */
    public void updateEventDrawCircle(String sketchbookID, EventDrawCircle edc)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put(SKETCH_ID, sketchbookID);
        contentValues.put(SLIDE_ID, edc.slideId);
        contentValues.put(SKETCH_EVENT_TYPE, EventDrawCircle.type);
        contentValues.put(SKETCH_EVENT_ORDER, edc.eventPointer);

        contentValues.put(MOVE_DEST_LEFT, edc.circleRect.left);
        contentValues.put(MOVE_DEST_RIGHT, edc.circleRect.right);
        contentValues.put(MOVE_DEST_TOP, edc.circleRect.top);
        contentValues.put(MOVE_DEST_BOTTOM, edc.circleRect.bottom);
        contentValues.put(DRAW_COLOR, edc.color);
        contentValues.put(USER_ID, edc.userId);

        int rowsUpdated = getDB().update(SKETCH_TABLE, contentValues, SKETCH_ID + "=? AND " + SLIDE_ID + "=? AND " + SKETCH_EVENT_ORDER + "=?", new String[] {"" + sketchbookID, "" + edc.slideId, "" + edc.eventPointer});

        if (rowsUpdated == 0)
        {
            getDB().insert(SKETCH_TABLE, null, contentValues);
        }
    }

	
	/**
	 * Only the image id and user id are stored with the key; the image itself is not written to
	 * this table.
	 */
	public void updateEventDrawImage(String sketchbookID, EventDrawImage edi)
	{
        ContentValues contentValues = new ContentValues();
        contentValues.put(SKETCH_ID, sketchbookID);
        contentValues.put(SLIDE_ID, edi.slideId);
        contentValues.put(SKETCH_EVENT_TYPE, "AddImage");
        contentValues.put(SKETCH_EVENT_ORDER, edi.eventPointer);
        contentValues.put(IMAGE_ID, edi.imageId);
        contentValues.put(USER_ID, edi.userId);
        
        int rowsUpdated = getDB().update(SKETCH_TABLE, contentValues, SKETCH_ID + "=? AND " + SLIDE_ID + "=? AND " + SKETCH_EVENT_ORDER + "=?", new String[] {"" + sketchbookID, "" + edi.slideId, "" + edi.eventPointer});

        if (rowsUpdated == 0)
        {
	        getDB().insert(SKETCH_TABLE, null, contentValues);
        }
	}

	/**
	 * Removes the single event with this order on this slide; other events keep their orders, so a
	 * gap is left in the sequence.
	 */
	public void deleteEventFromSlide(String sketchbookID, String slideID, int eventPointer)
	{
	    getDB().delete(SKETCH_TABLE, SKETCH_ID + "=? AND " + SKETCH_EVENT_ORDER + "=? AND " + SLIDE_ID + "=?", 
                new String[] {"" + sketchbookID, "" + eventPointer, "" + slideID});
	}
	
	/**
	 * Deletes every event whose order is above the pointer and always returns true: with events 1
	 * to 6 and a pointer of 4, events 5 and 6 are removed. An empty slide returns true at once.
	 */
	public boolean removeRedoEventsOnSessionEnd(String sketchbookId, String slideId, int eventPointerOnExit)
	{
        Cursor slideEventList = getDB().rawQuery("SELECT * FROM " + SKETCH_TABLE + " WHERE " + SKETCH_ID + "=?" + " AND " + SLIDE_ID + "=?" + " ORDER BY " + SKETCH_EVENT_ORDER, new String[] {"" + sketchbookId, "" + slideId});
	    
        ArrayList<Integer> slideEventIdsToBeDeleted = new ArrayList<Integer>();
        
        if (slideEventList.getCount() == 0)
        {
            slideEventList.close();
            return true;
        }
        else
        {
            slideEventList.moveToFirst();

            while (!(slideEventList.isAfterLast()))
            {
                int eventId = Integer.parseInt(slideEventList.getString(slideEventList.getColumnIndex(SKETCH_EVENT_ORDER)));

                if (eventId > eventPointerOnExit)
                {
                    slideEventIdsToBeDeleted.add(eventId);
                }

                slideEventList.moveToNext();
            }

            // The ids are collected and the cursor closed before any delete runs, so the deletes
            // never change rows under an open query.
            slideEventList.close();
            
            for (Integer i: slideEventIdsToBeDeleted)
            {
                deleteEventFromSlide(sketchbookId, slideId, i);
            }

            return true;
        }
        
        
	}
	
	/**
	 * Upserts one cell keyed by file, row and column: the update replaces the stored protobuf
	 * bytes, and an insert happens only when no cell existed at that position.
	 */
	public void updateCell(String fileId, WeChartProtocolBuffer.Cell_PB cell) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(FILE_ID, fileId);
		contentValues.put(CELL_DATA, cell.toByteArray());
		contentValues.put(CELL_ROW, cell.getRowIndex());
		contentValues.put(CELL_COLUMN, cell.getColumnIndex());
        
        int rowsUpdated = getDB().update(SPREADSHEET_CELL_TABLE, contentValues, FILE_ID + "=? AND " + CELL_ROW + "=? AND " + CELL_COLUMN + "=?", new String[] {"" + fileId, "" + cell.getRowIndex(), "" + cell.getColumnIndex()});
        
        if (rowsUpdated == 0)
        {
            getDB().insert(SPREADSHEET_CELL_TABLE, null, contentValues);
        }
	}
	
	/**
	 * Upserts the height of one row; SQLite keeps a fractional height such as 24.5 as a REAL value
	 * despite the INTEGER column, so getSpreadsheet's getFloat reads it back unchanged.
	 */
	public void updateRowMetaData(String fileId, int rowIndex, float rowHeight) {   
		ContentValues contentValues = new ContentValues();
		contentValues.put(FILE_ID, fileId);
		contentValues.put(ROW_INDEX, rowIndex);
		contentValues.put(ROW_HEIGHT, rowHeight);
        
        int rowsUpdated = getDB().update(SPREADSHEET_ROW_META_DATA_TABLE, contentValues, FILE_ID + "=? AND " + ROW_INDEX + " =?", new String[] {"" + fileId, rowIndex + ""});
        
        if (rowsUpdated == 0)
        {
        	getDB().insert(SPREADSHEET_ROW_META_DATA_TABLE, null, contentValues);
        }
	}		
	
	/**
	 * Unpacks the protobuf row metadata and stores it through the upsert above.
	 */
	public void updateRowMetaData(String id, WeChartProtocolBuffer.RowMetaData_PB rowMeta){
		updateRowMetaData(id, rowMeta.getIndex(), rowMeta.getHeight());
	}
	
	/**
	 * Same upsert as updateRowMetaData, applied to one column's width.
	 */
	public void updateColumnMetaData(String fileId, int columnIndex, float columnWidth) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(FILE_ID, fileId);
		contentValues.put(COLUMN_INDEX, columnIndex);
		contentValues.put(COLUMN_WIDTH, columnWidth);
        
        int rowsUpdated = getDB().update(SPREADSHEET_COLUMN_META_DATA_TABLE, contentValues, FILE_ID + "=? AND " + COLUMN_INDEX + " =?", new String[] {"" + fileId, columnIndex + ""});
        
        if (rowsUpdated == 0)
        {
        	getDB().insert(SPREADSHEET_COLUMN_META_DATA_TABLE, null, contentValues);
        }
	}
	
	/**
	 * Unpacks the protobuf column metadata and stores it through the upsert above.
	 */
	public void updateColumnMetaData(String fileId, WeChartProtocolBuffer.ColumnMetaData_PB columnMetaDataPB) {
		updateColumnMetaData(fileId, columnMetaDataPB.getIndex(), columnMetaDataPB.getWidth());
	}
	
	/**
	 * Builds the spreadsheet from the file meta blob plus the row, column and cell tables. Throws
	 * NullPointerException if the file id has no row.
	 */
	public WeChartProtocolBuffer.WeChartFile_PB getSpreadsheet(Context context, String fileId) throws InvalidProtocolBufferException {
		WeChartProtocolBuffer.WeChartFile_PB.Builder filePB = WeChartProtocolBuffer.WeChartFile_PB.newBuilder();
		
		InternalFileMetaData fileMeta = getFileMeta(fileId);
		// The spreadsheet's own metadata is the Files row's app-specific blob parsed as
		// WeChartFileMetaData_PB; a malformed blob throws InvalidProtocolBufferException to the
		// caller.
		filePB.setFileMeta(WeChartProtocolBuffer.WeChartFileMetaData_PB.parseFrom(fileMeta.getAppSpecificMetaData()));
		
		// Get the RowMetaData
		Cursor rowMetaDataResults = getDB().rawQuery("SELECT * FROM " + SPREADSHEET_ROW_META_DATA_TABLE + " WHERE " + FILE_ID +
				 "=?", new String[] {"" + fileId});
		
		// Row and column metadata are added in query order, which is unspecified because no ORDER
		// BY is given, so readers should rely on the index fields rather than list position.
		if (rowMetaDataResults.getCount() > 0) 
		{
			rowMetaDataResults.moveToFirst();
			while (!rowMetaDataResults.isAfterLast()) 
			{
				WeChartProtocolBuffer.RowMetaData_PB.Builder rowMetaDataPB = WeChartProtocolBuffer.RowMetaData_PB.newBuilder();
				rowMetaDataPB.setIndex(rowMetaDataResults.getInt(rowMetaDataResults.getColumnIndex(ROW_INDEX)));
				rowMetaDataPB.setHeight(rowMetaDataResults.getFloat(rowMetaDataResults.getColumnIndex(ROW_HEIGHT)));
				filePB.addRowMeta(rowMetaDataPB);
				rowMetaDataResults.moveToNext();
			}
		}
		rowMetaDataResults.close();

		// Get the ColumnMetaData
		Cursor columnMetaDataResults = getDB().rawQuery("SELECT * FROM " + SPREADSHEET_COLUMN_META_DATA_TABLE + " WHERE " + FILE_ID +
				 "=?", new String[] {"" + fileId});
		
		if (columnMetaDataResults.getCount() > 0) 
		{
			columnMetaDataResults.moveToFirst();
			while (!columnMetaDataResults.isAfterLast()) 
			{
				WeChartProtocolBuffer.ColumnMetaData_PB.Builder columnMetaDataPB = WeChartProtocolBuffer.ColumnMetaData_PB.newBuilder();
				columnMetaDataPB.setIndex(columnMetaDataResults.getInt(columnMetaDataResults.getColumnIndex(COLUMN_INDEX)));
				columnMetaDataPB.setWidth(columnMetaDataResults.getFloat(columnMetaDataResults.getColumnIndex(COLUMN_WIDTH)));
				filePB.addColumnMeta(columnMetaDataPB);
				columnMetaDataResults.moveToNext();
			}
		}
		columnMetaDataResults.close();
				
		
		Cursor cellResults = getDB().rawQuery("SELECT * FROM " + SPREADSHEET_CELL_TABLE + " WHERE " + FILE_ID +
				 "=?", new String[] {"" + fileId});
		
		if (cellResults.getCount() > 0) 
		{
			cellResults.moveToFirst();
			while (!cellResults.isAfterLast()) 
			{
				// Each cell blob is parsed straight back into Cell_PB; the row and column columns
				// are used only for lookup, not to build the message.
				WeChartProtocolBuffer.Cell_PB cellPB = WeChartProtocolBuffer.Cell_PB.parseFrom(cellResults.getBlob(cellResults.getColumnIndex(CELL_DATA)));
				filePB.addCell(cellPB);
				cellResults.moveToNext();
			}
		}
		cellResults.close();
		
		
		return filePB.build();
	}
	
	/**
	 * Removes the Files row and every cell, column and row entry stored under this file id.
	 */
	public void deleteSpreadsheet(String fileId) {
		getDB().delete(FILE_TABLE, FILE_ID + "=?", new String[] {"" + fileId});
		getDB().delete(SPREADSHEET_CELL_TABLE, FILE_ID + "=?", new String[] {"" + fileId});
		getDB().delete(SPREADSHEET_COLUMN_META_DATA_TABLE, FILE_ID + "=?", new String[] {"" + fileId});
		getDB().delete(SPREADSHEET_ROW_META_DATA_TABLE, FILE_ID + "=?", new String[] {"" + fileId});
	}

	/**
	 * Holds three strings in public, non-final fields; the constructor takes text before size, the
	 * reverse of the field order.
	 */
	public static class Note {
	    public String id;
		public String size;
	    public String text;
	    
	    public Note(String id, String text, String size) {
                this.id = id;
                this.text = text;
                this.size = size;
            }
	}
}
