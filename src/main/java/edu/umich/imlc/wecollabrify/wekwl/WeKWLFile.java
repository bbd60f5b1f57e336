/*
 * Holds a chart file's columns in memory and converts them to and from the WeKWLFile_PB protobuf.
 * A new file gets columns from a template for its type and is serialized at once. An existing file
 * is parsed from its bytes, and its type is inferred from the column count. saveToDB serializes
 * again and writes through gv.myDB().
 */
package edu.umich.imlc.wecollabrify.wekwl;

import com.google.protobuf.InvalidProtocolBufferException;

import edu.umich.imlc.mydesk.app.wekwl.WeKWLProtocolBuffer;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.InternalFileMetaData;

import java.util.ArrayList;
import java.util.List;

public class WeKWLFile {

    private InternalFileMetaData fileMeta;
    /**
     * Created empty at declaration, so the list is non-null even when the reading constructor gets
     * null data.
     */
    private List<Column> columns = new ArrayList<Column>();
    private Globals gv;
    private KWLTypes kwlType;
    private byte[] fileData;

    public WeKWLFile(InternalFileMetaData fileMeta, KWLTypes kwlType, Globals gv) { // Creating new file
        this.fileMeta = fileMeta;
        this.gv = gv;
        this.kwlType = kwlType;
        initColumns(kwlType);
        // toPB reads fileMeta, so fileMeta must be assigned before this line.
        fileData = toPB().toByteArray();
    }

    public WeKWLFile(InternalFileMetaData fileMeta, byte[] fileData, Globals gv) { // Reading existing file
        this.fileMeta = fileMeta;
        this.gv = gv;
        this.fileData = fileData;
        // With null data, columns stays empty and kwlType stays null.
        if (fileData != null) {
            initColumns(fileData);
            // The type is inferred from the count. A parse failure leaves 0 columns, so kwlType
            // becomes null.
            kwlType = KWLTypes.get(columns.size());
        }
    }

    public List<Column> getColumns() {
        return columns;
    }

    private void initColumns(KWLTypes kwlType) {
        columns.clear();
        switch (kwlType) {
            case KWL:
                // The order of addColumn calls sets each column's index.
                addColumn("K", "What do we think we KNOW?", null);
                addColumn("W", "What do we WANT to know?", null);
                addColumn("L", "What are we LEARNING?", null);
                break;
            case KWLE:
                addColumn("K", "What do we think we KNOW?", null);
                addColumn("W", "What do we WANT to know?", null);
                addColumn("L", "What are we LEARNING?", null);
                // E names L as its related column, which is the pairing shown on the shared L&E
                // page.
                addColumn("E", "What is our EVIDENCE?", "L");
                break;
            case ProjectBoard:
                addColumn("K", "What do we think we KNOW?", null);
                addColumn("I", "What do we need to INVESTIGATE?", null);
                addColumn("L", "What are we LEARNING?", null);
                addColumn("E", "What is our EVIDENCE?", "L");
                addColumn("C", "What does it mean for the CHALLENGE or QUESTION?", null);
                break;
        }
    }

    private void initColumns(byte[] data) {
        columns.clear();
        try {
            // If parsing throws, the exception is printed and columns is left empty, since it was
            // cleared first.
            WeKWLProtocolBuffer.WeKWLFile_PB file_pb = WeKWLProtocolBuffer.WeKWLFile_PB.parseFrom(data);
            for (WeKWLProtocolBuffer.Column_PB column_pb : file_pb.getColumnList()) {
                columns.add(new Column(column_pb));
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    private void addColumn(String name, String title, String relatedColumnName) {
        Column newColumn = new Column();
        newColumn.setName(name);
        newColumn.setTitle(title);
        if (relatedColumnName != null) {
            newColumn.getRelatedColumnNames().add(relatedColumnName);
        }
        columns.add(newColumn);
    }

    public WeKWLProtocolBuffer.WeKWLFile_PB toPB() {
        WeKWLProtocolBuffer.WeKWLFile_PB.Builder builder = WeKWLProtocolBuffer.WeKWLFile_PB.newBuilder();
        builder.setFileName(fileMeta.getName());
        builder.setChartType(fileMeta.getType());
        for (Column column : columns) {
            builder.addColumn(column.toPB());
        }
        return builder.build();
    }

    public void saveToDB(boolean existsOnClient) {
        // The cached bytes are refreshed before the write, so fileData matches what is stored.
        fileData = toPB().toByteArray();
        gv.myDB().updateFile(fileMeta.getId(), fileMeta.getName(), fileMeta.getType(), fileData, null, existsOnClient);
    }

    public String getFileType() {
        return fileMeta.getType();
    }

    public int getNumColumns() {
        return columns.size();
    }

    public KWLTypes getKwlType() {
        return kwlType;
    }

    public enum KWLTypes {
        KWL("kwl standard", 3), KWLE("kwl with evidence", 4), ProjectBoard("project board style", 5);

        public String readableName;
        public int numColumns;

        private KWLTypes(String readableName, int numColumns) {
            this.readableName = readableName;
            this.numColumns = numColumns;
        }

        public static KWLTypes get(int numColumns) {
            // For example, 4 maps to KWLE, and any count other than 3, 4 or 5 gives null.
            return numColumns == 3 ? KWL : numColumns == 4 ? KWLE : numColumns == 5 ? ProjectBoard : null;
        }

        public int getNumColumns() {
            return numColumns;
        }

        public String getReadableName() {
            return readableName;
        }

    }
}
