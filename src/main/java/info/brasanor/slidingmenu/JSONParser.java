package info.brasanor.slidingmenu;

import android.os.AsyncTask;

import java.util.LinkedHashMap;
import java.util.Map;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

/**
 * Calls a server URL off the main thread: execute("get" or "post", url[, name, value ...]); the parameters are in
 * the URL itself, save the name/value pairs after it, which a "post" sends as its form (a password goes there, never
 * into the URL). The result is the reply's body, or null when the call fails.
 */
public class JSONParser extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        String method = params[0];
        String url = params[1];
        if ("post".equalsIgnoreCase(method)) {
            Map<String, String> form = new LinkedHashMap<String, String>();
            for (int i = 2; i + 1 < params.length; i += 2) {
                form.put(params[i], params[i + 1]);
            }
            return new ConnectionBuilder().methodPost(url, form);
        }
        return new ConnectionBuilder().methodGet(url);
    }
}
