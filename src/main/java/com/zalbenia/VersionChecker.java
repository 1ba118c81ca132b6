/*
 * Asks a server for this channel's version data, keeps the parsed fields in static fields, and
 * reports the hot-update code URL and update URL to an optional callback. After the callback has
 * run, it compares the installed version name with the server's. If they differ and the activity
 * is still alive, it shows a dialog whose confirm button queues an APK download through the system
 * DownloadManager. The download id is then stored in shared preferences. The static fields keep
 * the last parsed response across instances.
 */
package com.zalbenia;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.mzlb.yj.R;
import com.zalbenia.hztx.MainActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker {
    /**
     * Activity used for resources, package info, dialogs, toasts and system services.
     */
    private final MainActivity context;
    /**
     * Each of these five statics is overwritten by every successful parse; downLoadAPK later reads
     * apkUpdateUrl from here.
     */
    private static String apkVersionName;
    private static String apkUpdateUrl;
    private static String apkUpdateDesc;
    private static String codeUrl;
    private static String updateUrl;

    /**
     * The request starts as soon as the object is built. The callback may be null. When it is
     * given, it is called exactly once on a null, empty or malformed response and once after a
     * successful parse, but never on a package-lookup failure.
     */
    public VersionChecker(MainActivity ctx, final AsyncCallback callback) {
        context = ctx;
        Resources res = ctx.getResources();
        SendToServerTask task = new SendToServerTask(res.getString(R.string.version_info_url), "ch=" + res.getString(R.string.channel));
        task.setOnAsyncResponse(new SendToServerTask.AsyncResponse() {
            @Override
            public void onDataReceivedSuccess(String result) {
                // A null or empty body skips parsing and gives the callback (null, null).
                if (result != null && !result.equals("")) {
                    try {
                        JSONObject data = new JSONObject(result);
                        // getString throws JSONException if any of the five keys is missing. The
                        // catch below then gives the callback (null, null) and no upgrade dialog
                        // is shown.
                        apkVersionName = data.getString("apkVersionName");
                        apkUpdateUrl = data.getString("apkUpdateUrl");
                        apkUpdateDesc = data.getString("apkUpdateDesc");
                        codeUrl = data.getString("codeUrl");
                        updateUrl = data.getString("updateUrl");
                        // The callback runs before the version comparison, so it fires whether or
                        // not an upgrade dialog follows.
                        if (callback != null) {
                            if (codeUrl != null && !codeUrl.equals("")) {
                                callback.onDone(codeUrl, updateUrl);
                            } else {
                                callback.onDone(null, null);
                            }
                        }
                        PackageManager manager = context.getPackageManager();
                        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

                        // The comparison is exact string equality, so "1.2" against "1.2.0" counts
                        // as different and prompts. The finishing and destroyed checks keep the
                        // dialog off a window that is going away.
                        if (!info.versionName.equals(apkVersionName) && !context.isFinishing() && !context.isDestroyed()) {
                            new AlertDialog.Builder(context).setTitle("版本升级").setMessage(apkUpdateDesc).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    downLoadAPK();
                                }

                            }).setNegativeButton("下次", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining stores nothing, so the next launch checks and
                                    // prompts again.
                                    Toast.makeText(context, "下次启动将再次尝试更新", Toast.LENGTH_LONG).show();
                                }
                            }).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onDone(null, null);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (callback != null) {
                    callback.onDone(null, null);
                }
            }
        });

        task.execute();
    }

    private void downLoadAPK() {
        // A null or empty URL does nothing, not even a toast.
        if (!TextUtils.isEmpty(apkUpdateUrl)) {
            try {
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(apkUpdateUrl);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.allowScanningByMediaScanner();
                request.setVisibleInDownloadsUi(true);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setMimeType("application/vnd.android.package-archive");
                // Fixed target path hztx/update.apk under external storage. Any leftover file
                // there is removed before the request is queued.
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/hztx/", "update.apk");
                if (file.exists()) {
                    file.delete();
                }
                request.setDestinationUri(Uri.fromFile(file));
                // The id returned by enqueue is what gets stored under the preference key below.
                long reference = dm.enqueue(request);
                // 把当前下载的ID保存起来
                SharedPreferences sPreferences = context.getSharedPreferences(
                        context.getResources().getString(R.string.shared_preference_name), 0);
                SharedPreferences.Editor editor = sPreferences.edit();
                editor.putLong(context.getResources().getString(R.string.download_manager_reference), reference);
                editor.commit();
            } catch (Exception e) {
                // Any exception while building or queuing the request ends here, including a bad
                // URI or a missing storage permission, and only a toast is shown.
                Toast.makeText(context, "更新失败", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Both arguments are null whenever the response gave no usable code URL.
     */
    public interface AsyncCallback {
        void onDone(String codeUrl, String updateUrl);
    }
}
