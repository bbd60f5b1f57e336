/*
 * Hosts the WeMap map editor: after the base activity sets up the screen, it binds the
 * MapViewController, styles the centering button and loads the map's objects from the local
 * database. Local edits leave through sendData, which wraps a node or edge in a WeMapBaseEvent_PB
 * via toProtoEventPacket and broadcasts its bytes. Incoming session events are parsed back into
 * the same message type and handed to the map view with the joined flag. The static mapID, set in
 * onCreate, is the key that initMap and onJoinedSessionBaseFileLoaded use to read the map from the
 * database.
 */
package edu.umich.imlc.wecollabrify.wemap;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;

import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.AddEdgeEvent_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.AddNodeEvent_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.EditEdgeEvent_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.EditNodeEvent_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.MoveEvent_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.Point_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.RemoveEvent_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.WeMapBaseEvent_PB;
import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer.WeMapEventType_PB;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.Fonts;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskAppActivity;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskFileTypes;
import edu.umich.imlc.wecollabrify.minilauncher.Utils;
import edu.umich.imlc.wecollabrify.minilauncher.WeCollabrifyButtonBackground;

public class WeMapActivity extends MyDeskAppActivity
{
	
	/**
	 * Static, so it holds the id of the most recently created map editor and is shared by every
	 * instance.
	 */
	public static String mapID;
	public MapViewController mvc;
	TextView titleBarFileName;
	public ProgressDialog connecting = null;
	private Context aContext = this;
	boolean sessionInit = false;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// Set before the base setup so the screen stays on for the whole editing session.
		getWindow()
		.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		mapID = fileMeta.getId();
		// findViewById needs the layout that super.onCreate installs, so this lookup must follow
		// that call.
		mvc = (MapViewController)findViewById(R.id.wemap_activity_editmap_mvc);
		
		mvc.init(this, this, gv);
		
		
		Button centeringButton = (Button)findViewById(R.id.wemap_activity_editmap_center_button);
		WeCollabrifyButtonBackground centerButtonBackground = new WeCollabrifyButtonBackground(aContext, aContext.getResources().getColor(R.color.wemap_center_button), true);
		centerButtonBackground.setBorderColor(Color.BLACK);
		
		// setBackground exists only from API 16; older releases take the same drawable through
		// setBackgroundDrawable.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			centeringButton.setBackground(centerButtonBackground.getDrawable());
			
		} else {
			centeringButton.setBackgroundDrawable(centerButtonBackground.getDrawable());
		}
		centeringButton.setTypeface(Fonts.ChalkboardSE(aContext));
		centeringButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mvc.map.print();
						mvc.centerMap();
					}
				}
			);
		
		initMap();
		
	}
	boolean sendData( WeMapEventType_PB eventType, MapObject object )
	{
		// Returns whatever broadcastEvent reports, so a caller can tell whether the event was
		// handed off.
		return broadcastEvent( toProtoEventPacket(eventType, object).toByteArray( ), ""  );
	}
	
	/**
	 * The cast per case fixes what object must be: a Node for ADD_NODE, MOVE and EDIT_NODE, an
	 * Edge for ADD_EDGE and EDIT_EDGE, and any MapObject for REMOVE. A mismatch throws
	 * ClassCastException, and an unlisted type yields a packet carrying only its event type.
	 */
	public static WeMapBaseEvent_PB toProtoEventPacket( WeMapEventType_PB eventType, MapObject object )
	{
		WeMapBaseEvent_PB.Builder packet = WeMapBaseEvent_PB.newBuilder( );
		packet.setEventType(eventType);
		
		switch(eventType)
		{
			case ADD_NODE:
				Node nodeAdded = (Node)object;
				AddNodeEvent_PB.Builder addNode = AddNodeEvent_PB.newBuilder( );
				
				addNode.setNode( nodeAdded.toPB( ) );
				
				packet.setAddNodeEvent(addNode);
				break;
			
			case ADD_EDGE:
				Edge edgeAdded = (Edge)object;
				AddEdgeEvent_PB.Builder addEdge = AddEdgeEvent_PB.newBuilder( );
				addEdge.setEdge(edgeAdded.toPB());

				packet.setAddEdgeEvent(addEdge);
				
				break;
				
			
			case MOVE:

				Node nodeBeingMoved = (Node)object;
				MoveEvent_PB.Builder moveEvent = MoveEvent_PB.newBuilder( );
				// A move sends just the id and the new location, not the whole node; for a node at
				// (40, 25) the packet holds its id and the point x=40, y=25.
				moveEvent.setObjectID(nodeBeingMoved.getId());
				
				moveEvent.setNewReferencePoint(Point_PB.newBuilder()
															.setX(nodeBeingMoved.getLocation().x)
															.setY(nodeBeingMoved.getLocation().y));

				packet.setMoveEvent(moveEvent);				
				break;
				
			case REMOVE:
				
				RemoveEvent_PB.Builder removeEvent = RemoveEvent_PB.newBuilder( );
				removeEvent.setObjectID(object.getId());
				
				packet.setRemoveEvent(removeEvent);
				
				break;
				
			case EDIT_NODE:
				Node nodeEdited = (Node)object;
				Utils.print("Sending Edit_NODE with location: " + nodeEdited.getLocation().toString()
						+ " color: " + nodeEdited.getColor());
				EditNodeEvent_PB.Builder editNodeEvent = EditNodeEvent_PB.newBuilder();
				editNodeEvent.setNode(nodeEdited.toPB());
				packet.setEditNodeEvent(editNodeEvent);
				
				break;
				
			case EDIT_EDGE:
				Edge edgeEdited = (Edge)object;

				EditEdgeEvent_PB.Builder editEdgeEvent = EditEdgeEvent_PB.newBuilder();
				editEdgeEvent.setEdge(edgeEdited.toPB());
				packet.setEditEdgeEvent(editEdgeEvent);
				
				break;
				
			default:
				break;
		}
		return packet.build( );
	}
	
	//add necessary pieces to the map
	private void initMap( )
	{
		// Replaces the whole model with the stored objects for mapID rather than merging.
		mvc.map.setObjs( gv.myDB( ).getMap( mapID) );
		
		// runOnUiThread runs the Runnable at once when already on the UI thread, as it is when
		// called from onCreate.
		runOnUiThread(new Runnable(){
			
			@Override
			public void run(){
				mvc.invalidate();
			}
		});

	}
	
	@Override
	public void onContentChanged( )
	{
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event )
	{
		// Only the four D-pad keys go to the map view; any other key, or one the view declines,
		// falls through to default dispatch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
			|| event.getKeyCode( ) == KeyEvent.KEYCODE_DPAD_LEFT
			|| event.getKeyCode( ) == KeyEvent.KEYCODE_DPAD_RIGHT
			|| event.getKeyCode( ) == KeyEvent.KEYCODE_DPAD_UP)
			&& mvc.onKeyDown(event.getKeyCode(), event))
		{
			return true;
		}
		else
			return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev)
	{
		// The trackball goes to the map view first, and the activity's default handling runs only
		// when the view does not consume it.
		if (mvc.onTrackballEvent(ev))
			return true;
		else
			return super.dispatchTrackballEvent(ev);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The map view's autoscroll thread ends with the screen.
		mvc.edgeScroller.interrupt();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Redraws the map view with the new configuration's dimensions.
		mvc.invalidate( );
	}

	@Override
	public CollabrifyListener getDBHandler() {
		return null;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.wemap_activity_editmap;
	}

	
	@Override
	public void onJoinedSessionBaseFileLoaded()
	{
		// Reloads the model from the database once a joined session's base file has been stored
		// locally. The join starts in super.onCreate, so a base file that comes before the map
		// view is found is loaded by initMap instead.
		if (mvc != null)
			mvc.map.setObjs(gv.myDB().getMap(mapID));
	}
	

	@Override
	public void onReceiveEventOverride( long orderID,
							   int submissionRegistrationID,
							   String type,
							   byte[ ] data,
							   boolean joined )
	{
		try
		{
			Utils.print("Parsing packet");
			// The joined flag is passed through so the map view can tell events replayed on
			// joining from live ones. A packet that fails to parse is logged and dropped, leaving
			// the map unchanged.
			mvc.parsePacket( WeMapBaseEvent_PB.parseFrom( data ), joined );
		}
		catch ( InvalidProtocolBufferException e )
		{
			e.printStackTrace( );
		}
	}
	@Override
	public void onJoinedSessionInitializationComplete() {
		// Redraws once joining finishes, so any changes applied while joining become visible.
		mvc.invalidate();
		
	}
	@Override
	public void onSessionCreatedOverride(CollabrifySession session) {
	}
	@Override
	public int getAppColor() {
		return MyDeskFileTypes.WeMap.getAppThemeColor(this);
	}

}
