/*
 * Both public methods build an HttpUriRequest and hand it to execute. execute runs the request on
 * a fresh DefaultHttpClient and shuts that client down afterwards. Each call blocks the calling
 * thread until a reply or an error.
 */
package info.brasanor.slidingmenu.model;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Blocking HTTP calls to the server: a GET of a URL, or a POST of a form. Each returns the reply's
 * body, or null when the call fails or the server answers with an error status.
 */
public class ConnectionBuilder {

    public String methodGet(String url) {
        return execute(new HttpGet(url));
    }

    public String methodPost(String url, Map<String, String> params) {
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // A null map posts an empty form rather than failing.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        try {
            // This sets a UTF-8 form body. The UnsupportedEncodingException it declares is an
            // IOException, so the catch below handles it.
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return execute(httpPost);
    }

    private static String execute(HttpUriRequest request) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            // The body is read before the status check, and is dropped when the status is 300 or
            // more.
            String body = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
            // Any status from 300 up, such as 404 or 500, returns null, the same as a network
            // error.
            if (response.getStatusLine().getStatusCode() >= 300) {
                return null;
            }
            return body;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // This is in finally, so the client's connections are released on every path; each
            // call creates its own client.
            httpClient.getConnectionManager().shutdown();
        }
    }
}
