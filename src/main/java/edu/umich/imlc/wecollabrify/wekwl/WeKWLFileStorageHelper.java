/*
 * Moves WeKWL chart files between streams and the app database. save reads one length-delimited
 * protobuf from the stream and stores its plain bytes. writeFileToOutputStream parses those stored
 * bytes and writes them delimited again, so its output can be read back by save. delete removes
 * the file by id.
 */
package edu.umich.imlc.wecollabrify.wekwl;

import android.content.Context;

import edu.umich.imlc.mydesk.app.wekwl.WeKWLProtocolBuffer;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.InternalFileMetaData;
import edu.umich.imlc.wecollabrify.minilauncher.InternalFileStorageHelper;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskFileTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WeKWLFileStorageHelper extends InternalFileStorageHelper {

    public WeKWLFileStorageHelper(Globals globals, Context context) {
        super(globals, context);
    }

    @Override
    public void save(String fileId, String fileName, InputStream input, boolean existsOnClient)
            throws IOException {
        WeKWLProtocolBuffer.WeKWLFile_PB kwlFile;
        kwlFile = WeKWLProtocolBuffer.WeKWLFile_PB.parseDelimitedFrom(input);
        // An empty stream holds no file: the save fails as an unreadable one does.
        if (kwlFile == null)
            throw new IOException("No WeKWL file in the stream");
        if (fileName == null) {
            // A null name falls back to the name stored inside the file.
            fileName = kwlFile.getFileName();
        }
        // The bytes are stored without the length prefix, in the form parseFrom reads later.
        gv.myDB().addFile(fileName, fileId, MyDeskFileTypes.WeKWL.name(), kwlFile.toByteArray(), null, existsOnClient);
    }

    @Override
    public void delete(InternalFileMetaData metaData) {
        gv.myDB().deleteKWLFile(metaData.getId());
    }

    @Override
    public void writeFileToOutputStream(OutputStream out, InternalFileMetaData metaData)
            throws IOException {
        try {
            WeKWLProtocolBuffer.WeKWLFile_PB file;
            file = WeKWLProtocolBuffer.WeKWLFile_PB.parseFrom(gv.myDB().getFileData(metaData.getId()));
            file.writeDelimitedTo(out);
        } catch (IOException e) {
            // The error is printed and then rethrown, so the caller still sees the failure.
            e.printStackTrace();
            throw e;
        }
    }

}
