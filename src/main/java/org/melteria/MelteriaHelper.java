/*
 * Reads settings from melteria.conf and finds which wireless card serves the local network, so
 * that other classes can build links to the local Tomcat cache server. getInstance loads the
 * settings once into static fields. getIpAddressForLAN then runs iwconfig to choose the cards and
 * resolves the LAN card's address through NetworkInterface. Settings and card names are static, so
 * every caller sees the values from the latest load or scan.
 */
package org.melteria;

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

public class MelteriaHelper {

	private MelteriaHelper() {
	}

	private static MelteriaHelper melteriaHelper = null;
	/**
	 * Interface names chosen by analyzeNetworkCard; they stay null until a scan finds a matching
	 * card, and no later scan resets them.
	 */
	private static String CardNameForInternetConnection = null;
	private static String CardNameForLANConnection = null;

	private static String CATALINA_HOME_KEY = "Catalina_Home";
	private static String CATALINA_HOME_VALUE = null;

	private static String TOMCAT_PORT_KEY = "Tomcat_Port_Num";
	private static String TOMCAT_PORT_VALUE = null;

	private static String ESSID_KEY = "ESSID";
	private static String ESSID_VALUE = null;

	/**
	 * The first call builds the instance and loads the settings; a missing or unreadable file
	 * surfaces here as an IllegalStateException.
	 */
	public static MelteriaHelper getInstance() {
		if (melteriaHelper == null) {
			melteriaHelper = new MelteriaHelper();
			loadMelteriaConf();
		}
		return melteriaHelper;
	}
	
	public static void loadMelteriaConf()
	{
		Properties p = new Properties(); 
		try {
			// The path is relative, so the file is looked up in the process's working directory; a
			// key absent from the file leaves its value null.
			FileReader reader = new FileReader("./melteria.conf");
			p.load(reader);
			reader.close();
			CATALINA_HOME_VALUE = (String)p.get(CATALINA_HOME_KEY);
			TOMCAT_PORT_VALUE = (String)p.get(TOMCAT_PORT_KEY);
			ESSID_VALUE = (String)p.get(ESSID_KEY);
			}
		catch (FileNotFoundException e) {
				throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getCatalinaHome() {
		return CATALINA_HOME_VALUE;
	}
	
	public String getTomcatPort() {
		return TOMCAT_PORT_VALUE;
	}

	private void analyzeNetworkCard() {
		Process command;
		try {
			command = Runtime.getRuntime().exec("iwconfig");
			BufferedReader in = new BufferedReader(new InputStreamReader(
					command.getInputStream()));

			String line;

			while ((line = in.readLine()) != null) {
				if (line.contains("IEEE")) {
					// The line after the IEEE line is appended so that fields on both lines are
					// searched together; the first space-separated token is taken as the interface
					// name.
					String targetLine = line + in.readLine();

					// the card on the configured ESSID serves the LAN, a managed card the internet
					String[] array = targetLine.split(" ");
					for (int i = 0; i < array.length; i++) {
						if (ESSID_VALUE != null && array[i].contains(ESSID_VALUE)) {
							CardNameForLANConnection = array[0];
							System.out
									.println("Card for LAN:" + CardNameForLANConnection);
						} else {
							if (array[i].contains("Managed")) {
								CardNameForInternetConnection = array[0];
								System.out
										.println("Card for WWW:" + CardNameForInternetConnection);
							}
						}
					}
				}
			}
			command.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when name is null, when no interface has that name or when listing interfaces
	 * fails; otherwise returns the last address the card reports.
	 */
	private String getIpAddressByCardName(String name) {
		String ip = null;
		if (name != null) {
			try {
				Enumeration<NetworkInterface> netInterfaces = NetworkInterface
						.getNetworkInterfaces();
				NetworkInterface ni;
				while (netInterfaces.hasMoreElements()) {
					ni = netInterfaces.nextElement();
					if (ni.getName().equals(name)) {
						Enumeration<InetAddress> address = ni
								.getInetAddresses();
						// keeps the last address of the card
						while (address.hasMoreElements()) {
							ip = address.nextElement().getHostAddress();
						}
						break;
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		return ip;
	}

	/**
	 * Runs the iwconfig scan again on every call, before the lookup.
	 */
	public String getIpAddressForLAN() {
		analyzeNetworkCard();
		return getIpAddressByCardName(CardNameForLANConnection);
	}

	public static void main(String[] args) {
		MelteriaHelper.getInstance().analyzeNetworkCard();
		MelteriaHelper.getInstance().getIpAddressByCardName(
				CardNameForLANConnection);
		MelteriaHelper.getInstance().getIpAddressByCardName(
				CardNameForInternetConnection);
	}
}
