package info.brasanor.slidingmenu;

import android.os.AsyncTask;

import info.brasanor.slidingmenu.model.ConnectionBuilder;

/**
 * Calls a server URL off the main thread: execute("get" or "post", url); the parameters are in the
 * URL itself. The result is the reply's body, or null when the call fails.
 */
public class JSONParser extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        String method = params[0];
        String url = params[1];
        if ("post".equalsIgnoreCase(method)) {
            return new ConnectionBuilder().methodPost(url, null);
        }
        return new ConnectionBuilder().methodGet(url);
    }
}
