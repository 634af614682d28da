/*
 * Mutable holder for a server reply that callers fill in. Every field starts non-null: empty
 * strings, false, or an empty JSON array and object.
 */
package com.beldalia.database.response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Response {
    public String otp =  "";
    public boolean success =  false;
    public String session_id =  "";
    public String message =  "";
    public String error_code =  "";
    public String error_message =  "";
    public JSONArray array = new JSONArray();
    public JSONObject data = new JSONObject();
}
