package org.eclipse.paho.mqttsn.gateway.utils;

import java.net.InetAddress;

/**
 * Encapsulate the client address depending on the protocol used.
 */
public class ClientAddress extends Address {

  // MQTT-SN client-id
  private String clientId;

  // Client IP address and port
  private InetAddress ipAddress ;
  private int port ;
  private boolean isEncaps;
  private byte[] encaps;

  // Only the ClientID is set in the constructor
  public ClientAddress(String clientId) {
    super() ;
    this.clientId = clientId ;
    this.ipAddress = null ;
    this.port = 0 ;
    // A client created from its id alone is marked as encapsulated while encaps stays null.
    isEncaps = true;
  }  

  // ClientID, IP address and port are set in the constructor
  public ClientAddress(String clientId, InetAddress ip, int port, boolean encaps, byte[] data) {
    super() ;
    this.clientId = clientId ;
    this.ipAddress = ip ;
    this.port = port ;
    this.isEncaps = encaps;
    this.encaps = data;
  }

  public boolean isEncaps(){
    return isEncaps;
  }

  public byte[] getEncaps(){
    return encaps;
  }

  // Get clientID
  public String getId(){
    return this.clientId ;
  }

  // Get Client's IP address
  public InetAddress getIPaddress(){
    return this.ipAddress ;
  }
  
  // Get Client's port
  public int getPort(){
    return this.port ;
  }
  
  // Set Client's IP address and port from parameter
  public void setIPaddress(Address adr) {
    // Throws ClassCastException unless adr is a ClientAddress.
    this.ipAddress = ((ClientAddress)adr).getIPaddress() ;
    this.port = ((ClientAddress)adr).getPort() ;
  } 

  /**
   * Compares client ids only; IP address, port and encapsulation data are ignored, and two null
   * ids count as equal. Because the method is named equal, it does not override Object.equals, so
   * hash-based collections still compare by identity.
   */
  public boolean equal(final Object other){
    boolean result = false ;
	
    if (other == null){
      return false ; 
    } else if (!(other instanceof ClientAddress)){
      return false ;
    } else if (other == this){
      return true ;
    } else {
      ClientAddress another = (ClientAddress) other ;

      if (this.clientId == null) { 
        // this.clientId is null => another.clientId shall also be null to be equal
		    result =  another.clientId == null;
      } else if ((another.clientId != null) &&
	               (this.clientId.length() == another.clientId.length()) && 
                 (this.clientId.compareTo(another.clientId) == 0)) {
	      // both clientIDs not null, having the same length and string content 
        result =  true ;
      }
	    return result ;
    }
  }

}
