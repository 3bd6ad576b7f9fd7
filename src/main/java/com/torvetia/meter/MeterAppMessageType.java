/*
 * Defines the app-message codes that travel as ints; each constant pairs an id of 0x8000 plus a
 * sequence number with a display string. getValue gives the int for sending. convert turns a
 * received int back into a constant by subtracting 0x8000 and indexing the private values array.
 * That array must therefore list the constants in id order with no gaps.
 */
package com.torvetia.meter;

public enum MeterAppMessageType
{
	/**
	 * UNKNOWN alone carries id 0 rather than 0x8000. convert(0) still yields it, because the
	 * negative index throws and the catch falls back to UNKNOWN. convert(0x8000) also yields it,
	 * since that lands on array slot 0.
	 */
	UNKNOWN                                           (0, "UNKNOWN"),                    
	CANCELED_PANELIST_ID_ENTRY						  (1 + 0x8000, "CANCELED_PANELIST_ID_ENTRY"),

	ENROLL											  (2 + 0x8000, "ENROLL"),

	ENROLL_QUERY_YES								  (3 + 0x8000, "ENROLL_QUERY_YES"),
	ENTERED_CREDENTIALS                               (4 + 0x8000, "ENTERED_CREDENTIALS"),   
    EULA_ACCEPT                                       (5 + 0x8000, "EULA_ACCEPT"),       
	ACK_INIT_MSG                                      (6 + 0x8000, "ACK_INIT_MSG"),   

	MONITOR_NON_MARKET_DISABLED						  (7 + 0x8000, "MONITOR_NON_MARKET_DISABLED"),
	EULA_REFUSE                                       (8 + 0x8000, "EULA_REFUSE"),
	SHUT_DOWN                                         (9 + 0x8000, "SHUT_DOWN"),
	GENERAL_FAILURE                                   (10 + 0x8000, "GENERAL_FAILURE"),           
	LIMIT_RETRY_NO									  (11 + 0x8000, "LIMIT_RETRY_NO"),	                                                
	LIMIT_RETRY_YES									  (12 + 0x8000, "LIMIT_RETRY_YES"),	                                              

	UPDATE_STATUS_CHECK                               (13 + 0x8000, "UPDATE_STATUS_CHECK"),
	CLOSE_ENROLLMENT                                  (14 + 0x8000, "CLOSE_ENROLLMENT"),    

	ACK_VERIFYPANELIST                                (15 + 0x8000, "ACK_VERIFYPANELIST"), 
	VERIFY_PANELIST                                   (16 + 0x8000, "VERIFY_PANELIST"),
	ACK_CHECK_CONNECTION							  (17 + 0x8000, "ACK_CHECK_CONNECTION"),
    MONITOR_REMOVED_YES                               (18 + 0x8000, "MONITOR_REMOVED_YES"),
    MONITOR_REMOVED_NO                                (19 + 0x8000, "MONITOR_REMOVED_NO"),
    /**
     * The display string drops the _UNUSED suffix, so toString here returns "UPDATE_STATUS_UI",
     * which does not match the constant's identifier. Passing that toString output to valueOf
     * would throw IllegalArgumentException.
     */
    UPDATE_STATUS_UI_UNUSED                           (20 + 0x8000, "UPDATE_STATUS_UI"),
	RESET_PASSWORD									  (21 + 0x8000, "RESET_PASSWORD"),  
	NO_DATA_CONNECTION								  (22 + 0x8000, "NO_DATA_CONNECTION"),
	TURN_USAGE_ON									  (23 + 0x8000, "TURN_USAGE_ON"),
	NOT_USED_TURN_PERMISSIONS_ON                      (24 + 0x8000, "NOT_USED_TURN_PERMISSIONS_ON"),
	CONNECT_VPN                    					  (25 + 0x8000, "CONNECT_VPN"),
	ENTERED_CREDENTIALS_MOBILE                        (26 + 0x8000, "ENTERED_CREDENTIALS_MOBILE"),          
	INCORRECT_EMAIL_ADDRESS                           (27 + 0x8000, "INCORRECT_EMAIL_ADDRESS"),
	EMAIL_NOT_VERIFIED                                (28 + 0x8000, "EMAIL_NOT_VERIFIED"),
    ACK_EULA_STATUS_REPORT                            (29 + 0x8000, "ACK_EULA_STATUS_REPORT"),
	UPGRADE_SUCCESS                                   (30 + 0x8000, "UPGRADE_SUCCESS"),
	UPGRADE_FAILED                                    (31 + 0x8000, "UPGRADE_FAILED"), 
	UPGRADE_RETRY                                     (32 + 0x8000, "UPGRADE_RETRY"), 
    NOT_SYNCHED                                       (33 + 0x8000, "NOT_SYNCHED"),          
    NO_DEVICES                                        (34 + 0x8000, "NO_DEVICES"),         
    DOUBLE_OPT_OUT                                    (35 + 0x8000, "DOUBLE_OPT_OUT"),
    MAIL_DOUBLE_OPT_OUT                               (36 + 0x8000, "MAIL_DOUBLE_OPT_OUT"),
    NO_REGISTERED_DEVICES                             (37 + 0x8000, "NO_REGISTERED_DEVICES"),
    MANUAL_OPT_OUT                                    (38 + 0x8000, "MANUAL_OPT_OUT"),
	/**
	 * Last code, 39 + 0x8000. A constant appended after it needs id 40 + 0x8000 and a matching
	 * entry at the end of values, or convert will return the wrong constant for it.
	 */
	SERVER_ERROR(39 + 0x8000, "SERVER_ERROR");

	private final int    id;
	private final String name;
	/**
	 * Lookup table for convert: slot n must hold the constant whose id is 0x8000 + n, for example
	 * slot 5 holds EULA_ACCEPT (0x8005). The declaration list and this list are kept separately,
	 * so both must be edited together.
	 */
	static private final MeterAppMessageType values[] =
		{
			UNKNOWN,                                       	          
			CANCELED_PANELIST_ID_ENTRY,                         

			ENROLL,                                             

			ENROLL_QUERY_YES,                                 
			ENTERED_CREDENTIALS,                                        
			EULA_ACCEPT,                                          
			ACK_INIT_MSG,                                       

			MONITOR_NON_MARKET_DISABLED,                        
			EULA_REFUSE,                                           
			SHUT_DOWN,                                          
			GENERAL_FAILURE,                                    
			LIMIT_RETRY_NO,                               
			LIMIT_RETRY_YES,                               
			
			UPDATE_STATUS_CHECK,                              
			CLOSE_ENROLLMENT,                                 

			ACK_VERIFYPANELIST,                               
			VERIFY_PANELIST,                                 
			ACK_CHECK_CONNECTION,                       
			MONITOR_REMOVED_YES,                             
			MONITOR_REMOVED_NO,                              
			UPDATE_STATUS_UI_UNUSED,                               
			RESET_PASSWORD,                               
			NO_DATA_CONNECTION,                      
			TURN_USAGE_ON,                                
			NOT_USED_TURN_PERMISSIONS_ON,               
			CONNECT_VPN,   
			ENTERED_CREDENTIALS_MOBILE,                
			INCORRECT_EMAIL_ADDRESS,                  
			EMAIL_NOT_VERIFIED,                        
			ACK_EULA_STATUS_REPORT,     
			UPGRADE_SUCCESS,                           
			UPGRADE_FAILED,  
			UPGRADE_RETRY,  
            NOT_SYNCHED,      
            NO_DEVICES,     
            DOUBLE_OPT_OUT,    
            MAIL_DOUBLE_OPT_OUT,     
            NO_REGISTERED_DEVICES,   
            MANUAL_OPT_OUT,          
			SERVER_ERROR
		};

	MeterAppMessageType(int id, String name)
	{
		this.id    = id;
		this.name  = name;
	}

	public String toString()
	{
		return name;
	}

	/**
	 * Returns the wire id given at construction, for example 0x8010 for VERIFY_PANELIST.
	 */
	public int getValue()
	{
		return this.id;
	}

	/**
	 * Maps a received id back to its constant by offset from 0x8000. Example: 0x801E gives index
	 * 30, which is UPGRADE_SUCCESS. Any offset outside 0..39, including negatives and UNKNOWN's
	 * own id 0, makes the array access throw.
	 */
	static public final MeterAppMessageType convert(int id)
	{
		try
		{
			return values[id - 0x8000];
		}
		catch (Exception e)
		{
			// Catching Exception turns the ArrayIndexOutOfBoundsException from a bad offset into
			// the neutral UNKNOWN answer, so callers never see an exception from convert.
			return MeterAppMessageType.UNKNOWN;
		}
	}
}
