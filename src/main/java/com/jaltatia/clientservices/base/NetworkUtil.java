/*
 * Static helpers that read Android connectivity state through the application context held by App,
 * map it to NetworkType, and list or check IP addresses. App.set must already have run, because
 * the context is used without a null check. getNetworkType() prefers the network bound to the
 * process (API 21+) and otherwise uses the system's active network. It then passes that network's
 * info to getNetworkType(NetworkInfo), which reduces it to NONE, LAN or WAN. On a device whose
 * model is "sdk", a missing network counts as connected LAN so unit tests can run.
 * getIPAddressesToken uses isIPv4Address to decide whether an address needs its IPv6 scope suffix
 * removed.
 */
package com.jaltatia.clientservices.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

@SuppressWarnings("deprecation")
@SuppressLint("MissingPermission")
public final class NetworkUtil {
	private static final String NETWORK_TYPE_WIFI = "WIFI";

	
	private NetworkUtil() {}
	
	/**
	 * 
	 * @return result
	 */
	public static boolean isConnectedToNetwork() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, only the emulator model "sdk" reports connected; every other
        // device reports false.
        if ( activeNetworkInfo == null ) {
        	if (Build.MODEL.equals("sdk")) {
        		// this is for the emulator sdk (unittest)
            	return true;
        	} else {
            	return false;
        	}
        }
        return activeNetworkInfo.isConnected();
	}

	/**
	 * Get network type name: network_type[subtype_if_any]
	 * 
	 * @param networkInfo
	 * @return result
	 */
	public static String getNetworkTypeName( NetworkInfo networkInfo ) {
		if ( networkInfo == null ) {
			return "";
		}
		String result = networkInfo.getTypeName();
		String subtypeName = networkInfo.getSubtypeName();
		// Example: type MOBILE with subtype LTE gives "MOBILE[LTE]"; a null, empty or
		// whitespace-only subtype adds nothing.
		if ( (subtypeName != null) && (!subtypeName.trim().isEmpty())) {
			result += "[" + subtypeName + "]";
		}
		return result;
	}
	/**
	 * Get network name from the network extra info, else it will be empty string
	 * 
	 * @param networkInfo
	 * @return result
	 */
	public static String getNetworkName( NetworkInfo networkInfo ) {
		if ( networkInfo == null ) {
			return "";
		}
		String extraInfo = networkInfo.getExtraInfo();
		
	    String result = extraInfo;
	    // getExtraInfo may return null, so both branches give callers a non-null string.
	    if (extraInfo == null) {
    		result = "";
	    }
		return result;
	}
	/**
	 * Get the networkType
	 * 
	 * @param networkInfo
	 * @return result
	 */
	public static NetworkType getNetworkType( NetworkInfo networkInfo ) {
		if ( networkInfo == null ) {
        	if (Build.MODEL.equals("sdk")) {
        		// this is for the emulator sdk (unittest)
        		return NetworkType.LAN;
        	}
			return NetworkType.NONE;
		}
		
        // A known network that is not connected counts as NONE before its type is checked.
        if (networkInfo.isConnected() == false) {
        	return NetworkType.NONE;
        }
        
        final int type = networkInfo.getType();

        // Only Ethernet and WiFi count as LAN; every other connected type, such as mobile data, is
        // WAN.
        if ( (type == ConnectivityManager.TYPE_ETHERNET)
            	|| (type == ConnectivityManager.TYPE_WIFI) ) {
        	return NetworkType.LAN;
        } else {
    		return NetworkType.WAN;
        }
	}

	/**
	 * Get the networkType
	 * 
	 * @return result
	 */
	public static NetworkType getNetworkType() {
		Context context = App.getContext();
        ConnectivityManager connectivityManager 
                  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        Network activeNetwork = null;
        
        // API 23+ asks for the network bound to this process, and API 21-22 uses the older static
        // call; below 21, activeNetwork stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	activeNetwork = connectivityManager.getBoundNetworkForProcess();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	activeNetwork = ConnectivityManager.getProcessDefaultNetwork();
        }
        NetworkInfo usedNetworkInfo = null;
        
        // With no bound network, or below API 21, the system's active network decides; otherwise
        // the bound network's own info is used.
        if ( (activeNetwork == null) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ) {
        	usedNetworkInfo = activeNetworkInfo;
        } else {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            	usedNetworkInfo = connectivityManager.getNetworkInfo(activeNetwork);
        	}
        }

        return getNetworkType(usedNetworkInfo);
	}
	
	/**
	* Checks if s is an IPV4 address.
	* @param s the input string to be checked
	*/
	public static boolean isIPv4Address(String s) {
		String[] groups = s.split("\\.");
		
		if (groups.length != 4) {
			return false;
		}
		
		for (String group : groups) {
			try {
				int i = Integer.parseInt(group);
				if (i < 0 || i > 255) {
					return false;
				}
			} catch (NumberFormatException nfe) {
				return false;
			}
		}
		return true;
	}
	
	/**
	  * Get the IP address tokens from all interfaces with exception for the loopback / link local.
	  * @return ArrayList of address tokens, or empty ArrayList in case of exception
	  */
	public static ArrayList<String> getIPAddressesToken() {
		ArrayList<String> addresses = new ArrayList<>();
		// A SocketException, or a NullPointerException from a null enumeration, ends the loops and
		// returns whatever was collected so far, so the list is never null but may be partial.
		try {
		  Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		
		  for (NetworkInterface intf : Collections.list(interfaces)) {
		    Enumeration<InetAddress> internalAddresses = intf.getInetAddresses();
		    for (InetAddress inetAddress : Collections.list(internalAddresses)) {
		    	// Upper-casing only changes the hex letters of IPv6 text; IPv4 text is unaffected.
		    	String hostAddress = inetAddress.getHostAddress().toUpperCase();
	            // ignoring loopback and link local addresses
	            if ( ! (inetAddress.isLoopbackAddress()  || inetAddress.isLinkLocalAddress() )) {
	        	  // A non-IPv4 address here is IPv6 text, and its scope suffix is cut. Example:
	        	  // "2001:DB8::1%2" becomes "2001:DB8::1".
	        	  if (!isIPv4Address(hostAddress)) {
		        	  int perc = hostAddress.indexOf('%');
		        	  if (perc >= 0) {
		        		  hostAddress = hostAddress.substring(0, perc);
		        	  }
	            	  addresses.add(hostAddress);
	              } else {
	            	  addresses.add(hostAddress);
	              }
	            } else {
	            	Log.println(Log.DEBUG, "JaltatiaClientServices", "Ignoring loopback or link local IP address " + hostAddress);
	            }
		    }
		  }
		} catch (SocketException | NullPointerException e ) {
		}
		return addresses;
	}
}
