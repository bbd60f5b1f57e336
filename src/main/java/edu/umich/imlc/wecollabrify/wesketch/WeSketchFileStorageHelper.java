/*
 * Stores sketch files as a stream of length-delimited protocol buffer messages: a WeSketchFile_PB
 * header followed by one Slide_PB per slide. writeFileToOutputStream builds the header and slides
 * from the database, the header counting the slides that follow. save reads the same layout back,
 * registers the file in the database and rebuilds each slide through Slide. delete removes a
 * file's slide image files and then its database records.
 */
package edu.umich.imlc.wecollabrify.wesketch;

import android.content.Context;

import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.InternalFileMetaData;
import edu.umich.imlc.wecollabrify.minilauncher.InternalFileStorageHelper;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskFileTypes;
import edu.umich.imlc.wecollabrify.minilauncher.Utils;
import edu.umich.imlc.wecollabrify.wesketch.events.SketchEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class WeSketchFileStorageHelper extends InternalFileStorageHelper {

	public WeSketchFileStorageHelper(Globals globals, Context ctx) {
		super(globals, ctx);
	}

	/**
	 * Load the sketch file and its following slides from the stream.
	 *
	 * @param fileId   Id of the file being loaded.
	 * @param fileName Name of the file, or null to use the name stored in the file.
	 * @param in       Stream holding the file data.
	 * @param doesExistOnClient Whether the file already exists on the client.
	 */
	@Override
	public void save(String fileId, String fileName, InputStream in, boolean doesExistOnClient) throws IOException {
		Utils.print("Loading fileId: %s with fileName: %s", fileId, fileName);

		// parseDelimitedFrom reads one size-prefixed message and returns null when the stream is
		// already at its end.
		WeSketchProtocolBuffer.WeSketchFile_PB sketchFile =
				WeSketchProtocolBuffer.WeSketchFile_PB.parseDelimitedFrom(in);
		// An empty stream holds no file: the save fails as an unreadable one does.
		if (sketchFile == null)
			throw new IOException("No WeSketch file in the stream");
		fileName = fileName == null ? sketchFile.getFileName() : fileName;
		// The file is registered before any slide is built, so slides are stored under an existing
		// file record.
		gv.myDB().addFile(fileName, fileId, MyDeskFileTypes.WeSketch.name(), null, null, doesExistOnClient);

		int numSlidesInFile = sketchFile.getSlideCount();
		Utils.print("Loading %d slides from inside sketchFile.", numSlidesInFile);
		for (int i = 0; i < numSlidesInFile; i++ ) {
			// Slides embedded in the header come first, each given its index; headers written by
			// getSketchFilePB embed none, so this loop runs zero times for them.
			Slide slide = new Slide(fileId, i, gv, context, sketchFile.getSlide(i));
			slide.saveSlideThumbnail();
		}

		int numSlidesToFollow = sketchFile.getNumberOfSlidesToFollow();
		Utils.print("Loading %d slides following file.", numSlidesToFollow);
		for (int i = 0; i < numSlidesToFollow; i++ ) {
			Slide slide =
					new Slide(fileId, i, gv, context, WeSketchProtocolBuffer.Slide_PB.parseDelimitedFrom(in));
			slide.saveSlideThumbnail();
		}
	}

	private WeSketchProtocolBuffer.WeSketchFile_PB getSketchFilePB(InternalFileMetaData metaData, int numSlides) {
		WeSketchProtocolBuffer.WeSketchFile_PB.Builder sketchFile_PB = WeSketchProtocolBuffer.WeSketchFile_PB.newBuilder();
		sketchFile_PB.setFileID(metaData.getId());
		sketchFile_PB.setFileName(metaData.getName());
		// The header carries only the count of slides written after it, not the slides themselves.
		sketchFile_PB.setNumberOfSlidesToFollow(numSlides);
		return sketchFile_PB.build();
	}

	private WeSketchProtocolBuffer.Slide_PB getSketchSlidePB(InternalFileMetaData metaData, String slideId) {
		WeSketchProtocolBuffer.Slide_PB.Builder slide_PB = WeSketchProtocolBuffer.Slide_PB.newBuilder();
		slide_PB.setSlideID(slideId);
		// The pointer equals the number of stored events, the same events the loop below adds to
		// the message.
		slide_PB.setEventPointer(gv.myDB().getNumSlideEvents(metaData.getId(), slideId));

		TreeMap<Integer, SketchEvent> events = gv.myDB().getSlideEvents(slideId, metaData.getId(), gv);

		// TreeMap iteration is in ascending key order, so the packets keep the order of their
		// keys.
		for (Map.Entry<Integer, SketchEvent> event : events.entrySet()) {
			slide_PB.addEvent(event.getValue().toProtoEventPacket());
		}

		return slide_PB.build();
	}

	/**
	 * Delete everything associated with the file (slide thumbnails, base bitmaps, database entries).
	 */
	@Override
	public void delete(InternalFileMetaData metaData) {
		String fileId = metaData.getId();
		// Slide ids are read before deleteSketchFile removes the database records, since the files
		// to delete are named after them.
		ArrayList<String> slideIds = gv.myDB().getSlideIds(fileId);
		int numSlides = slideIds.size();
		Utils.print("Deleting file with id: %s and %d slides.", fileId, numSlides);

		for (int i = 0; i < numSlides; i++ ) {
			String slideId = slideIds.get(i);
			File filesDir = context.getFilesDir();
			File thumbnail = new File(filesDir, slideId + "thumbnail");
			// && short-circuits: a path outside the files directory is never deleted and logs
			// false, as does a delete that fails.
			boolean thumbnailDeleted = isInsideDir(filesDir, thumbnail) && thumbnail.delete();
			File baseBitmap = new File(filesDir, slideId + "base");
			boolean baseDeleted = isInsideDir(filesDir, baseBitmap) && baseBitmap.delete();
			Utils.print("Delete slide #%d thumbnail: %b base: %b", i, thumbnailDeleted, baseDeleted);
		}

		gv.myDB().deleteSketchFile(fileId);
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void writeFileToOutputStream(OutputStream out, InternalFileMetaData metaData) throws IOException {
		String fileId = metaData.getId();
		ArrayList<String> slideIds = gv.myDB().getSlideIds(fileId);

		// Header and slides both come from this one list, so the header's count equals the number
		// of slide messages written.
		WeSketchProtocolBuffer.WeSketchFile_PB sketchFile_PB = getSketchFilePB(metaData, slideIds.size());
		sketchFile_PB.writeDelimitedTo(out);

		for (String slideId : slideIds) {
			WeSketchProtocolBuffer.Slide_PB slide_PB = getSketchSlidePB(metaData, slideId);
			slide_PB.writeDelimitedTo(out);
		}
	}
}
