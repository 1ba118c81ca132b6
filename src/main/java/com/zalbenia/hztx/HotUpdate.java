/*
 * Fetches a game-code zip over HTTP on an AsyncTask, unpacks it into the app's files directory,
 * then on the main thread always calls MainActivity.runGameAfterHotUpdate with updateUrl, whether
 * the download was skipped, failed or finished. The copy helper serves both the download, where a
 * known content length turns bytes read into 0–100 progress, and each zip entry, passed length 0
 * so it reports nothing. Progress only shows once setProgressBar has supplied a bar.
 */
package com.zalbenia.hztx;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HotUpdate {
    private static final String TAG = "HotUpdate";

    private final MainActivity activity;
    private final String gameId;
    private ProgressBar progressBar;

    public HotUpdate(MainActivity activity, String gameId) {
        this.activity = activity;
        this.gameId = gameId;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    // 下载游戏代码 zip 并解压到 egret/<gameId>/game/ 后启动游戏; 没有新代码或更新失败时, 用已解压的代码或内置的 zip
    public void doLoadGame(final String codeUrl, final String updateUrl) {
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // An empty string is not caught here: new URL fails with MalformedURLException, an
                // IOException, which is logged below.
                if (codeUrl == null) {
                    Log.d(TAG, "没有新的游戏代码");
                    return null;
                }
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(codeUrl).openConnection();
                    ByteArrayOutputStream zip = new ByteArrayOutputStream();
                    InputStream download = connection.getInputStream();
                    // getContentLength is -1 when the server sends no length, which turns progress
                    // off.
                    copy(download, zip, connection.getContentLength());
                    download.close();
                    File gameDir = new File(activity.getFilesDir(), "egret/" + gameId + "/game");
                    // The whole zip is held in memory before any file is written.
                    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
                    for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                        File file = new File(gameDir, entry.getName());
                        if (entry.isDirectory()) {
                            file.mkdirs();
                        } else {
                            file.getParentFile().mkdirs();
                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // copy stops there; copy closes only the FileOutputStream, leaving the
                            // zip stream open for getNextEntry.
                            copy(in, new FileOutputStream(file), 0);
                        }
                    }
                } catch (IOException e) {
                    // Files extracted before the failure stay on disk, and onPostExecute still
                    // runs.
                    Log.e(TAG, "热更新失败: " + codeUrl, e);
                }
                return null;
            }

            // 复制 in 到 out 并关闭 out; 知道总长度时报告进度
            private void copy(InputStream in, OutputStream out, int length) throws IOException {
                byte[] buffer = new byte[8192];
                int done = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (length > 0) {
                        // For length 20000 and a first 8192-byte read: 8192 * 100 / 20000 = 40 in
                        // integer division.
                        publishProgress(done * 100 / length);
                    }
                }
                out.close();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (progressBar != null) {
                    progressBar.setProgress(values[0]);
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                activity.runGameAfterHotUpdate(updateUrl);
            }
        }.execute();
    }
}
