/*
 * Loads the Catalina home, Tomcat port and ESSID from ./melteria.conf into static fields on first
 * getInstance, so getInstance must run before the getters return values. It finds the LAN address
 * by parsing iwconfig output to tell interfaces apart by ESSID or "Managed" mode, then looking up
 * that interface's address. getIpAddressForLAN reruns this scan on every call.
 */
package org.sellelia.muffin;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Properties;

public class MelteriaHelper 
{
	private MelteriaHelper() {}
	private static MelteriaHelper melteriaHelper = null;
	private static String CardNameForInternetConnection = null;
	private static String CardNameForLANConnection = null;
	private static String CATALINA_HOME_KEY = "Catalina_Home";
	private static String CATALINA_HOME_VALUE = null;
	private static String TOMCAT_PORT_KEY = "Tomcat_Port_Num";
	private static String TOMCAT_PORT_VALUE = null;
	private static String ESSID_KEY = "ESSID";
	private static String ESSID_VALUE = null;
	
	/**
	 * Creates the instance and loads the configuration on the first call only.
	 */
	public static MelteriaHelper getInstance()
	{
		if( melteriaHelper == null)
		{
			melteriaHelper =new MelteriaHelper();
			loadMelteriaConf();
		}
		return melteriaHelper;
	}
	
	public static void loadMelteriaConf()
	{
		Properties props = new Properties();
		try 
		{
			// Read relative to the working directory; a missing or unreadable file becomes an
			// IllegalStateException.
			FileReader reader = new FileReader("./melteria.conf");
			props.load(reader);
			reader.close();
			CATALINA_HOME_VALUE  = (String) props.get(CATALINA_HOME_KEY);
			TOMCAT_PORT_VALUE = (String) props.get(TOMCAT_PORT_KEY);
			ESSID_VALUE = (String) props.get(ESSID_KEY);
		} 
		catch (FileNotFoundException e){ throw new IllegalStateException(e);} 
		catch (IOException e){ throw new IllegalStateException(e);}	
	}

	public String getCatalinaHome()
	{	
		return CATALINA_HOME_VALUE;
	}
	
	public String getTomcatPort()
	{
		return TOMCAT_PORT_VALUE;
	}
	
	private void analyzeNetworkCard()
	{
		Process command = null;
		try 
		{
			command = Runtime.getRuntime().exec("iwconfig");
			String line;
			BufferedReader in = new BufferedReader(new InputStreamReader(command.getInputStream()));
			while((line = in.readLine()) != null)
			{
				if(line.contains("IEEE"))
				{	
					// Joins the IEEE line with the next line so the ESSID and mode show up
					// together; array[0] is taken as the interface name.
					String targetLine = line + in.readLine();
					String[] array = targetLine.split(" ");
					for(int i = 0; i < array.length; i++)
					{	
						// A token holding the configured ESSID marks the LAN card; otherwise a
						// "Managed" token marks the internet card, and later matches overwrite
						// earlier ones.
						if(ESSID_VALUE != null && array[i].contains(ESSID_VALUE))
						{
							CardNameForLANConnection = array[0];
							System.out.println("Card for LAN:" + CardNameForLANConnection);
						}
						else  if(array[i].contains("Managed"))
						{
							CardNameForInternetConnection = array[0];	
							System.out.println("Card for WWW:" + CardNameForInternetConnection);			
						}
					}
				}
			}
			command.destroy();
		} 
		catch (IOException e) {	e.printStackTrace();}	
	}
	
	/**
	 * Returns the last address listed for the named interface, or null when the name is null, no
	 * interface has that name, or it has no addresses.
	 */
	private String getIpAddressByCardName(String cardName)
	{
		String ip=null;
		if(cardName != null)
		{
			try 
			{
				Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
				while (netInterfaces.hasMoreElements())
				{
					NetworkInterface ni = netInterfaces.nextElement();
					if(ni.getName().equals(cardName))
					{
						Enumeration<InetAddress> ips = ni.getInetAddresses();
						while (ips.hasMoreElements())
						{
							ip = ips.nextElement().getHostAddress();
						}
						return ip;
					}
				} 
			} 
			catch (SocketException e){ e.printStackTrace();}
		}
		return ip;
	}
	
	public String getIpAddressForLAN()
	{
		analyzeNetworkCard();
		return getIpAddressByCardName(CardNameForLANConnection);
	}

	/**
	 * Runs detection and looks up both cards; the addresses are discarded, leaving only the
	 * printed card names.
	 */
	public static void main(String[] arg)
	{
		MelteriaHelper.getInstance().analyzeNetworkCard();
		MelteriaHelper.getInstance().getIpAddressByCardName(CardNameForLANConnection);
		MelteriaHelper.getInstance().getIpAddressByCardName(CardNameForInternetConnection);
	}
}
