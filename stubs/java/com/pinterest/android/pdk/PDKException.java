// Stand-in for the Pinterest SDK's PDKException: why a PDKClient call failed.
package com.pinterest.android.pdk;

public class PDKException extends Exception {
    public PDKException(String message) { super(message); }
}
