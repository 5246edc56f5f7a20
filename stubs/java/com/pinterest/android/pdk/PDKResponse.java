// Stand-in for the Pinterest SDK's PDKResponse: carries the answer's data (a JSONObject or JSONArray).
package com.pinterest.android.pdk;

public class PDKResponse {
    private final Object data;

    PDKResponse(Object data) { this.data = data; }

    public Object getData() { return data; }
}
