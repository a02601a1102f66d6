/*
 * Checks a version file served as JSON against the installed version code and, when the server's
 * version is higher, offers to download and install a new APK. checkVerUpdate must run on the main
 * thread and starts an OkHttp request. The network and download callbacks never touch views
 * directly; they post codes through sendUIMessage to mHandler. There, code 1 shows the update
 * dialog, 2 opens the progress dialog, 3 sets progress and 9 closes it, and any other code closes
 * it and shows a toast. The singleton keeps the latest caller context and the progress dialog as
 * state shared by these steps.
 */
package com.pelrolio.kdkapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.pelrolio.kdk.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VerUpdateManager {

    /**
     * Bound to the looper of the thread that first calls getInstance, so every code below is
     * handled there rather than on OkHttp's worker threads.
     */
    private  Handler mHandler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            switch(msg.arg1)
            {
                case 9:
                    if(progressDialog!=null){ progressDialog.dismiss();}
                break;

                // A reply missing a field needed by trigerUpdate ends in the failure toast.
                case 1:
                    try {
                        trigerUpdate(mCallerContext, (JSONObject)msg.obj);

                    } catch (JSONException e) {
                        sendUIMessage(-1,"版本检测失败："+e.getMessage());
                    }
                    break;
                case 2:
                    initShowProgress(mCallerContext);
                    break;
                // Progress is on the 0–100 scale set by setMax(100); until a forced update has
                // created progressDialog, this case and case 9 do nothing because of the null
                // checks.
                case 3:
                    if(progressDialog!=null){ progressDialog.setProgress((Integer) msg.obj);}
                    break;
                // Code -1 (and any unknown code) closes the progress dialog and toasts msg.obj, or
                // a fixed text when it is null.
                default:
                    if(progressDialog!=null){ progressDialog.dismiss();}
                    Toast.makeText(mCallerContext,msg.obj==null?"版本检测更新时发生异常了":msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        return false;
        }
    });

    /**
     * Posts instead of running, so any thread may call it; handling happens later on the handler's
     * looper, in posting order.
     */
    private void sendUIMessage(int what,Object obj)
    {
        Message msg=mHandler.obtainMessage();
        msg.arg1=what;
        msg.obj=obj;
        mHandler.sendMessage(msg);
    }

    /**
     * Lazy and unsynchronised; mCallerContext is replaced on every checkVerUpdate, so dialogs open
     * on the most recent caller's context.
     */
    private static VerUpdateManager updateManager=null;
    private Context mCallerContext=null;
    /**
     * Created only by initShowProgress and kept after dismissal, so later progress messages go to
     * the most recently created dialog.
     */
    private ProgressDialog progressDialog = null;

    private  VerUpdateManager()
    {
    }
    public static VerUpdateManager getInstance()
    {
        if(updateManager==null)
        {
            updateManager=new VerUpdateManager();
        }
        return updateManager;
    }

    /**
     * The result arrives asynchronously: a newer server version reaches trigerUpdate through
     * message 1, any failure becomes a -1 toast, and an equal or older version produces no message
     * at all.
     */
    public void checkVerUpdate(final Context mContext)
    {
        // The handler and dialogs work with the stored context on the main thread, so a call from
        // any other thread fails with a RuntimeException before anything is stored.
        if(Looper.getMainLooper()!=Looper.myLooper())
        {
            throw new RuntimeException("必须在UI主线程中调用此方法,以避免在子线程中使用Looper机制处理UI视图控件造成的性能问题！");
        }
         mCallerContext=mContext;

        // The context must be a BaseActivity here, and the check stops after the request, so the
        // caller has to call again once the permission is granted.
        if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED)
        {
            ((BaseActivity)mContext).checkNeedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,"权限提示","系统将开启外部存储权限，以便于新版本的下载更新,谢谢您的理解:)","温馨提示","系统将开启外部存储权限，以便于新版本的下载更新,谢谢您的理解:)");
            return;
        }
        try
        {
            OkHttpClient client = new OkHttpClient();
            // 版本检查地址读取自资源文件中的配置
            Request request = new Request.Builder()
                    .url(mContext.getResources().getString(R.string.app_version_check_url))
                    .build();
            // enqueue runs the request on an OkHttp worker thread, which is why both callbacks
            // report only through sendUIMessage.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("版本检测失败",e.getMessage());
                    sendUIMessage(-1,"版本检测失败："+e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    if (response.isSuccessful()) {
                        Log.d("版本检测","成功");
                        Log.d("版本检测","response.code()=="+response.code());
                        try {
                            // string() reads the whole body at once; malformed JSON or a missing
                            // APP_VersionNum throws and ends in the catch below.
                            String jsonData = response.body().string();
                            JSONObject jsonObj = new JSONObject(jsonData);
                            int APP_VersionNum = jsonObj.getInt("APP_VersionNum");
                            // Example: installed code 12 with APP_VersionNum 13 sends message 1,
                            // while 12 or lower sends nothing; because getVersionCode returns 0 on
                            // failure, any positive server number then counts as newer.
                            if (getVersionCode(mContext) < APP_VersionNum) {
                                sendUIMessage(1, jsonObj);
                            }
                        } catch (Throwable e)
                        {
                            Log.d("版本检测",e.getMessage());
                            sendUIMessage(-1,"版本检测失败："+e.getMessage());
                        }
                    }
                    else
                    {
                        Log.d("版本检测","失败");
                        // The unread response is closed here, whereas the success branch consumes
                        // the body through string().
                        response.close();
                        sendUIMessage(-1,"版本检测失败了");
                    }
                }
            });
        }
        catch (Throwable e)
        {
            // Synchronous failures are caught here and turned into a toast instead of reaching the
            // caller, such as a missing string resource or a URL that Request.Builder rejects.
            sendUIMessage(-1,"版本检测失败："+e.getMessage());
            LoggerHelper.e(mContext,"版本检测", ExceptionCrashHandler.getFormatStackTrace(e));
        }
    }

    /**
     * APP_NAME may be absent; APP_VersionNum, APP_VersionDesc, APP_IfForceUpdate and
     * APP_Download_URL must all be present, or the getters throw before any dialog is built.
     */
    public  void trigerUpdate(final Context context, JSONObject jsonObj) throws JSONException
    {
        String APP_NAME = jsonObj.optString("APP_NAME");
        int APP_VersionNum = jsonObj.getInt("APP_VersionNum");
        String APP_VersionDesc = jsonObj.getString("APP_VersionDesc");
        final boolean APP_IfForceUpdate = jsonObj.getBoolean("APP_IfForceUpdate");
        final String APP_Download_URL = jsonObj.getString("APP_Download_URL");
        // Back and outside touches cannot close the dialog, so the user has to pick a button; the
        // cancel button is offered even when APP_IfForceUpdate is true.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage(APP_VersionDesc)
                .setCancelable(false)
                .setPositiveButton("下载更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                         if(APP_IfForceUpdate)
                         {
                             // Posted rather than shown directly, so the progress dialog opens
                             // after this click handler returns and uses mCallerContext instead of
                             // context.
                             sendUIMessage(2,"启动进度条");
                         }
                        // Saves kdkapp.apk under "download" through DownloadHelper; progress,
                        // success and failure all report back through sendUIMessage, and success
                        // also passes the file to installApk.
                        DownloadHelper.get().download(context,APP_Download_URL, "download", "kdkapp.apk", new DownloadHelper.OnDownloadListener()
                        {
                            @Override
                            public void onDownloadSuccess(File file) {
                                LoggerHelper.i(context,"download","下载完成");
                                sendUIMessage(9,"关闭进度条");
                                installApk(context,file);
                            }
                            @Override
                            public void onDownloading(int progress) {
                                LoggerHelper.i(context,"download","下载中..."+progress);
                                sendUIMessage(3,progress);
                            }
                            @Override
                            public void
                            onDownloadFailed( Exception e) {
                                LoggerHelper.i(context,"download","下载失败"+e.getMessage());
                                // On failure the progress dialog closes and the error is only
                                // logged; the user gets no toast.
                                sendUIMessage(9,"关闭进度条");
                            }
                        });
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
        // getButton returns the button only once the dialog has been shown, so this line has to
        // stay after show().
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

    }

    private void initShowProgress(Context context)
    {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("正在下载...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    private void installApk(Context context, File file)
    {
        // From Android 8.0 the app needs the unknown-sources grant to install. Without it, the
        // settings screen opens and the install intent is still started right away, without
        // waiting for the user's choice.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){

            boolean hasInstallPermission =context.getPackageManager().canRequestPackageInstalls();

            if(!hasInstallPermission){
                Intent intent =new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                installApkCore(context,file);
            }
            else
            { installApkCore(context,file);}
        }
        else
        { installApkCore(context,file);}
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity(Context context){
        Intent intent =new  Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void installApkCore(Context context, File file)
    {
        // A missing file ends the install without any message or log entry.
        if(!file.exists())
        {
            return;
        }
        // Packages whose package name or signing certificates differ from the running app are
        // refused, and the mismatch is only logged.
        if(!hasSameSignature(context,file))
        {
            LoggerHelper.i(context,"download","安装包签名与当前应用不一致");
            return;
        }
        Intent installApk = new Intent(Intent.ACTION_VIEW);
        installApk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // From Android 7.0 a FileProvider content URI takes the place of a file URI. Its authority
        // must match a provider configured for the app, or getUriForFile throws, and the read
        // grant lets the installer open the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            //安卓7.0后 file:// uri 不能通过 Intent.getData() 暴露给其他应用
            //安卓7.0后不再支持通过URI的方式安装
            Uri contentUri = FileProvider.getUriForFile(context, "com.pelrolio.kdk.fileprovider", file);
            installApk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installApk.setDataAndType(contentUri, "application/vnd.android.package-archive");
        }
        else
        {
            installApk.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(installApk);
    }

    /**
     * Returns true only when the archive parses, declares this app's package name and has the same
     * signature array, in the same order, as the installed app; any exception yields false.
     */
    private boolean hasSameSignature(Context context, File file)
    {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !context.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installedInfo.signatures != null && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public int getVersionCode(Context ctx) {
        int versionCode = 0;
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = ctx.getPackageManager();
            // getPackageName()是当前应用的包名
            PackageInfo packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = packInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    /**
     * True only when the active network is Wi-Fi; no active network gives false.
     */
    public boolean isWifi(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) { return true; }
            return  false;
    }
}
