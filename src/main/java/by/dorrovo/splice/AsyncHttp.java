/*
 * Runs blocking calls from Http off the calling thread with AsyncTask and passes the HttpResponse
 * to an optional AsyncHttpResponse callback back on the main thread. Each post or get builds a
 * fresh one-shot task. A field on that task carries the response from doInBackground to
 * onPostExecute. The JSON post overload only serialises its body and delegates to the string
 * overload.
 */
package by.dorrovo.splice;

import android.os.AsyncTask;

import org.json.JSONObject;

public class AsyncHttp {
    public static void post(final String url, final JSONObject data, final AsyncHttpResponse callback) {
        AsyncHttp.post(url, data.toString(), callback);
    }

    public static void post(final String url, final String data, final AsyncHttpResponse callback) {
        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
            // background step has returned.
            HttpResponse response;
            @Override
            protected Void doInBackground(Void... params) {
                response = Http.post(url, data);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if(callback != null) callback.response(response);
            }
        }.execute();
    }
    /**
     * Fire-and-forget form: the null callback makes onPostExecute skip the notification.
     */
    public static void get(final String url) {
        get(url, null);
    }
    public static void get(final String url, final AsyncHttpResponse callback) {
        new AsyncTask<Void, Void, Void>() {
            HttpResponse response;
            @Override
            protected Void doInBackground(Void... params) {
                response = Http.get(url);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if(callback != null) callback.response(response);
            }
        }.execute();
    }
}
