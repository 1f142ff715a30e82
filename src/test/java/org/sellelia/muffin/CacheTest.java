/*
 * Runs the cache worker against the test sites. Two sites are queued, one of them requested twice,
 * and the test waits until both are in the cache table. It then checks their order, the rewritten
 * front-page and sub-page markup, the copied files and the guide page. A second worker then
 * rebuilds the guide page from a URL carrying markup.
 */
package org.sellelia.muffin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.sellelia.muffin.filter.MelteRiaFilter;

/** The cache worker as the proxy's start creates it, fetching from the stand-in sites. */
public class CacheTest
{
	@Test
	public void workerCachesMostRequestedSiteFirstWithItsFilesAndSubPages() throws Exception
	{
		TestHome.start();
		MelteRiaFilter.AddToWaitingList("http://www.other-site.test");
		MelteRiaFilter.AddToWaitingList("http://www.sample-site.test");
		// Two requests against one for other-site, so sample-site should be cached first.
		MelteRiaFilter.AddToWaitingList("http://www.sample-site.test");
		new MelteRiaCache("MelteRiaCache").start();
		File cacheTable = new File(TestHome.CACHE_FILES, "CacheTable.txt");
		// Waits up to 60 × 0.5 s = 30 s for the last expected entry.
		for(int i = 0; i < 60 && !TestHome.read(cacheTable).contains("http://www.other-site.test/page2.html"); i++)
			Thread.sleep(500);
		// The queue is drained once the worker has fetched every entry.
		assertTrue(Server.REQLIST.isEmpty());
		List<String> cached = Arrays.asList(TestHome.read(cacheTable).split("\n"));
		assertTrue(cached.toString(), cached.containsAll(Arrays.asList("http://www.sample-site.test/logo.png",
				"http://www.sample-site.test/style.css", "http://www.sample-site.test", "http://www.sample-site.test/page2.html")));
		assertTrue(cached.indexOf("http://www.sample-site.test") < cached.indexOf("http://www.other-site.test"));

		String visit = MelteRiaCache.VISITPATH + "www.sample-site.test/";
		String front = TestHome.read(new File(TestHome.CACHE_FILES, "www.sample-site.test.html"));
		// The front page gets a status-bar iframe pointing at the LAN server's port from
		// melteria.conf.
		assertTrue(front, front.contains("</head><iframe src =\"http://127.0.0.1:" + TestHome.server.getAddress().getPort() + "/StatusBar/statusICE.iface\""));
		assertTrue(front, front.contains("src=\"" + visit + "logo.png\"") && front.contains("href=\"" + visit + "style.css\""));
		// Binary files must be stored byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(TestHome.SITE, "logo.png").toPath()),
				Files.readAllBytes(new File(TestHome.CACHE_FILES, "www.sample-site.test/logo.png").toPath()));
		assertTrue(new File(TestHome.CACHE_FILES, "www.sample-site.test/style.css").isFile());
		// Read as ISO-8859-1 so the accented byte compares as one char.
		String page2 = new String(Files.readAllBytes(new File(TestHome.CACHE_FILES, "www.sample-site.test/page2.html").toPath()), "ISO-8859-1");
		assertTrue(page2.contains("statusICE.iface") && page2.contains("caf\u00e9"));
		// a sub-page's root-relative and relative links lead to the site's files
		assertTrue(page2, page2.contains("href=\"" + visit + "style.css\"") && page2.contains("href=\"http://www.sample-site.test/index.html\"")
				&& page2.contains("src=\"" + visit + "logo.png\" alt=\"logo\"><img src=\"" + visit + "logo.png\""));
		File guidePage = new File(TestHome.CACHE_FILES, "GuidePage.html");
		assertTrue(TestHome.read(guidePage).contains("<a href=\"" + MelteRiaCache.VISITPATH + "www.sample-site.test.html\">www.sample-site.test</a>"));

		// markup in a requested URL is shown as text in the guide page
		MelteRiaCache worker = new MelteRiaCache("GuidePage");
		worker.initialUrl = "http://www.sample-site.test#<b>";
		worker.createWebsiteTable();
		assertTrue(TestHome.read(guidePage).contains(">www.sample-site.test#&lt;b&gt;</a>"));
	}
}
