// Stand-in for the Pinterest SDK's PDKCallback: override onSuccess and/or onFailure (both do nothing here).
package com.pinterest.android.pdk;

public class PDKCallback {
    public void onSuccess(PDKResponse response) { }
    public void onFailure(PDKException exception) { }
}
