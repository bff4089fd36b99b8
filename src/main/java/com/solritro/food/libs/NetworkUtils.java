/*
 * Static helpers read the device's network state through ConnectivityManager, map telephony
 * network-type codes to readable names, and list local interface addresses. getNetworkInfo returns
 * the active network or null, and isConnectInternet, isConnectWifi and getConnTypeName each build
 * on that result. isConnnected instead scans every network the manager reports. The two address
 * methods walk NetworkInterface directly. getConnTypeName is the only instance method, so it needs
 * an object; everything else is static and shares no state beyond the constants.
 */
package com.solritro.food.libs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {


    public static final String NET_TYPE_MOBILE = "MOBILE";
    public static final String NET_TYPE_WIFI = "WIFI";
    /**
     * Returned by getConnTypeName when there is no active network.
     */
    public static final String NET_TYPE_NO_NETWORK = "no_network";
    /**
     * Returned by getIPAddress when no address qualifies or the interface enumeration throws.
     */
    public static final String IP_DEFAULT = "0.0.0.0";


    /**
     * Get NetWork Info
     * @param pContext
     * @return 
     */
    public static NetworkInfo getNetworkInfo(Context pContext) {
        NetworkInfo info = null;
        ConnectivityManager conManager = (ConnectivityManager) pContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null comes back both when the service is missing and when no network is active, so
        // callers must treat null as "no network".
        if (null != conManager) {
            info = conManager.getActiveNetworkInfo();
        } else {
            info = null;
        }

        return info;
    }


    /**
     * Check if Connect Internet
     * 
     * @param pContext
     * @return
     */

    public static boolean isConnectInternet(Context pContext) {
        boolean success = false;
        NetworkInfo info = getNetworkInfo(pContext);
        // All three conditions must hold; a null info, or a network that is available but still
        // connecting, gives false.
        if (null != info && info.isAvailable() && info.isConnected()) {
            success = true;
        }

        return success;
    }
   
  
    /**
     * Check if connnected
     * 
     * @param pContext
     * @return
     */
  
    public static boolean isConnnected(Context pContext)
	{
		ConnectivityManager conManager =  
			(ConnectivityManager)pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(null != conManager){
			// Looks at every network, not only the active one, and returns true on the first
			// CONNECTED entry; an empty or null array gives false.
			NetworkInfo[] info = conManager.getAllNetworkInfo();
			if(null!=info){
				for(NetworkInfo item : info) {
					if (item.getState() == NetworkInfo.State.CONNECTED){
						return true;
					}
				}
			}
		}
		return false;
	}    
    
    
    /**
     * Check if Wifi connect
     * 
     * @param pContext
     * @return
     */

    public static boolean isConnectWifi(Context pContext) {
        boolean success = false;
        NetworkInfo info = getNetworkInfo(pContext);
        // The -1 sentinel makes the Wi-Fi comparison fail when info is null, so info is only
        // dereferenced once it is known to be non-null.
        int type = (null != info ? info.getType() : -1);
        if (ConnectivityManager.TYPE_WIFI == type) {
            success = info.isConnected();
        }

        return success;
    }


    /**
     * Get conn_type_name
     * 
     * @param pContext
     */
    public String getConnTypeName(Context pContext) {
        NetworkInfo info = getNetworkInfo(pContext);
        // Otherwise the platform's own type name for the active network is returned.
        return (null == info ? NET_TYPE_NO_NETWORK : info.getTypeName());
    }

    
    /**
     * 获取详细网络类型名称
    */
    public static String getNetTypeName(int networkType) {
        String name;

        // Each listed TelephonyManager code maps to a fixed label; any code not listed falls to
        // the default and reads "unknown", the same as NETWORK_TYPE_UNKNOWN.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                name = "unknown";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                name = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                name = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                name = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                name = "CDMA: Either IS95A or IS95B";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                name = "EVDO revision 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                name = "EVDO revision A";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                name = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                name = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                name = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                name = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                name = "iDen";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                name = "EVDO revision B";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                name = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                name = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                name = "HSPA+";
                break;
            default:
                name = "unknown";
                break;
        }

        return name;
    }
    
    
    public static String getIPAddress()
    {
        String ipaddress = IP_DEFAULT;
        try 
        {
	        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
	        // Returns the first address in enumeration order that is neither loopback nor
	        // link-local, which may be IPv4 or IPv6. A SocketException is swallowed, and the
	        // method then falls through to IP_DEFAULT.
	        while (en.hasMoreElements()) 
	        {
	            NetworkInterface nif = en.nextElement();
	            Enumeration<InetAddress> inet = nif.getInetAddresses();
	            while (inet.hasMoreElements()) 
	            {
	                InetAddress ip = inet.nextElement();
	                if (!ip.isLoopbackAddress() && !ip.isLinkLocalAddress())
	                {
	                    return ip.getHostAddress();
	                }
	            }
	        }
        }
        catch (SocketException e)
        {
        }
        return ipaddress;
    }

    
    public static String getIP() {
      // Unlike getIPAddress, this collects every qualifying address rather than stopping at the
      // first.
      StringBuilder IPStringBuilder = new StringBuilder();
      try 
      {
          Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
          while(networkInterfaceEnumeration.hasMoreElements())
          {
              NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
              Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
              while (inetAddressEnumeration.hasMoreElements())
              {
                  InetAddress inetAddress = inetAddressEnumeration.nextElement();
                  if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress())
                  {
                      // Only site-local addresses are kept, each followed by a newline.
                      if (inetAddress.isSiteLocalAddress())
                      {
                    	  IPStringBuilder.append(inetAddress.getHostAddress() + "\n");
                      }
                  }
              }
          }
      }
      catch (SocketException e)
      {
      }
      // trim drops the final newline, so two addresses "a\nb\n" become "a\nb"; with no match the
      // result is an empty string.
      return IPStringBuilder.toString().trim();
  }

   
}
