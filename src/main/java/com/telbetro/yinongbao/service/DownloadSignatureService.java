/*
 * Downloads an APK with the system DownloadManager and opens the package installer once it
 * finishes. onStartCommand reads the "url" extra and, when no download is running, initDownManager
 * enqueues it into the public Downloads folder under subPath and registers the inner receiver. On
 * the completion broadcast the receiver resets the busy flag, starts the installer for that file
 * and stops the service, whose onDestroy unregisters the receiver.
 */
package com.telbetro.yinongbao.service;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;

import com.telbetro.yinongbao.helper.comFunction;

import java.io.File;

public class DownloadSignatureService extends Service {
    DownloadManager manager;
    DownloadCompleteReceiver receiver;
    /**
     * Busy flag, true when no download is running; being static it outlives each service instance,
     * and only the completion broadcast sets it back to true.
     */
    private static boolean down = true;
    private Context thiscontext;
    /**
     * Download file name relative to the public Downloads directory; installAPK rebuilds the file
     * path from it.
     */
    private String subPath;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    //初始化下载器
    private void initDownManager(String url) {
        subPath = "ynb_" + comFunction.getTime().trim() + ".apk";
        manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        receiver = new DownloadCompleteReceiver();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        //设置允许使用的网络类型，这里是移动网络和wifi都可以
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        //在系统下载界面中显示
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, subPath);//下载到公共Download目录下，文件名为subPath
        request.setDescription("正在下载中..."); ///设置通知内容
        //下载中和下载完成后都显示通知
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle("益农宝");
        manager.enqueue(request);
        //注册广播接收者，监听下载状态
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                thiscontext = context;
                // Clearing the flag first lets the next start command begin a new download.
                down = true;
                //安装应用
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Uri downId_Uri = manager.getUriForDownloadedFile(downId);
                checkIsAndroidO(downId_Uri);
                // stopSelf leads to onDestroy, which unregisters this receiver.
                stopSelf();
            }
        }

        /**
         * 安装app文件，8.0以上先检查安装未知来源应用的权限
         *
         * @param mFilePath
         */
        private void checkIsAndroidO(Uri mFilePath) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean b = getPackageManager().canRequestPackageInstalls();
                if (b) {
                    installAPK();
                } else {
                    //由系统安装器请求安装未知应用来源的权限
                    installAPK();
                }
            } else {
                installAPK();
            }
        }

        private void installAPK() {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), subPath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // 由于没有在Activity环境下启动Activity,设置下面的标签
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(thiscontext, "com.telbetro.yinongbao.fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            startActivity(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes when the system restarts the service after its process died; with no
        // URL to use, the service stops and asks not to be restarted.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (down) {
            comFunction.toastMsg("开始下载", DownloadSignatureService.this);
            down = false;
            Bundle bundle = intent.getExtras();
            // Neither the extras nor the "url" value is checked, so the caller must put the URL
            // under that key.
            String url = bundle.getString("url");
            //初始化下载器
            initDownManager(url);
        } else {
            comFunction.toastMsg("下载中", DownloadSignatureService.this);
        }
        // Returns the Service default, which is START_STICKY on current API levels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // receiver is set only inside initDownManager, so a service stopped before any download
        // has nothing to unregister.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
