/*
 * Accepts client connections and relays each on its own thread. The request is read, tagged with
 * the client's address and passed through the filter, then sent to the host of whatever URL the
 * filter leaves, and the server's reply is copied back unchanged. The one filter instance is
 * shared, so it is called from many threads at once.
 */
package org.sellelia.muffin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import org.sellelia.muffin.filter.MelteRia;

/**
 * The filtering proxy: a thread per client connection reads the request,
 * runs it through the filter and forwards it to the URL the filter left.
 */
public class Server
{
	/** URLs waiting to be cached, and how often each was requested. */
	public static final List<String> REQLIST = new Vector<String>();
	/**
	 * Paired with REQLIST by index; Vector synchronizes each single call.
	 */
	public static final List<Integer> NUMLIST = new Vector<Integer>();

	private ServerSocket serverSocket;
	private RequestFilter filter;

	public Server(int port, RequestFilter filter) throws IOException
	{
		this.serverSocket = new ServerSocket(port);
		this.filter = filter;
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	public void serve() throws IOException
	{
		while(true)
		{
			// accept blocks, so serve only returns by exception.
			final Socket client = serverSocket.accept();
			new Thread("Client " + client.getInetAddress().getHostAddress())
			{
				@Override
				public void run()
				{
					handle(client);
				}
			}.start();
		}
	}

	void handle(Socket client)
	{
		try
		{
			Request request = Request.read(new BufferedInputStream(client.getInputStream()));
			if(request == null)
				return;
			// Set before filtering, so the filter sees it and it is forwarded; an existing header
			// of that name is overwritten.
			request.setHeaderField("X-Client-IP", client.getInetAddress().getHostAddress());
			filter.filter(request);
			URL url = new URL(request.getURL());
			// No port in the URL gives -1, so the scheme's default is used, e.g. 80 for http.
			Socket remote = new Socket(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
			try
			{
				request.setHeaderField("Host", url.getAuthority());
				// Asks the server to close after replying, so the relay loop below ends at end of
				// stream.
				request.setHeaderField("Connection", "close");
				// getFile is path plus query; an empty one becomes "/".
				request.write(remote.getOutputStream(), url.getFile().length() == 0 ? "/" : url.getFile());
				InputStream in = remote.getInputStream();
				OutputStream out = client.getOutputStream();
				byte[] buffer = new byte[8192];
				int numRead;
				while((numRead = in.read(buffer)) != -1)
					out.write(buffer, 0, numRead);
				out.flush();
			}
			finally
			{
				remote.close();
			}
		}
		catch(Exception e)
		{
			// Any failure, including a filter rejection, ends the exchange with only a printed
			// message.
			System.err.println(e.getMessage());
		}
		finally
		{
			try
			{
				client.close();
			}
			catch(IOException e)
			{
				System.err.println(e.getMessage());
			}
		}
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 51966;
		Server server = new Server(port, new MelteRia(new Prefs()).createFilter());
		// Started before serve, which never returns normally.
		new MelteRiaCache("MelteRiaCache").start();
		System.out.println("Proxy listening on port " + server.getPort());
		server.serve();
	}
}
