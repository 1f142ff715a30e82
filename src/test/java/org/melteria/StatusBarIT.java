/*
 * Integration test against a running status-bar web app and its cache files on disk. It polls the
 * page until the wait notice appears and keeps the session id and cookie. It then edits the
 * mapping and cache tables so that the client's address maps to a newly cached site, and checks
 * that the update is pushed to that session. The tables are restored afterwards.
 */
package org.melteria;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The status bar as deployed in the project's Tomcat, which the build starts for this test. */
public class StatusBarIT
{
	private static final String STATUS_BAR = "http://" + MelteriaHelper.getInstance().getIpAddressForLAN() + ":"
			+ MelteriaHelper.getInstance().getTomcatPort() + "/StatusBar/";
	private static final String CACHE_FILES = MelteriaHelper.getInstance().getCatalinaHome() + "webapps/CacheFiles/";

	private static String post(String path, String form, String cookie) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(STATUS_BAR + path).openConnection();
		// Fixed client address that the mapping-table row written below is keyed to.
		connection.setRequestProperty("X-Client-IP", "127.0.0.7");
		// With a cookie the form is sent as a body, which makes the request a POST; without one it
		// is a plain GET.
		if(cookie != null)
		{
			connection.setRequestProperty("Cookie", cookie);
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes("UTF-8"));
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for(int c; (c = in.read()) != -1;)
			body.write(c);
		String setCookie = connection.getHeaderField("Set-Cookie");
		// The first line holds the cookie's name=value, or is empty, and the rest is the body.
		return (setCookie == null ? "" : setCookie.split(";")[0]) + "\n" + body.toString("UTF-8");
	}

	private static void write(String file, String text, boolean append) throws IOException
	{
		FileWriter writer = new FileWriter(CACHE_FILES + file, append);
		writer.write(text);
		writer.close();
	}

	private static String read(String file) throws IOException
	{
		return new String(Files.readAllBytes(new File(CACHE_FILES + file).toPath()), "UTF-8");
	}

	@Test
	public void clientSeesWaitNoticeThenGetsLinkToItsCachedSitePushed() throws Exception
	{
		String page = "";
		// Up to 60 tries; a connection error means the app is not answering yet and costs a
		// second.
		for(int i = 0; i < 60 && !page.contains("not ready"); i++)
		{
			try
			{
				page = post("statusICE.iface", null, null);
			}
			catch(IOException e)
			{
				Thread.sleep(1000);
			}
		}
		assertTrue(page, page.contains("The page you recently requested is not ready, please wait."));

		Matcher session = Pattern.compile("session: '([^']+)'").matcher(page);
		assertTrue(session.find());
		String cookie = page.substring(0, page.indexOf('\n'));
		String mapping = read("MappingTable.txt");
		String cacheTable = read("CacheTable.txt");
		try
		{
			// without its cache table the status thread waits between tries
			File log = new File(MelteriaHelper.getInstance().getCatalinaHome() + "logs/catalina.out");
			// The log may grow less than 2000 bytes in 2 s, so a missing table must not produce a
			// stream of messages.
			new File(CACHE_FILES + "CacheTable.txt").delete();
			long logLength = log.length();
			Thread.sleep(2000);
			assertTrue(log.length() - logLength < 2000);
			write("CacheTable.txt", cacheTable, false);

			// blank lines in the tables are passed over
			write("MappingTable.txt", "\nwww.pushed-site.test,127.0.0.7\n", true);
			write("CacheTable.txt", "\nhttp://www.pushed-site.test\n", true);
			String views = post("block/receive-updated-views", "ice.session=" + session.group(1), cookie);
			// "session:1" means view 1 of this session has updates waiting.
			assertTrue(views, views.contains(session.group(1) + ":1"));
			String updates = post("block/receive-updates", "ice.session=" + session.group(1) + "&ice.view=1", cookie);
			assertTrue(updates, updates.contains("www.pushed-site.test.html\" target=\"_parent\"><b>www.pushed-site.test</b></a> is available"));
		}
		finally
		{
			write("MappingTable.txt", mapping, false);
			write("CacheTable.txt", cacheTable, false);
		}
	}
}
