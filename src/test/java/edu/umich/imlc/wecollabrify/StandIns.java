package edu.umich.imlc.wecollabrify;

import edu.umich.imlc.mydesk.cloud.client.network.NetworkOps;
import edu.umich.imlc.mydesk.test.common.MyDeskClient;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.CollabrifyServer;
import standin.MyDeskServer;

/**
 * The MyDesk and Collabrify stand-ins on loopback for the length of a test, with the settings
 * mydesk.baseURL and collabrify.baseURL pointing the app at them.
 */
public class StandIns extends ExternalResource {
	public MyDeskServer mydesk;
	public CollabrifyServer collabrify;

	@Override
	protected void before() throws Exception {
		mydesk = MyDeskServer.start();
		collabrify = CollabrifyServer.start();
		System.setProperty("mydesk.baseURL", mydesk.baseURL());
		System.setProperty("collabrify.baseURL", collabrify.baseURL());
	}

	@Override
	protected void after() {
		System.clearProperty("collabrify.baseURL");
		System.clearProperty("mydesk.baseURL");
		collabrify.stop();
		mydesk.stop();
	}

	/**
	 * Registers the account in the MyDesk cloud and signs it in on this device under the name, as
	 * the sign-in screen does (a one-word name is both first and last name).
	 */
	public Globals signIn(String account, String name) {
		String[] names = name.split(" ", 2);
		NetworkOps.createNewUser(names[0], names[names.length - 1], account);
		Globals gv = (Globals) RuntimeEnvironment.getApplication();
		MyDeskClient.signIn(gv, account, name);
		return gv;
	}
}
