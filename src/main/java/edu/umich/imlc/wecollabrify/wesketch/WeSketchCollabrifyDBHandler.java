/*
 * Applies collaborative sketch events received from a Collabrify session to the local database and
 * to the sketch file in gv.currentSketchFile. Every payload is a WeSketchEventTransport_PB whose
 * event type picks a branch; slide edits and nested events are parsed again from the transport's
 * own payload. Drawing and redo events are stored through SketchEvent.save, and slide edits go
 * through WeSketchFile or the database helper. Each slide whose content changes is marked dirty so
 * its thumbnail can be redrawn later. The other listener callbacks do nothing.
 */
package edu.umich.imlc.wecollabrify.wesketch;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;

import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.CollabrifyParticipant;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.wesketch.events.SketchEvent;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WeSketchCollabrifyDBHandler implements CollabrifyListener {

    private Globals gv;
    private Context context;
    /**
     * Id of the sketch file that every received event is applied to; it is passed to the database
     * and to SketchEvent.toSketchEvent.
     */
    private String fileId;

    public WeSketchCollabrifyDBHandler(Context ctx, Globals globals, String id) {
        this.context = ctx;
        this.gv = globals;
        this.fileId = id;
    }

    /**
     * The session, error and participant callbacks are empty; only onReceiveEvent changes any
     * state.
     */
    public void onSessionCreated(CollabrifySession session) {
    }

    public void onSessionJoined(long maxOrderId, long baseFileSize) {
    }

    public void onDisconnect() {
    }

    @Override
    public void onReceiveEvent(long orderId, int submissionRegistrationId, String eventType, byte[] payload,
                               long deviceTimeNs) {
        // A parse failure at any level, including the nested payloads below, ends handling of this
        // event: it is printed and the event is dropped.
        try {
            WeSketchProtocolBuffer.WeSketchEventTransport_PB event = WeSketchProtocolBuffer.WeSketchEventTransport_PB
                    .parseFrom(payload);

            // Read once here because undo matches stored events against the user who sent this
            // one.
            String senderID = event.getUserID();

            switch(event.getEventType()) {

                case DRAW_PATH:
                case CLEAR:
                case DRAW_ELLIPSE:
                case DRAW_RECT:
                case DRAW_IMAGE:
                case DRAW_TEXT:
                case MOVE_SELECTION:
                    // All drawing kinds share this path: toSketchEvent builds the matching event,
                    // then the pointer comes from the stored count, so a slide holding 3 events
                    // gives the new one pointer 4.
                    SketchEvent se = SketchEvent.toSketchEvent(event, fileId, gv);
                    int slideNumEvents = gv.myDB().getNumSlideEvents(fileId, se.slideId);

                    // The new event is placed right after the slide's existing events
                    se.eventPointer = slideNumEvents + 1;

                    se.save();
                    // Marking the slide dirty leaves the thumbnail redraw to
                    // WeSketchFile.updateDirtyThumbnails instead of drawing it here.
                    gv.currentSketchFile.addDirtySlide(se.slideId);

                    break;
                case DELETE_SLIDE:
                    WeSketchProtocolBuffer.EditSlide_PB deleteSlide = WeSketchProtocolBuffer.EditSlide_PB
                            .parseFrom(event.getPayload());
                    // deleteSlide does nothing for an id no longer in the list, and also removes
                    // the slide's thumbnail file.
                    gv.currentSketchFile.deleteSlide(deleteSlide.getSlideIDEdited());
                    break;
                case MOVE_SLIDE:
                    WeSketchProtocolBuffer.EditSlide_PB moveSlide = WeSketchProtocolBuffer.EditSlide_PB
                            .parseFrom(event.getPayload());
                    // The returned index is not needed here; a move past either end leaves the
                    // order unchanged.
                    gv.currentSketchFile.moveSlide(moveSlide.getSlideIDEdited(), moveSlide.getIsMovingDown());
                    break;
                case ADD_SLIDE:
                    WeSketchProtocolBuffer.EditSlide_PB addSlide = WeSketchProtocolBuffer.EditSlide_PB
                            .parseFrom(event.getPayload());
                    // The new slide goes after the last one, as WeSketchFile.addBlankSlide puts it;
                    // the id list is then reloaded from the database to pick up the new slide.
                    gv.myDB().addSlide(fileId, addSlide.getSlideIDCreated(), gv.currentSketchFile.getNumSlides());
                    gv.currentSketchFile.updateSlideIds();
                    // Unlike WeSketchFile.addBlankSlide, no thumbnail is drawn now; the dirty mark
                    // leaves that to the next thumbnail update.
                    gv.currentSketchFile.addDirtySlide(addSlide.getSlideIDCreated());
                    break;
                case DUPLICATE_SLIDE:
                    WeSketchProtocolBuffer.EditSlide_PB dupSlide = WeSketchProtocolBuffer.EditSlide_PB
                            .parseFrom(event.getPayload());

                    // Only duplicate if the original slide still exists.
                    int slideIndexBeingDuplicated = gv.currentSketchFile.getSlideOrder(dupSlide.getSlideIDEdited());
                    boolean shouldDuplicateSlide = slideIndexBeingDuplicated != -1;
                    if (shouldDuplicateSlide) {
                        // Unlike WeSketchFile.duplicateSlide, the thumbnail is not copied; the
                        // list is reloaded from the database and the new slide marked dirty so its
                        // thumbnail is drawn later.
                        gv.myDB().duplicateSlide(fileId, dupSlide.getSlideIDEdited(),
                                dupSlide.getSlideIDCreated(), slideIndexBeingDuplicated);
                        gv.currentSketchFile.updateSlideIds();
                        gv.currentSketchFile.addDirtySlide(dupSlide.getSlideIDCreated());
                    }
                    break;
                case UNDO_EVENT:
                    WeSketchProtocolBuffer.WeSketchBaseEvent_PB baseEvent = WeSketchProtocolBuffer.WeSketchBaseEvent_PB
                            .parseFrom(event.getPayload());
                    // The slide is marked dirty before the search, so its thumbnail is redrawn
                    // even when no event from the sender is found.
                    gv.currentSketchFile.addDirtySlide(baseEvent.getSlideID());

                    TreeMap<Integer, SketchEvent> events = gv.myDB().getSlideEvents(
                            baseEvent.getSlideID(), fileId, gv);

                    // Walks from the highest key down and deletes only the first event whose
                    // userId matches the sender, so each undo removes one of that user's events:
                    // with keys 1 to 5 where the sender made 2 and 4, key 4 goes. If the sender
                    // has none on the slide, nothing is deleted.
                    for (Map.Entry<Integer, SketchEvent> entry : events.descendingMap().entrySet()) {
                        SketchEvent sketchE = entry.getValue();
                        if (sketchE.userId.equals(senderID)) {
                            sketchE.delete(gv);
                            break;
                        }
                    }
                    break;
                case REDO_EVENT:
                    // A redo carries a whole transport message inside its payload, so it is parsed
                    // twice: first the RedoEvent_PB, then the transport it wraps.
                    WeSketchProtocolBuffer.RedoEvent_PB redoEvent = WeSketchProtocolBuffer.RedoEvent_PB
                            .parseFrom(event.getPayload());
                    WeSketchProtocolBuffer.WeSketchEventTransport_PB redoEventTransport =
                            WeSketchProtocolBuffer.WeSketchEventTransport_PB
                            .parseFrom(redoEvent.getPayload());

                    SketchEvent eventBeingRedone = SketchEvent.toSketchEvent(redoEventTransport, fileId, gv);
                    gv.currentSketchFile.addDirtySlide(eventBeingRedone.slideId);
                    // Unlike the drawing branch, eventPointer is not reassigned, so the event
                    // keeps the value toSketchEvent gives it.
                    eventBeingRedone.save();
                    break;
                default:
                    break;
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    public void onReceiveSessionList(List<CollabrifySession> sessions) {
    }

    public void onError(CollabrifyException ce) {
    }

    public void onBaseFileUploadComplete(long orderId) {
    }

    public void onParticipantJoined(CollabrifyParticipant p) {
    }

    public void onParticipantLeft(CollabrifyParticipant p) {
    }

    public void onSessionEnd(long orderId) {
    }

    public void onFurtherJoinsPrevented() {
    }

    public void onBaseFileReceived(File baseFile) {
    }

    public void onBroadcastDone(byte[] buffer, long tag, long requestId) {
    }

}
