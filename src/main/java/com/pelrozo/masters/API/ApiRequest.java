/*
 * Sends blocking HTTP POST and GET requests with HttpURLConnection and turns each reply into a
 * JSONObject, so callers inspect keys instead of catching exceptions. getQuery flattens the
 * parameters into a form-style string, which becomes the POST body or is appended to the GET URL.
 * readResponse reads the reply text before it is parsed. The connection, URL, stream and result
 * live in instance fields that each request overwrites, and the finally blocks close the stream
 * and disconnect on success and failure alike.
 */
package com.pelrozo.masters.API;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiRequest {
    /**
     * Per-request state shared by both send methods; each method returns the object field as last
     * set during its own call.
     */
    private HttpURLConnection urlConnection = null;
    private URL url = null;
    private JSONObject object = null;
    private InputStream inStream = null;

    private Context context = null;

    public ApiRequest() {
        super();
    }

    public ApiRequest(Context con) {
        super();
        this.context = con;
    }

    /**
     * The result is never null. It is {"success":true} for a 204 reply, {"array":[...]} when a 2xx
     * body is a JSON array, the parsed object for any other 2xx body, an error object for non-2xx,
     * or an exception_message object when anything throws.
     */
    public JSONObject sendPostRequest(String requestURL, Map<String, Object> postDataParams, String token) {
        try {
            object = null;

            url = new URL(requestURL);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // Only a null token omits the header. An empty string still sends "Bearer " with
            // nothing after it, which is what the login call passes.
            if (token != null) {
                this.urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            }
            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, "UTF-8"));
            // The getQuery string is the whole request body. If getQuery throws, nothing is
            // written and the catch builds the exception_message object.
            writer.write(getQuery(postDataParams));
            writer.flush();
            writer.close();
            outputStream.close();

            urlConnection.connect();

            // getResponseCode waits for the server's reply; the reason phrase is kept for the
            // error object below.
            int responseCode = urlConnection.getResponseCode();
            String responseMessage = urlConnection.getResponseMessage();

            if(responseCode >= 200 && responseCode < 300) {
                if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    // No content to parse, create a default JSONObject
                    object = new JSONObject();
                    object.put("success", true);
                }
                else {
                    // If the response is not empty, parse it as JSON
                    inStream = urlConnection.getInputStream();
                    String response = readResponse(inStream);
                    // The body is tokenized once to test its first value and again to extract it;
                    // an array is wrapped under "array" so the caller still gets a JSONObject. An
                    // empty body, or one that starts with a string or number, makes the parse or
                    // the cast throw and ends in the exception_message object.
                    if (new JSONTokener(response).nextValue() instanceof JSONArray) {
                        object = new JSONObject();
                        JSONArray array = (JSONArray) new JSONTokener(response).nextValue();
                        object.put("array", array);
                    }
                    else {
                        object = (JSONObject) new JSONTokener(response).nextValue();
                    }
                }
            }
            else {
                // The error body is logged and stored as text under "response". Example: a 404
                // with reason "Not Found" gives {"error":"Not Found
                // ","apiError":true,"response":"<body>"}, where the trailing space comes from the
                // literal built next. If getErrorStream returns null, readResponse's reader
                // constructor throws and the catch takes over.
                inStream = urlConnection.getErrorStream();
                String response = readResponse(inStream);
                Log.e("MT", "response error "+ response);
                String message = "{" + "'error': \"" + responseMessage + " \"" + "}";
                object = new JSONObject(message);
                object.put("apiError", true);
                object.put("response", response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Post Request", "Exception failed "+ e);
            // org.json's put drops null values, so an exception with no message yields an empty
            // object instead.
            object = new JSONObject();
            try {
                object.put("exception_message", e.getMessage());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } finally{
            // Close errors are swallowed so that they can't replace the object already chosen for
            // return.
            if(inStream!= null){
                try {
                    inStream.close();
                } catch (IOException ignored) {
                }
            }
            if(urlConnection!=null)
                urlConnection.disconnect();
        }
        return object;
    }

    /**
     * The token goes in a "token" header, not Bearer. Non-2xx responses return the parsed error
     * body directly. Exceptions are only logged, and null is returned.
     */
    public JSONObject sendGetRequest(String link, Map<String, Object> params, String token) {
        object = null;
        try {
            // With no params the link is used as is; otherwise the query follows "?", so "/list"
            // with {page:"2"} becomes "/list?page=2". Null params throw inside the try, and the
            // method returns null.
            url = params.isEmpty()? new URL(link) : new URL(link + "?" + getQuery(params));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.addRequestProperty("token", token);

            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();

            if(responseCode >= 200 && responseCode < 300) {
                inStream = urlConnection.getInputStream();
                String response = readResponse(inStream);
                // The array wrapping matches the POST path. A 204 reply has an empty body, so
                // parsing throws and the method returns null.
                if (new JSONTokener(response).nextValue() instanceof JSONArray) {
                    object = new JSONObject();
                    JSONArray array = (JSONArray) new JSONTokener(response).nextValue();
                    object.put("array", array);
                }
                else {
                    object = (JSONObject) new JSONTokener(response).nextValue();
                }
            }
            else {
                inStream = urlConnection.getErrorStream();
                String response = readResponse(inStream);
                // Returning from inside the try still runs the finally, which closes the error
                // stream and disconnects.
                return (JSONObject) new JSONTokener(response).nextValue();
            }
        } catch (Exception e) {
            Log.e("API", e.toString());
            e.printStackTrace();
        } finally{
            if(inStream!= null){
                try {
                    inStream.close();
                } catch (IOException ignored) {
                }
            }
            if(urlConnection!=null)
                urlConnection.disconnect();
        }
        return object;
    }

    /**
     * Plain values and array elements are URL-encoded as UTF-8; keys, JSON and numbers are not.
     * Booleans become 1 or 0. Nested HashMaps are inlined after "key=". A null value throws. A
     * non-String value that matches no branch fails the String cast. Example: ids = {1, 2} and
     * on = true give "ids[]=1&ids[]=2&on=1", in map iteration order.
     */
    private String getQuery(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, Object> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(entry.getKey());
            result.append("=");

            // Only a HashMap triggers recursion, and its pairs join the outer string without a
            // prefix: {"f": {a:"1", b:"2"}} gives "f=a=1&b=2". Any other Map type falls through to
            // the class-name tests below.
            if(entry.getValue() instanceof HashMap){
                result.append(getQuery((Map<String, Object>) entry.getValue()));
            }
            else if(entry.getValue().getClass().getName().contains("JSON")){
                result.append(entry.getValue());
            }
            else if(entry.getValue().getClass().getName().contains("Float") || entry.getValue().getClass().getName().contains("Double")){
                result.append(entry.getValue());
            }
            else if(entry.getValue().getClass().getName().contains("Boolean")){
                Boolean flag = (Boolean) entry.getValue();
                int code = flag? 1:0;
                result.append(code);
            }
            else if(entry.getValue().getClass().getName().indexOf("[") == 0){
                Object[] objectArray = (Object[]) entry.getValue();
                result.delete(result.length() - entry.getKey().length() - 1, result.length()); // remove the old key param
                for(int cnt = 0; cnt < objectArray.length; cnt++){
                    result.append(entry.getKey());
                    result.append("[]");
                    result.append("=");
                    result.append(URLEncoder.encode(objectArray[cnt].toString(), "UTF-8"));

                    // The separator goes only between elements, because the outer loop adds the
                    // one before the next entry.
                    if(cnt < objectArray.length - 1)
                        result.append("&");
                }
            }
            else{
                result.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
            }
        }
        return result.toString();
    }

    /**
     * Lines are joined without their line breaks, which JSON parsing tolerates, and are decoded
     * with the platform default charset. An IOException mid-read is logged and the text read so
     * far is returned. A null stream makes the reader constructor throw back to the caller.
     */
    private String readResponse(InputStream inStream) {
        BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream));
        StringBuffer strBuffer = new StringBuffer();
        String line;
        try {
            while ((line = bReader.readLine()) != null) {
                // Append server response in string
                strBuffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strBuffer.toString();
    }
}
