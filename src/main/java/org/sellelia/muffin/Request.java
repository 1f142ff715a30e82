/*
 * Parses one HTTP request from a byte stream and writes it back out: read() takes the request
 * line, then header lines up to the first empty one, then exactly Content-Length body bytes.
 * getHeaderField and setHeaderField search and edit the stored headers, and write() sends them in
 * the same stored order.
 */
package org.sellelia.muffin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * One HTTP request read from a client: the request line, the headers and the body.
 */
public class Request
{
	private String method;
	private String url;
	private String protocol;
	/**
	 * Each entry is {name, value}; arrival order is kept and repeated names stay as separate
	 * entries.
	 */
	private ArrayList<String[]> headers = new ArrayList<String[]>();
	private byte[] body = new byte[0];

	/** Reads a request; returns null when the client sent nothing. */
	public static Request read(InputStream in) throws IOException
	{
		String line = readLine(in);
		if(line == null || line.length() == 0)
			return null;
		String[] parts = line.split(" ");
		if(parts.length != 3)
			throw new IOException("Bad request line: " + line);
		Request request = new Request();
		request.method = parts[0];
		request.url = parts[1];
		request.protocol = parts[2];
		while((line = readLine(in)) != null && line.length() > 0)
		{
			int colon = line.indexOf(':');
			// Lines without a colon, or starting with one, are skipped.
			if(colon > 0)
				request.headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
		}
		String length = request.getHeaderField("Content-Length");
		if(length != null)
		{
			// With no Content-Length the body stays empty; a non-numeric value makes parseInt
			// throw.
			request.body = new byte[Integer.parseInt(length)];
			int offset = 0;
			while(offset < request.body.length)
			{
				// read may return fewer bytes than asked, hence the loop until the array is full.
				int numRead = in.read(request.body, offset, request.body.length - offset);
				if(numRead == -1)
					throw new IOException("Request body cut short");
				offset += numRead;
			}
		}
		return request;
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Reads one byte at a time up to LF; CR is dropped wherever it occurs in the line.
		while((c = in.read()) != -1 && c != '\n')
		{
			if(c != '\r')
				line.write(c);
		}
		// null only at end of stream before any byte, so a last line without LF is still returned.
		if(c == -1 && line.size() == 0)
			return null;
		return line.toString("ISO-8859-1");
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public String getHeaderField(String name)
	{
		for(String[] header : headers)
		{
			// Case-insensitive; the first match wins, and setHeaderField likewise changes only the
			// first.
			if(header[0].equalsIgnoreCase(name))
				return header[1];
		}
		return null;
	}

	public void setHeaderField(String name, String value)
	{
		for(String[] header : headers)
		{
			if(header[0].equalsIgnoreCase(name))
			{
				header[1] = value;
				return;
			}
		}
		headers.add(new String[] {name, value});
	}

	/** Writes the request to a server, with the path in place of the full URL. */
	public void write(OutputStream out, String path) throws IOException
	{
		StringBuilder head = new StringBuilder();
		head.append(method).append(' ').append(path).append(' ').append(protocol).append("\r\n");
		for(String[] header : headers)
			head.append(header[0]).append(": ").append(header[1]).append("\r\n");
		head.append("\r\n");
		out.write(head.toString().getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}
}
