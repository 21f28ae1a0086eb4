/*
 * Sends HTTP requests to the endpoints described by Services.Api and wraps the outcome in a
 * ServerResponse instead of throwing. doGet and doPost form-encode their parameter lists through
 * encodeParams and hand the result to connect. connect builds the URL, pins the server key for
 * HTTPS endpoints, adds Basic auth and form headers, writes any POST body, then records the status
 * code and reads the response body into the ServerResponse message. Any exception along the way is
 * stored on the response, which is returned at once.
 */
package com.talvevia.kia.ao2014.api;

import android.util.Base64;

import com.lannetia.android.lib.network.PublicKeyManager;
import com.lannetia.android.lib.util.Log;
import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.object.ServerResponse;
import com.talvevia.kia.ao2014.object.Token;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class RestApi {
    private static final String TAG = RestApi.class.getSimpleName();

    private static String encodeParams(List<NameValuePair> params) {
        // Null or empty lists give an empty string; otherwise pairs are joined as name=value with
        // '&' and percent-encoded as UTF-8, e.g. [a=1, b=x y] becomes "a=1&b=x+y".
        return params == null || params.size() == 0 ? new String() : URLEncodedUtils.format(params, "UTF-8");
    }

    public static ServerResponse doGet(Services.Api api, List<NameValuePair> params) {
        return connect("GET", api, encodeParams(params));
    }

    /**
     * The token is appended to the caller's own list, so that list is changed by this call; a null
     * list sends an empty body with no token.
     */
    public static ServerResponse doPost(Services.Api api, List<NameValuePair> params) {
        if(params != null) {
            params.add(new BasicNameValuePair("token", Token.generate()));
        }

        return connect("POST", api, encodeParams(params));
    }

    /**
     * Never throws: every failure comes back as a ServerResponse carrying the exception, so
     * callers must check it before using the message or status code.
     */
    public static ServerResponse connect(String method, Services.Api api, String params) {
        Log.i(TAG, String.format("connect(%s, %s, %s)", method, api.name(), params));

        HttpURLConnection conn = null;
        BufferedReader in = null;
        ServerResponse serverRes = new ServerResponse();

        try {
            URL url = null;
            if("GET" == method && params != null && !params.isEmpty()) {
                // Parameters go into the query string only here; other requests use the bare
                // endpoint URL.
                url = new URL(api.url() + "?" + params);
            } else {
                url = new URL(api.url());
            }

            Log.i(TAG, "URL:" + url.toString());

            if(api.useHttps()) {
                // Pins the server's public key
                TrustManager[] tm = new TrustManager[] { new PublicKeyManager("30820122300d06092a864886f70d01010105000382010f003082010a0282010100edd8e94773b5c6c9e052a7c551d66b6b79a7e200637620f60e80f78f6c8501a3226410f4bf186152032d904e099c0f4ff207889ac15b7610150622a512d27c85c9920e94eecf6a92d3c4634041e0a030c772895c033ff3563b48df249bad8c9133101d6bbc40379662fc45915bfa1e7f16026e58cb429c96793160c5e45964da342db41290187d6f9fa8ab70d764ebbdbb7719250f48017a37c848bc4573b09bb7d2cae63e9c501dd9b95d9d627c62de7889ba7df5e3a2f0c0b392e45db20dd7c69f797976a1638d78ede38a89c433ffbfaf85b385206b1e7d6f3ed67879f71e421e8c80a4b691c298b314e850565bbdfaaa4ebfdda9467a63a0f33557af553d0203010001") };
                SSLContext context = SSLContext.getInstance("TLS");
                // Passing null key managers and a null random source makes the context use the
                // platform defaults for those, so only the trust decision is replaced by the
                // pinning manager.
                context.init(null, tm, null);

                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setRequestMethod(method);
            conn.setRequestProperty("User-Agent", "Example Game On 2015 v2.0 - Android");
            conn.setDefaultUseCaches(false);

            String auth = "API_USER:API_PASSWORD";
            // NO_WRAP keeps the encoded credentials on one line, since a line break inside a
            // header value would corrupt the request.
            String encoded = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "Basic " + encoded);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

            if("POST" == method) {
                // Output must be enabled before getOutputStream, which would otherwise throw.
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(params);
                writer.flush();
                // The body has to be fully written and closed before the response code is read,
                // because reading the response ends the request.
                writer.close();
                os.close();
            }

            // For POST, getOutputStream has already connected, so this call then does nothing; for
            // other methods it opens the connection.
            conn.connect();

            // Blocks until the status line arrives; the code is stored before the body is read, so
            // it is kept even if reading fails later.
            int responseCode = conn.getResponseCode();
            serverRes.setStatusCode(responseCode);
            Log.i(TAG,  "response code: " +responseCode + ", response message: " + conn.getResponseMessage());

            // For status codes of 400 and up, getInputStream throws, so the error body is read
            // from the error stream instead. An empty error body has no stream, and the exception
            // getInputStream then throws is stored on the response.
            if(responseCode >= 400 && conn.getErrorStream() != null) {
                in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            } else {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            }

        } catch (MalformedURLException e) {
            // Each handler stores the exception and returns before any message is set.
            e.printStackTrace();
            serverRes.setException(e);
            return serverRes;
        } catch (IOException e) {
            e.printStackTrace();
            serverRes.setException(e);
            return serverRes;
        } catch (KeyManagementException e) {
            e.printStackTrace();
            serverRes.setException(e);
            return serverRes;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            serverRes.setException(e);
            return serverRes;
        }

        String line;
        StringBuilder result = new StringBuilder();

        try {
            // readLine drops line terminators, so a body of "a\nb" is stored as "ab".
            while ((line = in.readLine()) != null) {
                result.append(line);
                Log.i(TAG,  "line: " + line );
            }

            in.close();
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            serverRes.setException(e);
            return serverRes;
        }

        // The message is set only after the whole body has been read without error.
        serverRes.setMessage(result.toString());

        return serverRes;
    }
}
