/*
 * Stores WeChart files in the local database. `save` reads one length-delimited `WeChartFile_PB`
 * from the stream, adds the file record, then writes each row height, column width and cell under
 * `fileId`. `writeFileToOutputStream` writes the file back with the same delimited framing, so its
 * output can be passed to `save`. `delete` removes the spreadsheet by id.
 */
package edu.umich.imlc.wecollabrify.wechart;

import android.content.Context;

import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.InternalFileMetaData;
import edu.umich.imlc.wecollabrify.minilauncher.InternalFileStorageHelper;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskFileTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WeChartFileStorageHelper extends InternalFileStorageHelper
{
	public WeChartFileStorageHelper(Globals gv_, Context c_)
	{
		super(gv_, c_);
	}
	
	@Override
	public void save(String fileId, String name, InputStream in, boolean existsOnClient) throws IOException
	{
		WeChartProtocolBuffer.WeChartFile_PB chartFile = WeChartProtocolBuffer.WeChartFile_PB.parseDelimitedFrom(in);
		// An empty stream holds no file: the save fails as an unreadable one does.
		if (chartFile == null)
			throw new IOException("No WeChart file in the stream");
		// A null name falls back to the title in the file's metadata.
		name = name == null ? chartFile.getFileMeta().getTitle() : name;
		// The file record is added before its row, column and cell data, which are keyed by the
		// same `fileId`.
		gv.myDB().addFile(name, fileId, MyDeskFileTypes.WeChart.name(), null, chartFile.getFileMeta().toByteArray(), existsOnClient);
		
		for(WeChartProtocolBuffer.RowMetaData_PB rowMeta : chartFile.getRowMetaList()) {
			gv.myDB().updateRowMetaData(fileId, rowMeta.getIndex(), rowMeta.getHeight());
		}
		for(WeChartProtocolBuffer.ColumnMetaData_PB columnMeta : chartFile.getColumnMetaList()) {
			gv.myDB().updateColumnMetaData(fileId , columnMeta.getIndex(), columnMeta.getWidth());
		}
		for(WeChartProtocolBuffer.Cell_PB cell : chartFile.getCellList()) {
			gv.myDB().updateCell(fileId, cell);
		}
	}
	
	@Override
	public void delete(InternalFileMetaData metaData)
	{		
		gv.myDB().deleteSpreadsheet(metaData.getId());
	}

	@Override
	public void writeFileToOutputStream(OutputStream out, InternalFileMetaData metaData) throws IOException
	{
		WeChartProtocolBuffer.WeChartFile_PB filePB = gv.myDB().getSpreadsheet(context, metaData.getId());
		// When the database has no spreadsheet for the id, nothing is written, and `save` would
		// reject the resulting empty stream with an `IOException`.
		if(filePB != null)
			filePB.writeDelimitedTo(out);
	}
}
