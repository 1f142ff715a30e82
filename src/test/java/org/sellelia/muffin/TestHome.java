package org.sellelia.muffin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A test Catalina_Home in the tests' working directory with its melteria.conf, a local
 * server standing in for the LAN server (files under webapps/), and one standing in,
 * as this JVM's HTTP proxy, for every site on the Internet (the files of stubs/www,
 * sent without a Content-Length, as many sites send them).
 */
class TestHome
{
	static final File WEBAPPS = new File("webapps");
	static final File CACHE_FILES = new File(WEBAPPS, "CacheFiles");
	static final File SITE = new File(System.getProperty("basedir"), "stubs/www");
	static HttpServer server;
	static String lastMethod;
	static String lastClientIp;
	static String lastBody;

	/**
	 * Synchronized, and returns early once server is set, so several test classes share one setup.
	 */
	static synchronized void start() throws IOException
	{
		if(server != null)
			return;
		// Port 0 picks a free port, read back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				// The request path is resolved under webapps, e.g. /CacheFiles/x.html →
				// webapps/CacheFiles/x.html.
				File file = new File(WEBAPPS, exchange.getRequestURI().getPath());
				lastMethod = exchange.getRequestMethod();
				lastClientIp = exchange.getRequestHeaders().getFirst("X-Client-IP");
				// Recorded before the file check, so a 404 still updates them; each request
				// overwrites the previous values.
				lastBody = readAll(exchange.getRequestBody());
				if(!file.isFile())
				{
					// Length -1 sends no body.
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(file.getName()));
				exchange.sendResponseHeaders(200, data.length);
				exchange.getResponseBody().write(data);
				exchange.close();
			}
		});
		server.start();
		String port = String.valueOf(server.getAddress().getPort());
		CACHE_FILES.mkdirs();
		for(File file : new File(System.getProperty("basedir"), "src/main/CacheFiles").listFiles())
			Files.copy(file.toPath(), new File(CACHE_FILES, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		FileWriter conf = new FileWriter("melteria.conf");
		// The trailing "/" is needed since callers append paths directly, as in getCatalinaHome()
		// + "webapps/".
		conf.write("Catalina_Home=" + new File("").getAbsolutePath() + "/\nTomcat_Port_Num=" + port + "\nESSID=TestLAN\n");
		conf.close();
		final ServerSocket siteSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// Any HttpURLConnection in this JVM without an explicit proxy now goes to siteSocket.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(siteSocket.getLocalPort()));
		new Thread()
		{
			@Override
			public void run()
			{
				while(true)
				{
					try
					{
						Socket client = siteSocket.accept();
						// A proxy request carries the full URL, so only its path picks the file.
						String path = new URL(Request.read(client.getInputStream()).getURL()).getPath();
						// "" or "/" serve index.html.
						File file = new File(SITE, path.length() < 2 ? "index.html" : path);
						OutputStream out = client.getOutputStream();
						if(file.isFile())
						{
							byte[] data = Files.readAllBytes(file.toPath());
							// No Content-Length; the body ends when the socket closes.
							out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + URLConnection.guessContentTypeFromName(file.getName())
									+ "\r\n\r\n").getBytes("ISO-8859-1"));
							out.write(data);
						}
						else
							out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("ISO-8859-1"));
						client.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	static String readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for(int c; (c = in.read()) != -1;)
			body.write(c);
		// Closes the stream after reading to its end; the bytes are decoded as UTF-8.
		in.close();
		return body.toString("UTF-8");
	}

	static void write(String file, String text) throws IOException
	{
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
