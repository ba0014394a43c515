/*
 * Static gateway for form-encoded POST calls to the game server's script endpoint and to the
 * password endpoint, built on SharedHTTPClient. The user name and session id held in static fields
 * are attached to scripted calls, so they must be set first; HTTPClient.setUser and setSession
 * forward them here. api_request_ex sends an action under the "do" key, reads the whole reply and
 * flattens its top-level JSON into a string map, and getCaptchaUrl builds on it. changePassword
 * and uploadIcon post on their own and judge the reply by HTTP status.
 */
package com.syvavex.base.httpserver;

import android.graphics.Bitmap;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.sebbia.utils.Log;
import com.sebbia.utils.SharedHTTPClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ApiWrapper {
    /**
     * Null until setUser is called; while either this or session is null, api_request_ex sends no
     * usr/sid pair.
     */
    private static String user = null;
    private static String session = null;

    static final String BG_A1_SERVER = "https://a1.boardgames.example/cgi-bin/api.plx";
    static final String BG_URL_CHANGE_PASSWORD_POST = "https://secure2.boardgames.example/exec/chg.plx";
    /**
     * The captcha key returned by the server is appended directly after key=.
     */
    static final String CAPTCHA_URL = "https://secure2.boardgames.example/exec/getimage.plx?key=";
    
    /**
     * Private constructor: only the static members are used.
     */
    private ApiWrapper() {}

    public static void setSession(String session) {
        ApiWrapper.session = session;
    }
    public static String getSession()
    {
        return session;
    }
    public static void setUser(String user) {
        ApiWrapper.user = user;
    }
    public static String getUser()
    {
        return user;
    }

    /**
     * Turns params into form pairs in the map's iteration order and posts them to url; a null
     * params posts an empty form. Returns whatever SharedHTTPClient.executePost returns, without
     * checking the status.
     */
    private static HttpResponse api_request(String url, Map<String, String> params)
    {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        if(params != null)
        {
            for(String pName : params.keySet())
            {
                nameValuePairs.add(new BasicNameValuePair(pName, params.get(pName)));
            }
        }

        return SharedHTTPClient.executePost(url, nameValuePairs);
    }

    /**
     * Posts action as "do", then usr and sid, then every entry of params, to the script endpoint.
     * A null or non-200 response throws with the localized try_again text. Otherwise the body's
     * lines are concatenated without separators and parsed as one JSON object: a reply
     * {"code":0,"key":"ab"} yields the map code→"0", key→"ab". Malformed JSON throws
     * JSONException.
     */
    public static Map<String, String> api_request_ex(String action, Map<String, String> params ) throws Exception
    {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("do", action));
        
        //Logged user request
        if(user!=null&&session!=null)
        {
            nameValuePairs.add(new BasicNameValuePair("usr", user));
            nameValuePairs.add(new BasicNameValuePair("sid",session));
        }
        
        if(params != null)
        {
            for(String pName : params.keySet())
            {
                nameValuePairs.add(new BasicNameValuePair(pName, params.get(pName)));
            }
        }

        HttpResponse response = SharedHTTPClient.executePost(BG_A1_SERVER, nameValuePairs);

        Map<String, String> results = new HashMap<String, String>();
        StringBuilder content = new StringBuilder();
        // Only exact status 200 counts as success here, while uploadIcon accepts any 2xx.
        if(response!=null&&response.getStatusLine().getStatusCode() == 200)
        {
        	InputStream is = response.getEntity().getContent();

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		String line = "";

		while ((line = reader.readLine()) != null) {
			content.append(line);
		}
		reader.close();
		is.close();
        } else {
        	throw new Exception(BaseApplication.getInstance().getString(R.string.try_again));
        }

        String jsonAsString = content.toString();
        
        if(Log.LOG_ENABLED)
        {
        	Log.d("Server responded with: " + jsonAsString);
        }
        JSONObject json = new JSONObject(jsonAsString);
        // Only top-level keys are copied, and getString turns numbers into text, so callers parse
        // values such as code back themselves.
        Iterator<String> iter = json.keys();
        while(iter.hasNext()) {
            String key = iter.next();
            results.put(key, json.getString(key));
        }

        return results;
    }

    /**
     * Fetches a captcha key and returns it paired with its image URL: the name is the key and the
     * value is CAPTCHA_URL followed by the key. A non-zero code throws with the server's descr
     * text, and a missing code makes Integer.parseInt throw NumberFormatException.
     */
    public static BasicNameValuePair getCaptchaUrl() throws Exception
    {
                Map<String, String> response = api_request_ex("get_captcha", null);

                Integer code = Integer.parseInt(response.get("code"));
                if(code != 0)
                {
                    String message = response.get("descr");
                    throw new Exception(message);
                }

                String key = response.get("key");

                return new BasicNameValuePair(key, CAPTCHA_URL+key);
    }

    /**
     * Posts the form to the password endpoint with the static user and session as a_usr and a_sid,
     * so setUser and setSession must have run first. Returns true for HTTP 200 and false
     * otherwise; the result depends on the status alone, and the body is drained without being
     * examined.
     */
    public static boolean changePassword(String oldPass, String newPass, String newPass2) throws Exception
    {
            Map<String, String> params = new HashMap<String, String>();
            params.put("partner", "GC");
            params.put("mode", "psw");
            params.put("a_usr", ApiWrapper.user);
            params.put("a_sid", ApiWrapper.session);
            params.put("submit", "Submit");
            params.put("oldPassword", oldPass);
            params.put("newPassword1", newPass);
            params.put("newPassword2", newPass2);

            HttpResponse response = api_request(BG_URL_CHANGE_PASSWORD_POST, params);
            StringBuilder content = new StringBuilder();
        if(response!=null&&response.getStatusLine().getStatusCode() == 200)
        {
        	InputStream is = response.getEntity().getContent();

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		String line = "";

		while ((line = reader.readLine()) != null) {
			content.append(line);
		}
		reader.close();
		is.close();
            return true;
        }
        return false;
    }

    /**
     * Compresses the bitmap to PNG, which is lossless, so the quality argument has no effect. It
     * then posts the image as a multipart form with the change_face action and the static
     * credentials. A protocol or I/O failure leaves response null and falls through to the
     * exception below, as does any non-2xx status.
     */
    public static HttpResponse uploadIcon(Bitmap bitmap) throws Exception
    {
    	ByteArrayOutputStream blob = new ByteArrayOutputStream();
    	bitmap.compress(Bitmap.CompressFormat.PNG, 100, blob);
    	byte[] avatarFile = blob.toByteArray();
    	
    	HttpPost post = new HttpPost(BG_A1_SERVER);
    	MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
    	entity.addPart("avafile", new ByteArrayBody(avatarFile, "image/png", "avatar.png"));
    	entity.addPart("usr", new StringBody(user));
    	entity.addPart("sid", new StringBody(session));
    	entity.addPart("do", new StringBody("change_face"));
    	
    	post.setEntity(entity);
    	HttpResponse response = null;
    	try {
    		response = SharedHTTPClient.getSharedClient().execute(post);
    	} catch (ClientProtocolException e) {
    	    		
    	} catch (IOException e) {
			
    	}
    	if(response!= null && response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300)
    	{
    		InputStream is = response.getEntity().getContent();
    		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

    		String line = "";
    		StringBuilder content = new StringBuilder();
    		while ((line = reader.readLine()) != null) {
    			content.append(line);
    		}
    		reader.close();
    		is.close();
    		// api.plx answers with its code, 0 when it took the picture.
    		JSONObject json = new JSONObject(content.toString());
    		// optString gives an empty string when code is absent, so a reply without code also
    		// throws, with descr or an empty message.
    		if (!"0".equals(json.optString("code")))
    			throw new Exception(json.optString("descr"));
    	} else {
    		throw new Exception("cannot upload image to " + BG_A1_SERVER +"?action=change_face");
    	}
        // The response is returned after its entity has been fully read and closed.
        return response;
    }
}
