package org.eclipse.paho.mqttsn.gateway.utils;

import java.net.InetAddress;

/**
 * Encapsulate the Gateway address depending on the protocol used.
 */
public class GatewayAddress extends Address {

  // MQTT-SN gateway-id
  private String gatewayId;

  // Gateway IP address and port
  private InetAddress ipAddress ;
  private int port ;

  // Only the gateway ID is set in the constructor
  public GatewayAddress(String gatewayId) {
    super() ;
    this.gatewayId = gatewayId ;
    this.ipAddress = null ;
    this.port = 0 ;
  }  

  // Gateway ID, IP address and port are set in the constructor
  public GatewayAddress(String gatewayId, InetAddress ip, int port) {
    super() ;
    this.gatewayId = gatewayId ;
    this.ipAddress = ip ;
    this.port = port ;
  }

  // Get gateway ID
  public String getId(){
    return this.gatewayId ;
  }

  // Get Gateway's IP address
  public InetAddress getIPaddress(){
    return this.ipAddress ;
  }
  
  // Get Gateway's port
  public int getPort(){
    return this.port ;
  }
  
  // Set Gateway's IP address and port from parameter
  public void setIPaddress(Address adr) {
    // Throws ClassCastException unless adr is a GatewayAddress.
    this.ipAddress = ((GatewayAddress)adr).getIPaddress() ;
    this.port = ((GatewayAddress)adr).getPort() ;
  } 

  /**
   * Unlike ClientAddress, non-null ids must also match in IP address and port. A null id on this
   * side only needs a null id on the other, whatever the address. Because the method is named
   * equal, it does not override Object.equals.
   */
  public boolean equal(final Object other){
    if (other == null){
      return false ; 
    } else if (!(other instanceof GatewayAddress)){
      return false ;
    } else if (other == this){
      return true ;
    } else {
      GatewayAddress another = (GatewayAddress) other ;
	
      if (this.gatewayId == null) {
	      // if a gatewayId is null, the other should also be null
		    return another.gatewayId == null ;
      } else if ((another.gatewayId != null) && 
      (this.gatewayId.length() == another.gatewayId.length()) &&
		    (this.gatewayId.compareTo(another.gatewayId) == 0) &&
        (ipAddress == null ? another.getIPaddress() == null : ipAddress.equals(another.getIPaddress())) &&
        port == another.getPort()) {
		    return true ;
      } else
		    return false ;
    }
  }

}
