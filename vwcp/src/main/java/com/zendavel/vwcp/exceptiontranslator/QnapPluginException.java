/*
 * A checked exception that carries an int error code alongside its message. Codes are grouped by
 * subsystem: each base occupies its own 0x100 block, and specific codes are the base plus a small
 * offset. Only the (message, code) constructor is public, so code outside this class always
 * supplies a code.
 */
package com.zendavel.vwcp.exceptiontranslator;

public class QnapPluginException extends Exception {
	
    /**
     * Every constant has the top bit set, so each is negative as a Java int; ERROR_MISC equals
     * Integer.MIN_VALUE. Example: ERROR_NAS_DUPLICATED_REGISTER is 0x80000300 + 3 = 0x80000303.
     */
    public static final int ERROR_MISC = 0x80000000;
    public static final int ERROR_QAPI = 0x80000100;
    public static final int ERROR_VSUTILITY = 0x80000200;
    public static final int ERROR_NAS = 0x80000300;
    
    public static final int ERROR_QAPI_UNKNOW = ERROR_QAPI + 1;
    public static final int ERROR_QAPI_INIT = ERROR_QAPI + 2;
    public static final int ERROR_QAPI_AUTHENTICATION = ERROR_QAPI + 3;
    public static final int ERROR_QAPI_TIMEOUT = ERROR_QAPI + 4;
    public static final int ERROR_QAPI_CGI_NULL_RESPONSE = ERROR_QAPI + 5;
    public static final int ERROR_QAPI_CGU_PARSE = ERROR_QAPI + 6;
    
    public static final int ERROR_VSUTILITY_UNKNOW = ERROR_VSUTILITY + 1;
    
    public static final int ERROR_NAS_UNKNOW = ERROR_NAS + 1;
    public static final int ERROR_NAS_MODEL_NOT_SUPPORT = ERROR_NAS + 2;
    public static final int ERROR_NAS_DUPLICATED_REGISTER = ERROR_NAS + 3;
    public static final int ERROR_NAS_DISCOVER_FAILED = ERROR_NAS + 4;
    public static final int ERROR_NAS_CHECK_DUPLICATED = ERROR_NAS + 5;
    public static final int ERROR_NAS_USER_NOT_SUPPORT = ERROR_NAS + 6;
    
    /**
     * Stays ERROR_MISC only when one of the private constructors is used.
     */
    private int errorCode = ERROR_MISC;
    
    private QnapPluginException(){}
    
    private QnapPluginException(String message){
        super(message);
    }
    
    public QnapPluginException(String message, int rCode){
        super(message);
        this.errorCode = rCode;   
    }
    
    private QnapPluginException(Throwable cause){
        super(cause);
    }
    
    private QnapPluginException(String message, Throwable cause){
        super(message, cause);    
    }
    
    public int getErrorCode(){
        return this.errorCode;
    }

}
