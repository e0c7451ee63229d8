/*
 * Sends GET requests to the three subscription endpoints in Config.Urls and wraps each reply in a
 * Response. Every method builds its URL by appending encoded path segments, opens the connection
 * with a 30-second read timeout, reads the body through Utils.convertStreamToString and parses it
 * as JSON. Any failure along the way yields Response(null): a bad URL, a network or HTTP error, a
 * null body or invalid JSON. Callers therefore only need to check isError().
 */
package com.welrilix.blu_user.server;

import com.welrilix.blu_user.helper.Utils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {
    public static Response addAccount(String subscriptionId, String newUserEmail) {
        Response response;

        try {
            // The subscription id comes first, then the email, and each passes through encode; a
            // null argument throws inside the try and becomes an error response.
            URL url = new URL(Config.Urls.ADD_ACCOUNT + "/" + encode(subscriptionId) + "/" + encode(newUserEmail));

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(30 * 1000);
            urlConnection.connect();

            // getInputStream throws for HTTP error statuses, and the outer catch turns that into
            // an error response.
            String results = Utils.convertStreamToString(urlConnection.getInputStream());
            if (results != null) {
                try {
                    JSONObject jsonObject = new JSONObject(results);
                    response = new Response(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    response = new Response(null);
                }
            } else {
                response = new Response(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            response = new Response(null);
        }

        return response;
    }

    public static Response getAccounts(String subscriptionId) {
        Response response;

        try {
            // Only the subscription id is appended, giving a single path segment after the
            // endpoint.
            URL url = new URL(Config.Urls.GET_ACCOUNTS + "/" + encode(subscriptionId));

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(30 * 1000);
            urlConnection.connect();

            String results = Utils.convertStreamToString(urlConnection.getInputStream());
            if (results != null) {
                try {
                    JSONObject jsonObject = new JSONObject(results);
                    response = new Response(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    response = new Response(null);
                }
            } else {
                response = new Response(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            response = new Response(null);
        }

        return response;
    }

    public static Response getPayment(String email) {
        Response response;

        try {
            URL url = new URL(Config.Urls.GET_PAYMENT + "/" + encode(email));

            //Open
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(30 * 1000);
            urlConnection.connect();

            String results = Utils.convertStreamToString(urlConnection.getInputStream());
            if (results != null) {
                try {
                    JSONObject jsonObject = new JSONObject(results);
                    response = new Response(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    response = new Response(null);
                }
            } else {
                response = new Response(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            response = new Response(null);
        }

        return response;
    }

    private static String encode(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(text.replace(".com", "_com"), "UTF-8");
    }
}
