/*
 * Each instance starts a thread that polls CacheTable.txt and, for each newly cached host, pushes
 * a page-ready message to the clients waiting for it. Waiting clients come from MappingTable.txt
 * lines of the form host,clientIp. The push renders the session group named by that address, which
 * ShowNothing registers, while availability briefly holds a link to the page.
 */
package org.melteria;

import com.icesoft.faces.async.render.SessionRenderer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class ShowStatus implements Runnable {
	private volatile String availability = "The page you recently requested is not ready, please wait.   ";
	/**
	 * Count of host entries from the previous pass; only entries past this index count as new,
	 * which relies on the table only growing at its end. Example: 3 entries last pass and 5 now
	 * means indices 3 and 4 are announced.
	 */
	private int oldAmount = 0;
	private Thread statusThread;
	private ArrayList<String> itemList = new ArrayList<String>();
	private static String catalinaHome = MelteriaHelper.getInstance()
			.getCatalinaHome();
	private static String tomcatPort = MelteriaHelper.getInstance()
			.getTomcatPort();
	public static final String IpAddressForLAN = MelteriaHelper.getInstance()
			.getIpAddressForLAN();
	/**
	 * catalinaHome is joined without a separator, so the Catalina_Home setting needs a trailing
	 * slash.
	 */
	private String localroot = catalinaHome + "webapps/";

	public ShowStatus() {
		statusThread = new Thread(this);
		statusThread.start();
	}

	public synchronized String getAvailability() {
		return this.availability;
	}

	public synchronized int getOldAmount() {
		return this.oldAmount;
	}

	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void run() {
		while (true) {
			try {
				while (true) {
					FileReader fr = new FileReader(localroot
							+ "CacheFiles/CacheTable.txt");
					BufferedReader br = new BufferedReader(fr);
					String line;

					while ((line = br.readLine()) != null) {
						if (line.length() < 7)
							continue;
						line = line.substring(7, line.length());
						if (!line.contains("/"))
							itemList.add(line);
					}
					br.close();
					fr.close();

					// notify clients waiting for newly cached pages
					if (itemList.size() > oldAmount) {
						for (int i = oldAmount; i < itemList.size(); i++) {
							line = itemList.get(i);

							String hrefline;
							String htmlLine = escapeHtml(line);

							if (line.endsWith("html")) {
								hrefline = "<a href=\"http://" + IpAddressForLAN
										+ ":" + tomcatPort + "/CacheFiles/" + htmlLine
										+ "\" target=\"_parent\"><b>" + htmlLine
										+ "</b></a>";
							} else {
								// A name without an html ending is linked with .html added, so
								// example.com becomes /CacheFiles/example.com.html, the name the
								// filter gives cached root pages.
								hrefline = "<a href=\"http://" + IpAddressForLAN
										+ ":" + tomcatPort + "/CacheFiles/" + htmlLine
										+ ".html" + "\" target=\"_parent\"><b>"
										+ htmlLine + "</b></a>";
							}

							FileReader fr1 = new FileReader(localroot
									+ "CacheFiles/MappingTable.txt");
							BufferedReader br1 = new BufferedReader(fr1);
							String line1;
							String urlPart;
							String ipPart;
							int index;

							while ((line1 = br1.readLine()) != null) {
								index = line1.indexOf(",");
								if (index < 0)
									continue;
								urlPart = line1.substring(0, index);

								if (urlPart.equals(line)) {
									ipPart = line1.substring(index + 1, line1
											.length());
									availability = hrefline
											+ " is available, you can visit it now!   ";
									// The link is set just before this client's group renders; the
									// reset after each mapping line makes later renders show the
									// waiting text again.
									SessionRenderer.render(ipPart);
									Thread.sleep(10);
								}
								availability = "The page you recently requested is not ready, please wait.   ";
							}
							br1.close();
							fr1.close();
						}
					}
					oldAmount = itemList.size();
					itemList.clear();
					Thread.sleep(10);
				}
			} catch (Exception e) {
				// Any failure, such as a missing table file, is logged, and polling restarts after
				// half a second.
				System.err.println(e.getMessage());
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
				}
			}
		}
	}
}
