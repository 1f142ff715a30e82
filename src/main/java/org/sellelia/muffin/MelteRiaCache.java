/*
 * Runs as a background thread that mirrors web pages into a local folder served by Tomcat, so they
 * can be browsed over the LAN. The run loop takes requests from the shared Server.REQLIST/NUMLIST
 * lists first, then same-site sub-pages found while parsing, and passes each to cache. cache
 * reloads the already-fetched URLs from CacheTable.txt and parses the page with parseURL, which
 * rewrites src and href links to point at the local copy and collects resources. It then downloads
 * each collected resource and, on success, appends to CacheTable.txt and GuidePage.html. The
 * instance fields carry state between these calls.
 */
package org.sellelia.muffin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class MelteRiaCache extends Thread
{
	private static String catalinaHome = MelteriaHelper.getInstance().getCatalinaHome();
	/**
	 * No separator is inserted here, so the configured Catalina home must already end with one.
	 */
	public  static final String LOCALROOT = catalinaHome + "webapps/CacheFiles/";
  private static String tomcatPort = MelteriaHelper.getInstance().getTomcatPort();        //Port number
  public  static final String IpAddressForLAN = MelteriaHelper.getInstance().getIpAddressForLAN();
  public  static final String VISITPATH = "http://"+IpAddressForLAN+":"+tomcatPort+"/CacheFiles/";
  /**
   * Resources found on the page now being cached that still need downloading; after a successful
   * cache call they are appended to CacheTable.txt.
   */
  ArrayList<String> urlList = new ArrayList<String>();
  /**
   * URLs already cached, loaded from CacheTable.txt plus those downloaded during this call, used
   * to skip duplicates.
   */
  ArrayList<String> allUrlList = new ArrayList<String>();
  /**
   * Same-site .html pages found on top-level requests; run processes them only when REQLIST is
   * empty.
   */
  ArrayList<String> subLink = new ArrayList<String>();
  /**
   * Cleared by parseURL on any exception; cache skips downloading when it is false.
   */
  boolean parseSuccess = true;
  /**
   * Cleared by downloadContent only on network failures, which stops the download loop in cache.
   */
  boolean downloadSuccess = true;
  /**
   * The URL being cached, with any trailing slash removed by cache.
   */
  String initialUrl;

  MelteRiaCache(String str)
  {
    super(str);
  }

  @Override
  public void run()
  {
    try
    {
      while(true)
      {
        int listLength;
        if((listLength = Server.REQLIST.size()) != 0)
        {
          // Copies each request and its count into a row as strings so each pair stays together
          // while sorting; only the first row after sorting is cached in this pass.
          String[][] queueArray = new String[listLength][2];
          for(int i=0; i<listLength; i++)
          {
            queueArray[i][0] = Server.REQLIST.get(i);
            queueArray[i][1] = Server.NUMLIST.get(i).toString();
          }
          Arrays.sort(queueArray, new TwoDimArrayComparator());        
          for(int i=0; i<listLength; i++)
          {
            for(int j=0; j<2; j++) System.out.print(queueArray[i][j]+"\t");
            System.out.println();
          }
          System.out.println("The length of the queue is " + listLength + "\n\n");
          if (isInternetReachable())
          {
            int oldQueueSize = listLength;
            // cache removes the request from REQLIST only on success, so an unchanged size is
            // taken as failure: the request is tried once more and then dropped, so one failing
            // URL cannot hold the queue.
            cache(queueArray[0][0], false);
            if(Server.REQLIST.size() == oldQueueSize)
            {
              cache(queueArray[0][0], false);            
              if(Server.REQLIST.size() == oldQueueSize)
              {
                int deletePosition = Server.REQLIST.indexOf(queueArray[0][0]);
                if(deletePosition != -1) 
                {
                  Server.REQLIST.remove(deletePosition);
                  Server.NUMLIST.remove(deletePosition);
                }
              }              
            }
            System.out.println("The length of the queue is " + Server.REQLIST.size() + "\n");
          }
          else
          {
            System.out.println("Internet is currently unreachable. Please wait.");
            Thread.sleep(500);
          }
        }
        else if (subLink.size() != 0)
        {
          if (isInternetReachable())
          {
            int subOldSize = subLink.size();
            cache(subLink.get(0), true);
            // On success cache has already removed index 0; otherwise the failed sub-page is
            // discarded without a retry.
            if(subLink.size() == subOldSize) subLink.remove(0);
          }
          else
          {
            System.out.println("Internet is currently unreachable. Pleasw wait.");
            Thread.sleep(500);
          }
        }
        else 
        {
          System.out.println("There is no request in the queue.");
          Thread.sleep(500);
        }
      }
    } 
    catch (Exception e)
    {
       System.err.println(e.getMessage());
    }
  }

  /**
   * Treats a successful DNS lookup of a fixed host as reachability, then always waits two seconds,
   * which also paces every pass of the run loop.
   */
  public boolean isInternetReachable()
  {
    boolean isReachable = false;
    try
    {
      InetAddress.getByName("www.google.com");
      isReachable = true;
    }
    catch (UnknownHostException e)
    {
      isReachable = false;
    }

    try
    {
      Thread.sleep(2000);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }

    return isReachable;
  }

  void cache(String url, boolean isSubLink) 
  {
    long start = System.currentTimeMillis();
    this.initialUrl = url;
    parseSuccess = true;
    downloadSuccess = true;
    if(initialUrl.endsWith("/")) initialUrl = initialUrl.substring(0, initialUrl.length()-1);
    // Rebuilds the duplicate list from disk; allUrlList is cleared after each parsed page so the
    // reload does not pile up copies.
    importURLLIST();
    parseURL(initialUrl, isSubLink);
    if (parseSuccess)
    {
      for (int i=0; i<urlList.size(); i++)
      {
        downloadContent(urlList.get(i));
        // Stops at the first download that reports a network failure; the lists are then cleared
        // and nothing is recorded.
        if(!downloadSuccess) break ;            
      }
      if (downloadSuccess)
      {
        long end = System.currentTimeMillis();
        double seconds = ((double)(end-start))/1000; 
        // Records the page itself; for non-HTML pages parseURL has already put it in urlList.
        if(!urlList.contains(initialUrl)) urlList.add(initialUrl);
        createCacheTable();
        createWebsiteTable();
       
        urlList.clear();
        allUrlList.clear();
        System.out.println("\n"+ initialUrl + " is cached successfully in " + seconds + " seconds");
        if(!isSubLink) 
        {
          int deletePosition = Server.REQLIST.indexOf(initialUrl);
          if(deletePosition != -1) 
          {
            Server.REQLIST.remove(deletePosition);
            Server.NUMLIST.remove(deletePosition);
          }
        }
        else subLink.remove(0);
      }
      else 
      {
          urlList.clear();
          allUrlList.clear();
          System.out.println("\nFailed to cache " + initialUrl);
      }
    }
    else 
    {
      System.out.println("\nFailed to cache " + initialUrl);     
    }
  }

  /**
   * A missing CacheTable.txt, as on a first run, is only logged and leaves allUrlList as it was.
   */
  void importURLLIST()
  {
    try
    {
      FileReader fr = new FileReader(LOCALROOT + "CacheTable.txt");
      BufferedReader br = new BufferedReader(fr);
      String line;
      while((line = br.readLine()) != null)
      {
        allUrlList.add(line);
      }
      br.close();
      fr.close();
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
    }
  }
  
  /**
   * Rejects any relative path that leaves LOCALROOT after canonicalisation, such as one whose ../
   * segments climb above the root; callers build it from the URL host and path.
   */
  private static File cacheFile(String relative) throws IOException
  {
    String root = new File(LOCALROOT).getCanonicalPath() + File.separator;
    File file = new File(LOCALROOT + relative);
    if(!file.getCanonicalPath().startsWith(root))
      throw new IOException("Invalid cache path: " + relative);
    return file;
  }

  /**
   * Fetches the page; an HTML page is stored as a rewritten copy and its resources and sub-pages
   * are queued, while anything else only queues its own URL for downloadContent.
   */
  void parseURL(String initialUrl, boolean isSub)
  {
    try
    {
      URL url = new URL(initialUrl);
      URLConnection connection = url.openConnection();
      connection.setReadTimeout(2000); 
      BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
      String type = connection.getContentType().toLowerCase();
      int contentLength = 0;
      // When the server sends no length (-1), 8192 bytes is used as the read buffer size.
      if(connection.getContentLength() != -1) contentLength = connection.getContentLength();
      else contentLength = 8192;
      if(type.startsWith("text/html"))
      {
        File cache = null;
        String host = url.getHost();
        String path = url.getPath();
        String root = url.getProtocol() + "://" + url.getAuthority();
        String folder = path.equals("") ? initialUrl : initialUrl.substring(0, initialUrl.lastIndexOf("/"));
        if(path.equals(""))
        {
          cache = cacheFile(host + ".html");
        }
        else if(path.endsWith(".html"))
        {
          cache = cacheFile(host + "/" + path);
        }
        else
        {
          cache = cacheFile(host + "/" + path + ".html");
        }
        cache.getParentFile().mkdirs();
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(cache), "ISO-8859-1"));
        
        // Reads the body in buffer-sized chunks decoded as ISO-8859-1, which maps each byte to one
        // character so bytes come back unchanged when written with the same charset.
        byte[] buffer = new byte[contentLength];
        int numRead = in.read(buffer);
        String content =  new String(buffer, 0, numRead, "ISO-8859-1");
        while(numRead != -1)
        {
          numRead = in.read(buffer);
          if(numRead != -1)
          {
            String newContent = new String(buffer, 0, numRead, "ISO-8859-1");
            content += newContent;
          }
        }
        in.close();

        int indexBegin = content.toLowerCase().indexOf("</head>");        
        // Insertion point just after "</head>" (7 characters), or the start of the page if there
        // is none.
        indexBegin = indexBegin < 0 ? 0 : indexBegin + 7;        
        //html code for adding status bar for each web page
        content = content.substring(0, indexBegin) +"<iframe src =\"http://"+IpAddressForLAN+":"+
                        tomcatPort+"/StatusBar/statusICE.iface" +
                        "\" width=\"100%\" height=\"40\" scrolling=\"auto\" style=\"background-color: #EEEEEE\"><p>Your browser does not support iframes.</p></iframe>"+ content.substring(indexBegin);
        String lowerCaseContent = content.toLowerCase();
        String modifiedContent = "";
        int indexFront = 0;
        int indexBack = 0;
        // Scans src=" attributes on the lowercased copy, whose indices line up with content; the
        // text up to and including the opening quote is copied, then the URL value is resolved and
        // written.
        while((indexFront = lowerCaseContent.indexOf("src=\"",indexFront)) != -1)
        {
          indexFront += 5;
          modifiedContent += content.substring(indexBack, indexFront);
          indexBack = lowerCaseContent.indexOf("\"",indexFront);
          String contentUrl = content.substring(indexFront, indexBack);
          if(!contentUrl.contains("://"))
          {
            if(contentUrl.startsWith("/"))
            {
              contentUrl = root + contentUrl;
            }
            else if(contentUrl.startsWith("../"))
            {
              contentUrl = initialUrl + contentUrl.substring(2);
            }
            else 
            {
              contentUrl = folder +"/"+ contentUrl;
            }
          }
          // Query strings are dropped, so the local copy is stored by path alone.
          if(contentUrl.contains("?"))
          {
            int qMark = contentUrl.indexOf("?");
            contentUrl = contentUrl.substring(0, qMark);
          }
          if(contentUrl.endsWith("/")) contentUrl=contentUrl.substring(0,contentUrl.length()-1);
          boolean belongType = (contentUrl.endsWith(".css") || contentUrl.endsWith(".js") || contentUrl.endsWith(".xml") || contentUrl.endsWith(".html") 
          || contentUrl.endsWith(".ico") || contentUrl.endsWith(".bmp") || contentUrl.endsWith(".gif") || contentUrl.endsWith(".jpg") 
          || contentUrl.endsWith(".jpeg") || contentUrl.endsWith(".tif") || contentUrl.endsWith(".png") || contentUrl.endsWith(".tiff") 
          || contentUrl.endsWith(".svg") ||contentUrl.endsWith(".swf") || contentUrl.endsWith(".CSS") || contentUrl.endsWith(".JS") || contentUrl.endsWith(".XML") || contentUrl.endsWith(".HTML") 
          || contentUrl.endsWith(".ICO") || contentUrl.endsWith(".BMP") || contentUrl.endsWith(".GIF") || contentUrl.endsWith(".JPG") 
          || contentUrl.endsWith(".JPEG") || contentUrl.endsWith(".TIF") || contentUrl.endsWith(".PNG") || contentUrl.endsWith(".TIFF") 
          || contentUrl.endsWith(".SVG") || contentUrl.endsWith(".SWF") );         
          // Only absolute http URLs of a listed type, with no quote, semicolon or parenthesis, are
          // queued and pointed at the local copy; anything else is written back in its resolved
          // form.
          if(contentUrl.startsWith("http://") && !contentUrl.contains(";")  && !contentUrl.contains("'")&& !contentUrl.contains("\"") && !contentUrl.contains("(") 
          && !contentUrl.contains(")") && belongType )
          {
            boolean alreadyExist = urlList.contains(contentUrl) || allUrlList.contains(contentUrl);
            boolean isIniUrl = contentUrl.equalsIgnoreCase(initialUrl);
            // Skips URLs already queued or cached and the page itself, but the link is still
            // rewritten.
            if(!alreadyExist && !isIniUrl) urlList.add(contentUrl);
            modifiedContent += contentUrl.replace("http://", VISITPATH);
          }
          else modifiedContent += contentUrl; 
        }
        // Appends the text after the last closing quote; with no src matches indexBack is 0 and
        // the whole content is kept.
        modifiedContent += content.substring(indexBack);
        String lowerCaseHref = modifiedContent.toLowerCase();
        String hrefContent = "";
        int hrefFront = 0;
        int hrefBack = 0;

        // Second pass over the src-rewritten text for href=" attributes, resolving each link the
        // same way.
        while((hrefFront = lowerCaseHref.indexOf("href=\"",hrefFront)) != -1)
        {
          hrefFront += 6 ;
          hrefContent = hrefContent + modifiedContent.substring(hrefBack,hrefFront);
          hrefBack = lowerCaseHref.indexOf("\"",hrefFront);
          String hrefUrl = modifiedContent.substring(hrefFront,hrefBack);

          if(!hrefUrl.contains("://"))
          {
            if(hrefUrl.startsWith("/"))
			{
              hrefUrl = root + hrefUrl;
            }
            else if(hrefUrl.startsWith("../"))
            {
              hrefUrl = initialUrl + hrefUrl.substring(2);
            }
            else 
            {
              hrefUrl = folder +"/"+ hrefUrl;
            }
          }
          if(hrefUrl.contains("?"))
          {
            int qMark = hrefUrl.indexOf("?");
            hrefUrl = hrefUrl.substring(0, qMark);
          }
          if(hrefUrl.endsWith("/")) hrefUrl=hrefUrl.substring(0,hrefUrl.length()-1);
          // Stylesheets and icons are fetched like other resources and pointed at the local copy.
          if(hrefUrl.endsWith(".css") || hrefUrl.endsWith(".ico"))
          {
            boolean alreadyExist = urlList.contains(hrefUrl) || allUrlList.contains(hrefUrl);
            boolean isIniUrl = hrefUrl.equalsIgnoreCase(initialUrl);
            if(!alreadyExist && !isIniUrl) urlList.add(hrefUrl);
            hrefContent = hrefContent + hrefUrl.replace("http://", VISITPATH);
          }
          else if (hrefUrl.startsWith(initialUrl) && !hrefUrl.contains(";") &&  !hrefUrl.contains("'")  && !hrefUrl.contains("\"") && 
              !hrefUrl.contains("(")  && !hrefUrl.contains(")") && !hrefUrl.contains(".php") && hrefUrl.endsWith(".html"))
          {
            if(!isSub)
            {
              boolean alreadyExist = urlList.contains(hrefUrl) || allUrlList.contains(hrefUrl);
              boolean isIniUrl = hrefUrl.equalsIgnoreCase(initialUrl);
              if(!alreadyExist && !isIniUrl) subLink.add(hrefUrl);
              hrefContent = hrefContent + hrefUrl;
            }
            else hrefContent = hrefContent + hrefUrl; 
          }
          else hrefContent = hrefContent + hrefUrl;    
        }   
        hrefContent = hrefContent + modifiedContent.substring(hrefBack);
        pw.println(hrefContent);
        pw.close();
      }
      else
      {
        in.close();
        // A non-HTML page is fetched as an ordinary resource by cache.
        urlList.add(initialUrl);
      }
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
      parseSuccess = false;
    }
  }

  /**
   * Saves one resource under LOCALROOT/host/path: non-text bodies as raw bytes, text bodies
   * round-tripped through ISO-8859-1; each saved link is added to allUrlList.
   */
  void downloadContent(String link)
  {
    try
    {
      URL url = new URL(link);
      URLConnection connection = url.openConnection();
      connection.setReadTimeout(2000); 
      BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
      String type = connection.getContentType().toLowerCase();
      int contentLength = 0;
      if(connection.getContentLength() != -1) contentLength = connection.getContentLength();
      else contentLength = 8192;
      String host = url.getHost();
      String path = url.getPath();
      File cache = null;
      if(!type.startsWith("text"))
      {
        cache = cacheFile(host + "/" + path);
        cache.getParentFile().mkdirs();
        byte[] buffer = new byte[contentLength];
        int offset = 0;
        int numRead = 0;
        // With a known length reads exactly that many bytes; with an unknown length reads to end
        // of stream, doubling the buffer whenever it fills, e.g. 8192 to 16384.
        while (offset < contentLength || connection.getContentLength() == -1)
        {
          if (offset == buffer.length) buffer = Arrays.copyOf(buffer, buffer.length * 2);
          numRead = in.read(buffer, offset, buffer.length - offset);
          if (numRead == -1) break;
          offset += numRead;
        }
        in.close();
        FileOutputStream out = new FileOutputStream(cache);
        out.write(buffer, 0, offset);
        out.flush();
        out.close();
        allUrlList.add(link);
      }
      else
      {
        cache = cacheFile(host + "/" + path);
        cache.getParentFile().mkdirs();

        PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(cache), "ISO-8859-1"));
        byte[] buffer = new byte[contentLength];
        int numRead = in.read(buffer);
        // An empty text body leaves the new file empty and the link unrecorded.
        if(numRead >= 0)
        {
          String content =  new String(buffer, 0, numRead, "ISO-8859-1");
          while(numRead != -1)
          {
            numRead = in.read(buffer);
            if(numRead != -1)
            {
              String newContent = new String(buffer, 0, numRead, "ISO-8859-1");
              content += newContent;
            }
          }
          in.close();

          pw.println(content);
          pw.close();
          allUrlList.add(link);
        }
      }
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
      // Only "No route to host" or messages containing "time" abort the page; other errors, such
      // as a missing resource, are logged and skipped.
      if (e.getMessage().startsWith("No route to host") || e.getMessage().contains("time"))
      {
        downloadSuccess = false;
      }
    }
  }

  /**
   * Appends urlList, one URL per line, which importURLLIST reads back on the next cache call.
   */
  void createCacheTable()
  {
    try
    {
      FileWriter fw = new FileWriter(LOCALROOT + "CacheTable.txt", true);
      PrintWriter out = new PrintWriter(fw);
      int listSize = urlList.size();
      for(int j=0; j<listSize; j++)
      {
        out.println(urlList.get(j));
      }
      out.close();
      fw.close();
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
    }
  }

  /**
   * Adds a link to the guide page for site-root requests only.
   */
  void createWebsiteTable()
  {
    try
    {
      FileWriter fw = new FileWriter(LOCALROOT + "GuidePage.html", true);
      PrintWriter out = new PrintWriter(fw);
      String entry = initialUrl.substring(7);
      // Escapes the text before it is placed in both the link and its label.
      entry = entry.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
      if(!entry.contains("/"))
      {
        if(entry.endsWith("html")) entry = "<a href=\"http://" + IpAddressForLAN + ":" + tomcatPort + "/CacheFiles/" + entry + "\">"+entry+"</a>" + "<br/>"; 
        else entry = "<a href=\"http://" + IpAddressForLAN + ":" + tomcatPort + "/CacheFiles/" + entry + ".html" + "\">"+entry+"</a>" + "<br/>";
        out.println(entry);            
      }
      out.close();
      fw.close();
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
    } 
  }

}
