/*
 * Tests the proxy end to end: a Server with the MelteRia filter runs on a free port in a
 * background thread, and each test sends HttpURLConnection requests through it. Uncached sites
 * must be queued with counts and answered with the guide page. Cached sites must come from the
 * cache files, and background requests must get the invalid page. LAN-server requests must pass
 * with the client address, and the helpers must read melteria.conf.
 */
package org.sellelia.muffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sellelia.muffin.filter.MelteRia;

/** Browser requests through the proxy as its start joins it: a Server with the MelteRia filter. */
public class ProxyTest
{
	private static Server server;
	private static String lanServer;

	@BeforeClass
	public static void startProxy() throws Exception
	{
		TestHome.start();
		lanServer = "http://127.0.0.1:" + TestHome.server.getAddress().getPort();
		// Port 0 picks a free port, read back through getPort.
		server = new Server(0, new MelteRia(new Prefs()).createFilter());
		// serve loops forever, so it runs on its own thread.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					server.serve();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	private static String fetch(String url, String postBody) throws IOException
	{
		// An explicit proxy overrides the JVM-wide proxy properties that TestHome sets.
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
		// A body makes HttpURLConnection send a POST.
		if(postBody != null)
		{
			connection.setDoOutput(true);
			connection.getOutputStream().write(postBody.getBytes("UTF-8"));
		}
		return TestHome.readAll(connection.getInputStream());
	}

	@Test
	public void uncachedPageIsQueuedAndAnsweredWithGuidePage() throws Exception
	{
		assertTrue(fetch("http://www.queued-site.test/", null).contains("Guide Page"));
		// Queued without the trailing slash.
		int index = Server.REQLIST.indexOf("http://www.queued-site.test");
		assertEquals(Integer.valueOf(1), Server.NUMLIST.get(index));
		fetch("http://www.queued-site.test/", null);
		// Same index: a repeated request raises the count instead of adding an entry.
		assertEquals(Integer.valueOf(2), Server.NUMLIST.get(index));
		// a page below the site is queued without its query, its trailing slash as .html
		fetch("http://www.queued-site.test/news/?id=3", null);
		assertTrue(Server.REQLIST.contains("http://www.queued-site.test/news.html"));
		String mapping = TestHome.read(new File(TestHome.CACHE_FILES, "MappingTable.txt"));
		// Rows pair the host with the client address that the proxy added as X-Client-IP.
		assertEquals("www.queued-site.test,127.0.0.1\nwww.queued-site.test,127.0.0.1\n", mapping);
	}

	@Test
	public void cachedSiteAndPageAreServedFromCache() throws Exception
	{
		// Appends rather than overwrites, keeping the entries from TestHome's copy.
		FileWriter table = new FileWriter(new File(TestHome.CACHE_FILES, "CacheTable.txt"), true);
		table.write("http://www.cached-site.test\nhttp://www.cached-site.test/news.html\n");
		table.close();
		TestHome.write(TestHome.CACHE_FILES + "/www.cached-site.test.html", "cached front page");
		new File(TestHome.CACHE_FILES, "www.cached-site.test").mkdir();
		TestHome.write(TestHome.CACHE_FILES + "/www.cached-site.test/news.html", "cached news page");
		assertEquals("cached front page", fetch("http://www.cached-site.test/", null));
		assertEquals("cached news page", fetch("http://www.cached-site.test/news.html", null));
		assertTrue(!Server.REQLIST.contains("http://www.cached-site.test"));
	}

	@Test
	public void browserBackgroundRequestsGetInvalidPage() throws Exception
	{
		// A favicon, a background update URL and a host with no dot.
		String[] urls = {"http://www.cached-site.test/favicon.ico", "http://clients1.google.com/update", "http://intranet/"};
		for(String url : urls)
			assertTrue(url, fetch(url, null).contains("Invalid Page"));
	}

	@Test
	public void requestToLanServerPassesWithClientAddress() throws Exception
	{
		String answer = fetch(lanServer + "/CacheFiles/InvalidPage.html", "name=value");
		assertTrue(answer.contains("Invalid Page"));
		// Method, body and client address as recorded by TestHome's handler.
		assertEquals("POST", TestHome.lastMethod);
		assertEquals("name=value", TestHome.lastBody);
		assertEquals("127.0.0.1", TestHome.lastClientIp);
	}

	@Test
	public void helpersFindLanCardThroughIwconfig() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures printed output; the original stream is restored in finally.
		System.setOut(new PrintStream(printed, true));
		try
		{
			MelteriaHelper.main(new String[0]);
			org.melteria.MelteriaHelper.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		// Each helper prints the loopback card name "lo".
		assertEquals("Card for LAN:lo\nCard for LAN:lo\n", printed.toString());

		// settings without an ESSID
		String conf = TestHome.read(new File("melteria.conf"));
		try
		{
			// Removes the ESSID line; the calls below must not throw.
			TestHome.write("melteria.conf", conf.replaceAll("ESSID=.*\n", ""));
			MelteriaHelper.loadMelteriaConf();
			org.melteria.MelteriaHelper.loadMelteriaConf();
			MelteriaHelper.getInstance().getIpAddressForLAN();
			org.melteria.MelteriaHelper.getInstance().getIpAddressForLAN();
		}
		finally
		{
			TestHome.write("melteria.conf", conf);
			MelteriaHelper.loadMelteriaConf();
			org.melteria.MelteriaHelper.loadMelteriaConf();
		}
	}
}
