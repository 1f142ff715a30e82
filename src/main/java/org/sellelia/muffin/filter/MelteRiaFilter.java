/*
 * Request filter that points browsers at the local cache server on the LAN card's address. Pages
 * listed in CacheTable.txt are rewritten to their cached copy; other pages get a guide page while
 * the URL is queued for caching. For a bare host it also appends host,clientIp to
 * MappingTable.txt, which ShowStatus reads to notify that client later. URLs that
 * IsBrowserSentRequest flags get an invalid-page response.
 */
package org.sellelia.muffin.filter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;

import org.sellelia.muffin.FilterException;
import org.sellelia.muffin.MelteriaHelper;
import org.sellelia.muffin.Prefs;
import org.sellelia.muffin.Request;
import org.sellelia.muffin.RequestFilter;
import org.sellelia.muffin.Server;

public class MelteRiaFilter implements RequestFilter {
	Prefs prefs;
	MelteRia factory;

	private static String catalinaHome = MelteriaHelper.getInstance()
			.getCatalinaHome();
	private static String tomcatPort = MelteriaHelper.getInstance()
			.getTomcatPort();
	public static final String IpAddressForLAN = MelteriaHelper.getInstance()
			.getIpAddressForLAN();
	public static final String LOCALROOT = catalinaHome + "webapps/CacheFiles/";

	MelteRiaFilter(MelteRia factory) {
		this.factory = factory;
	}

	@Override
	public void setPrefs(Prefs prefs) {
		this.prefs = prefs;
	}

	@Override
	public void filter(Request request) throws FilterException {

		// requests already aimed at the local cache server pass through
		if(request.getURL().startsWith("http://" + IpAddressForLAN))
			return;

		String urlstr = request.getURL();

		try {
			String path = new URL(urlstr).getPath();

			if(urlstr.contains("?"))
			{
				int questionMarkIndex=urlstr.indexOf("?");
				urlstr=urlstr.substring(0,questionMarkIndex);
			}

			boolean changeUrl = false;
			if (path.length() == 1 && urlstr.endsWith("/")) {
				urlstr = urlstr.substring(0, urlstr.length() - 1);
				changeUrl = true;
			}
			if (path.length() > 1 && urlstr.endsWith("/")) {
				urlstr = urlstr.substring(0, urlstr.length() - 1) + ".html";
			}
			
			if (IsBrowserSentRequest(urlstr)) {
				request.setURL("http://" + IpAddressForLAN + ":" + tomcatPort
						+ "/CacheFiles/InvalidPage.html");
			}

			else if (!IsNonHTML(urlstr)) {
				FileReader fr = new FileReader(LOCALROOT + "CacheTable.txt");
				BufferedReader br = new BufferedReader(fr);
				boolean found = false;
				String line;
				// The whole file is read, and only an exact match with the full URL, scheme
				// included, sets found.
				while ((line = br.readLine()) != null) {
					if (urlstr.equals(line)) {
						found = true;
					}
				}
				br.close();
				fr.close();
				if (found) {
					if (changeUrl)
						urlstr = urlstr + ".html";
					urlstr = urlstr.replace("http://", "http://"
							+ IpAddressForLAN + ":" + tomcatPort
							+ "/CacheFiles/");
					request.setURL(urlstr);
					return;
				}

				else {
					request.setURL("http://" + IpAddressForLAN + ":"
							+ tomcatPort + "/CacheFiles/" + "GuidePage.html");
					AddToWaitingList(urlstr);
					// strip the leading "http://"
					urlstr = urlstr.substring(7);
					// Only bare hosts are mapped, matching the entries ShowStatus watches; the
					// client address comes from the X-Client-IP header.
					if (!urlstr.contains("/"))
						AddToMappingTable(urlstr, request
								.getHeaderField("X-Client-IP"));
					return;
				}
			}

			else {
				request.setURL("http://" + IpAddressForLAN + ":" + tomcatPort
						+ "/CacheFiles/InvalidPage.html");
			}
		} catch (Exception e) {
			// Errors are only logged, so the request keeps whatever URL it had when the error
			// occurred.
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Server.REQLIST and Server.NUMLIST serve as parallel lists of URL and request count: a new
	 * URL gets count 1, and a second request for it raises the count to 2.
	 */
	public static void AddToWaitingList(String urlstr) {
		try {
			if (!Server.REQLIST.contains(urlstr)) {
				Server.REQLIST.add(urlstr);
				Server.NUMLIST.add(Integer.valueOf(1));
			} else {
				Server.NUMLIST
						.set(Server.REQLIST.indexOf(urlstr),
								Integer.valueOf(Server.NUMLIST.get(
										Server.REQLIST.indexOf(urlstr))
										.intValue() + 1));
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Returns false for URLs that contain a dot and match none of the listed background hosts or
	 * favicon.ico; every other URL, including one without a dot, returns true and gets
	 * InvalidPage.html.
	 */
	public boolean IsBrowserSentRequest(String url) {
		if (url.contains(".")
				&& !(url.contains("http://fxfeeds.mozilla.com")
				|| url.contains("addons.mozilla.org")
				|| url.endsWith("favicon.ico")
				|| url.contains("clients1.google.com")
				|| url.contains("clients2.google.com")
				|| url.contains("clients3.google.com")
				|| url.contains("clients4.google.com")
				|| url.contains("clients5.google.com")
				|| url.contains("tools.google.com")
				|| url.contains("http://safebrowsing.clients.google.com")
				|| url.contains("http://sitecheck2.opera.com")
				|| url.contains("http://alert.services.conduit.com/Alerts/AlertService.asmx")
				|| url.contains("http://l.yimg.com/a/combo") || url
					.contains("b.scorecardresearch.com/b")))
			return false;
		else
			return true;
	}

	public boolean IsNonHTML(String url) {
		return false;
	}

	public void AddToMappingTable(String strUrl, String strIP) {
		try {
			// The file is opened in append mode, so each waiting request adds a line and earlier
			// records remain.
			FileWriter fw = new FileWriter(LOCALROOT + "MappingTable.txt", true);
			PrintWriter out = new PrintWriter(fw);
			String record = strUrl + "," + strIP;
			out.println(record);
			out.close();
			fw.close();
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}
}
