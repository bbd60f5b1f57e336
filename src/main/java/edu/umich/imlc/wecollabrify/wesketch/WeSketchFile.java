/*
 * Holds the ordered slide ids of one sketch file and keeps them in step with the database: each
 * slide edit writes through gv.myDB() and then changes slideIds the same way, or reloads it with
 * updateSlideIds. A list index is the slide's position, so navigation and moves work on indices
 * from getSlideOrder, which gives -1 for an id not present. Thumbnails live in the app's files
 * directory, named by the slide id followed by "thumbnail". Slides whose content changed are
 * collected by addDirtySlide and redrawn together by updateDirtyThumbnails.
 */
package edu.umich.imlc.wecollabrify.wesketch;

import android.content.Context;

import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

public class WeSketchFile {

    private Globals gv;
    private Context context;

    private String fileFormatVersion;
    private String name;
    private String id;
    private Slide currentSlide = null;
    /**
     * Used as a set of slide ids: the value is always 1, adding an id twice keeps one entry, and
     * the sorted keys fix the order in which thumbnails are redrawn.
     */
    private TreeMap<String, Integer> dirtySlideIds;

    /**
     * Must match the database's slide order; changing the order in the database without editing or
     * reloading this list leaves the two out of step.
     */
    public ArrayList<String> slideIds;


    public WeSketchFile(String newId, String newName, Globals globals, Context ctx) {
        this.id = newId;
        this.name = newName;
        this.gv = globals;
        this.context = ctx;

        this.dirtySlideIds = new TreeMap<String, Integer>();
        // Reads the database at once, so the database in gv must be ready before a file is
        // constructed.
        updateSlideIds();

    }

    public Slide getCurrentSlide() {
        return currentSlide;
    }

    public void updateSlideIds() {
        this.slideIds = gv.myDB().getSlideIds(this.id);
    }

    public int getSlideOrder(String slideId) {
        return slideIds.indexOf(slideId);
    }

    public boolean isLastSlide(String slideId) {
        // An empty list makes the index -1, and ArrayList.get then throws
        // IndexOutOfBoundsException.
        return slideIds.get(slideIds.size() - 1).equals(slideId);

    }

    public boolean isNextSlide(String currentSlideId) {
        // With 3 slides the id at index 2 gives 2 < 2, false, so getNextSlideId returns null for
        // the last slide.
        return getSlideOrder(currentSlideId) < getNumSlides() - 1;
    }

    public String getNextSlideId(String currentSlideId) {
        if (!isNextSlide(currentSlideId)) {
            return null;
        }

        return slideIds.get(getSlideOrder(currentSlideId) + 1);
    }

    public boolean isPreviousSlide(String currentSlideId) {
        // False both for the first slide and for an id not in the list, so getPreviousSlideId
        // returns null in both cases.
        return getSlideOrder(currentSlideId) > 0;
    }

    public String getPreviousSlideId(String slideId) {
        if (!isPreviousSlide(slideId))
            return null;

        return slideIds.get(getSlideOrder(slideId) - 1);
    }

    /**
     * Gives the same answer as getSlideOrder(id) != -1, by a linear scan; doesSlideExist below
     * does the same.
     */
    public boolean doesSlideIdExist(String slideIdWeAreSearchingFor) {
        for (String slideId : slideIds) {
            if (slideId.equals(slideIdWeAreSearchingFor)) {
                return true;
            }
        }
        return false;

    }

    public int getNumSlides() {
        return slideIds.size();
    }

    public String getSlideId(int index) {
        return slideIds.get(index);
    }

    public boolean doesSlideExist(String id) {
        for (String slideId : slideIds) {
            if (slideId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    public void deleteSlide(String slideId) {
        int slideIndex = getSlideOrder(slideId);

        boolean isSlideSelected = slideIndex != -1;
        if (isSlideSelected) {
            File filesDir = context.getFilesDir();
            File thumbnail = new File(filesDir, slideId + "thumbnail");
            // The thumbnail is deleted only when its canonical path stays inside the files
            // directory.
            if (isInsideDir(filesDir, thumbnail)) {
                thumbnail.delete();
            }
            // The database gets the old index before the list entry is removed, which shifts later
            // slides down: deleting b from [a, b, c] leaves [a, c].
            gv.myDB().deleteSlide(id, slideId, slideIndex);
            slideIds.remove(slideIndex);
        }
    }

    public void duplicateSlide(String slideIdBeingDuplicated, String newSlideId) {
        Utils.print(" ");
        // Only duplicate if the original slide still exists.
        int slideIndexBeingDuplicated = getSlideOrder(slideIdBeingDuplicated);
        boolean slideExists = slideIndexBeingDuplicated != -1;
        Utils.print("slideExists: " + slideExists);
        if (slideExists) {
            try {
                // Copies the file through this buffer, writing only the bytes each read gives.
                byte[] buffer = new byte[2560000];
                FileInputStream fis = context.openFileInput(slideIdBeingDuplicated + "thumbnail");
                FileOutputStream fos = context.openFileOutput(newSlideId + "thumbnail", Context.MODE_PRIVATE);
                for (int n; (n = fis.read(buffer)) > 0; )
                    fos.write(buffer, 0, n);
                Utils.print(" Successfully copied thumbnails");
                fis.close();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            gv.myDB().duplicateSlide(id, slideIdBeingDuplicated, newSlideId, slideIndexBeingDuplicated);
            // The copy goes right after the original: duplicating b as d in [a, b, c] gives [a, b,
            // d, c].
            slideIds.add(slideIndexBeingDuplicated + 1, newSlideId);
        }

    }

    public void addBlankSlide(String slideId) {
        // The new slide is appended at the end.
        gv.myDB().addSlide(id, slideId, getNumSlides());
        // The database was given getNumSlides() from before this add, which is the new slide's
        // index: with 3 slides it is stored at 3 and the list then holds 4.
        slideIds.add(slideId);
        Slide blankSlide = new Slide(id, slideId, gv, context);
        // The blank slide gets its thumbnail at once rather than through the dirty set.
        blankSlide.saveSlideThumbnail();
    }

    /**
     * Move the specified slide either up or down in the slide list.
     *
     * @param slideIdMoving Slide being moved.
     * @param isMovingDown  True if slide moving down, false if slide moving up.
     * @return The index of the slide after it's moved.
     */
    public int moveSlide(String slideIdMoving, boolean isMovingDown) {
        int oldIndex = getSlideOrder(slideIdMoving);
        int desiredIndex = isMovingDown ? oldIndex + 1 : oldIndex - 1;
        // Moving the first slide up or the last slide down fails this check and returns the old
        // index unchanged; so does a slide no longer in the list (old index -1).
        boolean canWeMoveSlide = oldIndex != -1 && desiredIndex >= 0 && desiredIndex <= getNumSlides() - 1;

        if (canWeMoveSlide) {
            // Swaps the slide with its neighbour and writes both new positions to the database:
            // moving b down in [a, b, c] takes old index 1 and desired index 2, swaps with c, and
            // gives [a, c, b].
            String slideIdBeingMoved = getSlideId(desiredIndex);
            slideIds.set(desiredIndex, slideIdMoving);
            slideIds.set(oldIndex, slideIdBeingMoved);
            gv.myDB().updateSlideOrder(id, slideIdMoving, desiredIndex, slideIdBeingMoved, oldIndex);
        } else {
            desiredIndex = oldIndex;
        }
        return desiredIndex;
    }

    public void addDirtySlide(String slideId) {
        // The id is not checked here; slides deleted after being marked are skipped when
        // thumbnails are redrawn.
        dirtySlideIds.put(slideId, 1);
    }

    /**
     * Canonical paths resolve ".." parts and symbolic links before the prefix test, and a
     * separator is appended so a sibling such as "files2" does not match "files". If either path
     * cannot be resolved the result is false, so nothing is deleted.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Save the thumbnails of all dirty slides that still exist.
     */
    public void updateDirtyThumbnails() {
        Utils.print("Found " + dirtySlideIds.size() + " dirty thumbnails to update");
        while (dirtySlideIds.size() > 0) {
            // Each id is removed before its thumbnail is drawn, so the set shrinks on every pass
            // and ends empty; ids of slides no longer in the list are dropped without drawing.
            String slideId = dirtySlideIds.firstKey();
            dirtySlideIds.remove(slideId);

            if (doesSlideExist(slideId)) {
                Slide slide = new Slide(id, slideId, gv, context);
                slide.saveSlideThumbnail();
            }
        }
    }

}
