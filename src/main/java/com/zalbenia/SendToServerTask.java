/*
 * Sends params as a form-encoded POST to url on an AsyncTask background thread and passes the
 * response body, decoded as UTF-8, to an optional AsyncResponse listener on the main thread. The
 * listener is read in onPostExecute, so it must be set before the task finishes or the result is
 * dropped.
 */
package com.zalbenia;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SendToServerTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "SendToServerTask";

    private final String url;
    private final String params;
    private AsyncResponse asyncResponse;

    public SendToServerTask(String url, String params) {
        this.url = url;
        this.params = params;
    }

    public void setOnAsyncResponse(AsyncResponse asyncResponse) {
        this.asyncResponse = asyncResponse;
    }

    // 把参数 POST 到服务器, 返回响应内容; 网络出错时返回 null
    @Override
    protected String doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            // params is written as is, so callers pass it already URL-encoded, such as ch=abc; a
            // null params throws inside the try and yields null.
            out.write(params.getBytes("UTF-8"));
            out.close();
            // An HTTP error status makes getInputStream throw, so a 404 also lands in the catch
            // and returns null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "请求失败: " + url, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (asyncResponse != null) {
            // Called with null on failure too, so the listener must handle that despite the method
            // name.
            asyncResponse.onDataReceivedSuccess(result);
        }
    }

    public interface AsyncResponse {
        void onDataReceivedSuccess(String result);
    }
}
