/*
 * Maps file-type names and session tags to the app types, each carrying its main activity class,
 * two color resource ids and a logo resource id. get(String) matches names without regard to case,
 * and get(List) applies it to tags that carry the hidden prefix. Unknown is returned when nothing
 * matches; it has a null activity, so callers test for it before launching anything. getBaseFile
 * builds the first serialized content for a new file of a given type.
 */
package edu.umich.imlc.wecollabrify.minilauncher;

import android.content.Context;

import edu.umich.imlc.mydesk.app.wemap.WeMapProtocolBuffer;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.wechart.SpreadsheetActivity;
import edu.umich.imlc.wecollabrify.wekwl.ChartActivity;
import edu.umich.imlc.wecollabrify.wekwl.WeKWLFile;
import edu.umich.imlc.wecollabrify.wemap.WeMapActivity;
import edu.umich.imlc.wecollabrify.wesketch.SlideListActivity;

import java.util.List;

public enum MyDeskFileTypes {
	WeKWL(ChartActivity.class, R.color.wekwl_navigation_bar_background, R.color.wekwl_file_type_label_background, R.drawable.minilauncher_wekwl_logo),
	WeMap(WeMapActivity.class, R.color.wemap_navigation_bar_background, R.color.wemap_file_type_label_background, R.drawable.minilauncher_wemap_logo), 
	WeSketch(SlideListActivity.class, R.color.wesketch_navigation_bar_background, R.color.wesketch_file_type_label_background, R.drawable.minilauncher_wesketch_logo),
	WeChart(SpreadsheetActivity.class, R.color.wechart_navigation_bar_background, R.color.wechart_file_type_label_background, R.drawable.minilauncher_wechart_logo),
	/**
	 * Fallback type, returned by both get methods when nothing matches.
	 */
	Unknown(null, R.color.kwl_label_yellow, R.color.kwl_label_yellow, -1);
	
	private Class<?> mainActivity;
	private int themeColorResource;
	private int labelColorResource;
	private int logoResource;
	
	private MyDeskFileTypes(Class<?> activityClass, // The main activity class of the app with this file type
			int themeColor, // A resource id for the color that should be used as the background for the nav bar
			int labelColor, // A resource id for the color that should be used as the background label identifying 
								// the type of file (right justified to the nav bar)
			int logo) // A resource that contains the app's logo
	{
		mainActivity = activityClass;
		themeColorResource = themeColor;
		labelColorResource = labelColor;
		logoResource = logo;
	}
	
	/**
	 * Comparison ignores case, so "wesketch" gives WeSketch, and three names, including
	 * "WeProjectBoard", all map to WeKWL. The argument must not be null, because equalsIgnoreCase
	 * is called on it.
	 */
	public static MyDeskFileTypes get(String type) {
		if(type.equalsIgnoreCase("WeKWL") || type.equalsIgnoreCase("WeKWLE") || type.equalsIgnoreCase("WeProjectBoard")) {
			return WeKWL;
		} else if(type.equalsIgnoreCase("WeMap")) {
			return WeMap;
		} else if(type.equalsIgnoreCase("WeSketch")) {
			return WeSketch;
		} else if(type.equalsIgnoreCase("WeChart")) {
			return WeChart;
		} else {
			return Unknown;
		}
	}
	
	/**
	 * Only tags beginning with the hidden prefix are read, and the first one whose remainder is a
	 * recognised type wins. For the tags ["Math101", prefix + "WeMap"] the result is WeMap. Hidden
	 * tags with unrecognised types are skipped, and an empty list gives Unknown.
	 */
	public static MyDeskFileTypes get(List<String> tags) {
		for(String tag : tags) {
			if(tag.startsWith(Globals.HIDDEN_TAG_PREFIX)) {
				String fileType = tag.substring(Globals.HIDDEN_TAG_PREFIX.length());
				MyDeskFileTypes type = MyDeskFileTypes.get(fileType);
				if(type != Unknown) {
					return type;
				}
			}
		}
		return Unknown;
	}
	
	public Class<?> getMainActivity() {
		return mainActivity;
	}
	
	/**
	 * Resolves the stored resource id to an actual color through the given context's resources.
	 */
	public int getAppThemeColor(Context context) {
		return context.getResources().getColor(themeColorResource);
	}
	
	public int getAppLabelColor(Context context) {
		return context.getResources().getColor(labelColorResource);
	}
	
	public int getAppLabelColorResource() {
		return labelColorResource;
	}
	
	public int getLogoResource() {
		return logoResource;
	}
	
	/**
	 * WeSketch and WeMap get a fresh protocol buffer holding only the file's id and name. WeKWL is
	 * serialized from a WeKWLFile built with the metadata's KWL type. Every other type, WeChart
	 * and Unknown included, gets a single zero byte.
	 */
	public static byte[] getBaseFile(InternalFileMetaData fileMeta, MyDeskFileTypes fileType, Globals gv) {
		byte[] baseFile;
		switch(fileType) {
		case WeSketch:
			WeSketchProtocolBuffer.WeSketchFile_PB.Builder currentWeSketchFile = WeSketchProtocolBuffer.WeSketchFile_PB.newBuilder();
			currentWeSketchFile.setFileID(fileMeta.getId());
			currentWeSketchFile.setFileName(fileMeta.getName()); 
			baseFile = currentWeSketchFile.build().toByteArray();
			break;
		case WeKWL: {
			WeKWLFile currentFile = new WeKWLFile(fileMeta, fileMeta.getKwlType(), gv);
			baseFile = currentFile.toPB().toByteArray();
			break;
			}
		case WeMap:
			WeMapProtocolBuffer.WeMapFile_PB.Builder wemapFileBuilder = WeMapProtocolBuffer.WeMapFile_PB.newBuilder();
			wemapFileBuilder.setFileId(fileMeta.getId());
			wemapFileBuilder.setFileName(fileMeta.getName());
			baseFile = wemapFileBuilder.build().toByteArray();
			break;
		default:
			baseFile = new byte[1];
			break;
		}
		return baseFile;
	}
}
