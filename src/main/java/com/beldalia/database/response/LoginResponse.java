/*
 * Login reply: adds user_name to the shared response fields, and its own session_id hides the one
 * Response declares.
 */
package com.beldalia.database.response;

public class LoginResponse extends  Response {
    public String session_id = "";
    public String user_name = "";
}
