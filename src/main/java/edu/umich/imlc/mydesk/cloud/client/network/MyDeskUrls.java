package edu.umich.imlc.mydesk.cloud.client.network;

/**
 * The URLs of the MyDesk cloud. They hang off the base URL that the system
 * property {@value #BASE_URL_PROPERTY} sets (read at each call), by default
 * {@value #DEFAULT_BASE_URL}.
 */
public class MyDeskUrls {
	public static final String BASE_URL_PROPERTY = "mydesk.baseURL";
	public static final String DEFAULT_BASE_URL = "https://mydesk-cloud.example";

	/**
	 * The property is read on every call, so changing it redirects all later requests. The path is
	 * appended as is: a base ending in "/" would give "//create".
	 */
	private static String url(String path) {
		return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + path;
	}

	public static String getNewUserUrl() {
		return url("/newuser");
	}

	public static String getCreateUrl() {
		return url("/create");
	}

	public static String getListMetaUrl() {
		return url("/listmeta");
	}

	public static String getDownloadUrl() {
		return url("/download");
	}

	public static String getFileMetaUrl() {
		return url("/filemeta");
	}

	public static String getTimeUrl() {
		return url("/time");
	}

	public static String getOverwriteUrl() {
		return url("/overwrite");
	}

	public static String getDeleteUrl() {
		return url("/delete");
	}

	public static String getUploadUrl() {
		return url("/upload");
	}
}
