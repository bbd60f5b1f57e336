package edu.umich.imlc.mydesk.cloud.client.utilities;

/**
 * Argument checks of the MyDesk cloud client.
 */
public class Tools {

	/**
	 * @throws IllegalArgumentException
	 *             if one of the strings is null or empty.
	 */
	public static void checkStringArguments(String... args) {
		// Stops at the first bad argument. Its index, counted from 0, goes in the message.
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null || args[i].isEmpty()) {
				throw new IllegalArgumentException("Argument " + i
						+ " is null or empty");
			}
		}
	}
}
