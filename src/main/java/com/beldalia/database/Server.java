/*
 * Sends a JSON body by HTTP POST on an AsyncTask and turns the reply envelope into a Response;
 * fetch and fetchArray differ only in whether the envelope's data is read as an object or an
 * array. Each call makes a new Request, whose doInBackground does the network work and parsing,
 * and whose onPostExecute hands the result and the caller's tag to the listener on the main
 * thread. Any failure is written to ErrorLog and reported as a null Response, so every listener
 * must check for null before reading fields.
 */
package com.beldalia.database;

import android.content.Context;
import android.os.AsyncTask;

import com.beldalia.database.response.Response;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Posts a JSON body to the API off the main thread and hands the parsed envelope to the listener
 * on the main thread. The listener gets null when the request or the parsing fails.
 */
public class Server {

    /**
     * Base addresses of the API, set from the string resource server_url when the app starts.
     */
    public static String URL = "";
    public static String NEW_URL = "";

    public static JSONObject jsonObject() {
        return new JSONObject();
    }

    /**
     * The envelope's data object goes to Response.data.
     */
    public static void fetch(Context context, String url, JSONObject body, String tag, OnResponseListener listener) {
        new Request(url, body, tag, false, listener).execute();
    }

    /**
     * The envelope's data array goes to Response.array.
     */
    public static void fetchArray(Context context, String url, JSONObject body, String tag, OnResponseListener listener) {
        new Request(url, body, tag, true, listener).execute();
    }

    public interface OnResponseListener {
        void onJSONResponse(Response response, String tag);
    }

    private static class Request extends AsyncTask<Void, Void, Response> {
        private String url;
        private String body;
        private String tag;
        private boolean isArray;
        private OnResponseListener listener;

        Request(String url, JSONObject body, String tag, boolean isArray, OnResponseListener listener) {
            this.url = url;
            // The body is turned into text here, on the calling thread, so later changes to the
            // JSONObject do not affect the request.
            this.body = body.toString();
            this.tag = tag;
            this.isArray = isArray;
            this.listener = listener;
        }

        @Override
        protected Response doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new java.net.URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();

                int code = connection.getResponseCode();
                // Any status outside 200 to 299, e.g. 404 or 500, yields null without reading the
                // body.
                if (code < 200 || code >= 300) {
                    new ErrorLog().log("Server " + url, "HTTP " + code);
                    connection.disconnect();
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Collects the whole reply in 4096-byte chunks before decoding, so a multibyte
                // UTF-8 character split across two chunks still decodes correctly.
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                connection.disconnect();

                return parse(new JSONObject(bytes.toString("UTF-8")));
            } catch (Exception e) {
                new ErrorLog().log("Server " + url, e.toString());
                return null;
            }
        }

        /**
         * Keys missing from the envelope keep Response's defaults.
         */
        private Response parse(JSONObject json) {
            Response response = new Response();
            response.success = json.optBoolean("success", response.success);
            response.message = json.optString("message", response.message);
            response.error_code = json.optString("error_code", response.error_code);
            response.error_message = json.optString("error_message", response.error_message);
            response.session_id = json.optString("session_id", response.session_id);
            response.otp = json.optString("otp", response.otp);
            // Only the field matching isArray is filled; if data is absent or has the other type,
            // that field keeps Response's default.
            if (isArray) {
                if (json.optJSONArray("data") != null) response.array = json.optJSONArray("data");
            } else {
                if (json.optJSONObject("data") != null) response.data = json.optJSONObject("data");
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response response) {
            // Runs on the main thread, so the listener may update views; the tag lets one listener
            // tell its requests apart.
            listener.onJSONResponse(response, tag);
        }
    }
}
