/*
 * Downloads an APK through the system DownloadManager and starts the package installer once the
 * file is there. The constructor registers a receiver for download-complete broadcasts. start
 * records the URL and title, then either proceeds or requests storage permission and stops.
 * startDownloadApk removes any earlier task and either installs an already present file or
 * enqueues a new download. The receiver reacts only to the stored downloadId. On Android O and
 * later, installing goes through a FileProvider URI and may first send the user to the
 * unknown-sources settings screen.
 */
package demo.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.qq.e.R;

import demo.MainActivity;
import demo.game.PlatformManager;

import java.io.File;

public class DownloadUtils {

    private DownloadManager downloadManager;
    private DownloadReceiver completeReceiver;
    private Context mContext;
    private String downApkTitle;
    private String downApkUrl;
    /**
     * Set by startDownloadApk; InstallPackgeAPI28 builds its URI from it, so that method must not
     * run before startDownloadApk.
     */
    private File saveFile;
    private String downApkName;
    /**
     * 0 means nothing has been enqueued yet; otherwise it holds the id of the latest enqueued
     * download, which the receiver compares against.
     */
    private long downloadId = 0;
    private String TAG = "DownloadUtils";
    private Activity m_mainActivity;

    public DownloadUtils(Context mContext){
        this.mContext = mContext;
        // The cast requires the context to be an Activity, since permission requests and
        // startActivityForResult are made on it.
        m_mainActivity = (Activity)mContext;
        downloadManager = (DownloadManager) this.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        completeReceiver = new DownloadReceiver();
        // Registered on the given context for every download-complete broadcast; filtering by id
        // happens in DownloadReceiver.
        this.mContext.registerReceiver(completeReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }



    String ManifestPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted; otherwise it requests it
     * with CommonUtils.Code_PERMISSION, stores this instance in MainActivity.mDownloadUtils and
     * returns false.
     */
    private boolean checkRequestPermission(){
        int permisshion = ContextCompat.checkSelfPermission(mContext,ManifestPermission);
        if(permisshion != PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(m_mainActivity,ManifestPermission)){
                ActivityCompat.requestPermissions(m_mainActivity,new String[]{ManifestPermission},CommonUtils.Code_PERMISSION);
            }else{
                ActivityCompat.requestPermissions(m_mainActivity,new String[]{ManifestPermission},CommonUtils.Code_PERMISSION);
            }
            MainActivity.mDownloadUtils = this;
            return false;
        }else{
            return true;
        }
    }

    public void start(String downApkUrl,String downApkTitle){
        this.downApkUrl = downApkUrl;
        this.downApkTitle = downApkTitle;
        // The file name is everything after the last slash, e.g. "a/b/game.apk" gives "game.apk";
        // a URL with no slash yields the whole string because lastIndexOf returns -1.
        downApkName = this.downApkUrl.substring(this.downApkUrl.lastIndexOf("/")+1);

        boolean requestPermission = checkRequestPermission();
        if(!requestPermission){
            return;
        }
        startDownloadApk();
    }

    public void startDownloadApk(){
        // Removes the previous task first, so only the newest download id can trigger
        // installation.
        if(downloadId != 0){
            clearCurrentTask(downloadId);
        }
        // The same public Downloads folder and name that downloadApk uses as its destination, so
        // an earlier completed download is found here.
        saveFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),downApkName);
        if(saveFile.exists()){
            // On M and later an existing file is installed as is; below M it is deleted and
            // fetched again.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                Log.d(TAG,"apk包文件已存在 直接安装");
                InstallPackgeAPI28(mContext);
            }else {
                Log.d(TAG,"apk包文件已存在 删除 重新下载");
                saveFile.delete();
                downloadId = downloadApk();
            }
        }else{
            downloadId = downloadApk();
        }
    }

    private long downloadApk(){
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(this.downApkUrl));
        request.setTitle(this.downApkTitle);
        // Downloads are allowed over Wi-Fi only and not while roaming; the notification stays
        // visible during and after the download.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(false);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, this.downApkName);

        try{
            // If enqueue throws, the field keeps its previous value and that value is returned.
            downloadId = downloadManager.enqueue(request);
            Log.d(TAG,"开始下载 downloadId ：" + downloadId);
        }catch(Exception e){
            e.printStackTrace();
        }
        return downloadId;
    }

    class DownloadReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to -1 when the broadcast carries no id, which never equals a real
            // enqueued id.
            long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
            if(completeDownloadId == downloadId){
                checkInstallApk(context,completeDownloadId);
                PlatformManager.refreshMoreGameList();
            }
        }
    }

    private void clearCurrentTask(long downloadId){
        try{
            downloadManager.remove(downloadId);
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    // 检查已下载完成 安装
    private void checkInstallApk(Context context,long downloadId){
        Intent install = new Intent();
        Uri uri;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            uri = downloadManager.getUriForDownloadedFile(downloadId); // 获取下载好了的本地文件的Uri
            installPackge(context,install,uri);
        }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            uri = Uri.fromFile(queryDownloadedApk(context,downloadId)); // 获取下载好了的本地文件的Uri
            installPackge(context,install,uri);
        }else{
            InstallPackgeAPI28(context);
        }
    }

    /**
     * Returns null when the id is -1, the query yields no cursor or no successful row, or the
     * local URI column is empty; the cursor is closed whenever one was returned.
     */
    private static File queryDownloadedApk(Context context, long downloadId){
        File targetApkFile = null;
        DownloadManager downloader = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if(downloadId != -1){
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cur = downloader.query(query);
            if(cur != null){
                if(cur.moveToFirst()){
                    String uri = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if(!TextUtils.isEmpty(uri)){
                        targetApkFile = new File(Uri.parse(uri).getPath());
                    }
                }
                cur.close();
            }
        }
        return targetApkFile;
    }


    public void InstallPackgeAPI28(Context context){
        Intent install = new Intent();
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the package name plus ".fileProvider" and must match a FileProvider
        // declared with that authority; the read grant flag lets the installer open the URI.
        Uri uri = FileProvider.getUriForFile(context, mContext.getPackageName()+".fileProvider", saveFile);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later, installing unknown apps needs this per-app permission; without it a
            // dialog offers to open the settings screen instead.
            boolean installAllowed = context.getPackageManager().canRequestPackageInstalls();
            Log.d(TAG,"是否有8.0安装权限 " + installAllowed);
            if(installAllowed){
                installPackge(context,install,uri);
            }else{
                try {
                    // 主线程已有 Looper; 只有在后台线程调用时才需要自己的 Looper
                    boolean ownLooper = Looper.myLooper() == null;
                    if (ownLooper) Looper.prepare();
                    new AlertDialog.Builder(context)
                            .setTitle(m_mainActivity.getString(R.string.app_name))
                            .setMessage("出于安全考虑，已禁止您的手机安装来自此来源的未知应用。")
                            .setPositiveButton("设置",  new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    startInstallPermissionSettingActivity();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                    if (ownLooper) Looper.loop();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else{
            // Below O the installer is started with the constructor's context rather than the one
            // passed in.
            installPackge(mContext,install,uri);
        }


    }

    private void startInstallPermissionSettingActivity() {
        // Checked again because the user may have granted the permission since the dialog was
        // shown; if so, installation proceeds at once.
        boolean installAllowed = mContext.getPackageManager().canRequestPackageInstalls();
        if(installAllowed){
            InstallPackgeAPI28(mContext);
        }else{
            Uri uri = Uri.parse("package:" + mContext.getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
            // Opens this app's unknown-sources settings with request code
            // CommonUtils.Code_INSTALLPACKAGES and keeps this instance in
            // MainActivity.mDownloadUtils.
            m_mainActivity.startActivityForResult(intent, CommonUtils.Code_INSTALLPACKAGES);
            MainActivity.mDownloadUtils = this;
        }
    }


    /**
     * 安装应用
     */
    private void installPackge(Context context,Intent install,Uri uri){
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be a non-Activity one, such as
        // the receiver's context.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.setAction(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(install);
        Log.d(TAG,"安装应用成功");
    }


}
