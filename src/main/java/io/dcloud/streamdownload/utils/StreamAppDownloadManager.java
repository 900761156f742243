/*
 * Binds an Android download service and relays its results to a single caller. downloadAppByID
 * starts and binds the service on first use, records the request in a shared static queue and asks
 * the service to schedule it. It also registers a broadcast receiver that turns result broadcasts
 * into DownloadCallback calls. If the service is not bound yet, the direct request does nothing,
 * and onServiceConnected schedules the queue's head instead. unregManager must be called to drop
 * the receiver, while startWebAppActivity separately builds and launches the stream app activity
 * intent.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TestUtil;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.IDownloadService;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.util.ArrayList;

/**
 * @des 流应用下载服务绑定及下载结果回调
 */

public class StreamAppDownloadManager {
    /**
     *流启动下载回调接口
     */
    public interface DownloadCallback{
        /**
         * @param appid 应用id
         * @param status 成功为{@link #DOWNLOAD_SUCCESS},失败为错误码
         * @param type {@link #TYPE_HOME}/{@link #TYPE_FULL}
         * @param path 下载文件的路径,如果下载失败则为下载失败的具体原因
         */
        void callback(String appid, int status, int type, String path);
    }
    /**
     * Singleton created lazily by getInstance, which also creates the shared connection and queue;
     * until that first call both are null and downloadAppByID returns at once.
     */
    static StreamAppDownloadManager manager;
    /**
     * 服务连接句柄
     */
    static DownloadServiceConnection mServiceConnection;
    /**
     * 下载成功状态
     */
    public static int  DOWNLOAD_SUCCESS=0;
    /**
     * 下载首页
     */
    public static int  TYPE_HOME=1;
    /**
     * 下载全量
     */
    public static int  TYPE_FULL=2;
    /**
     * Pending requests keyed by appid; within this class each downloadAppByID call removes the
     * head before adding, so the queue holds at most one entry.
     */
    static ArrayList<AppDownloadInfo> mDownloadQueue;
    private StreamAppDownloadManager(){

    }
    /**
     * Creates the instance, connection and queue together on the first call; nothing in this class
     * resets them afterwards.
     */
    public static StreamAppDownloadManager getInstance(){
        if(manager==null){
            manager=new StreamAppDownloadManager();
            mServiceConnection=new DownloadServiceConnection();
            mDownloadQueue=new ArrayList<AppDownloadInfo>();
        }
                return manager;
    }
    /**
     * Wraps the remote service proxy; each call is skipped while unbound, and a RemoteException is
     * only printed, so callers get no error signal.
     */
    static class DownloadServiceConnection implements ServiceConnection{
        private IDownloadService mDownloadService=null;
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The queued head is scheduled here because a request made before binding finished was
            // dropped by the null check in downloadAppTaskByID.
            mDownloadService=IDownloadService.Stub.asInterface(service);
            if(mDownloadQueue!=null&&!mDownloadQueue.isEmpty()){
                AppDownloadInfo info=mDownloadQueue.get(0);
                downloadAppTaskByID(info.appid,info.launchType,info.sfd);
            }

        }

        public boolean isDownloadService(){
            return mDownloadService!=null;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the proxy makes isDownloadService false, so the next downloadAppByID starts
            // and binds again.
            mDownloadService=null;
        }

        public void downloadAppTaskByID(String appid, String launchType, String sfd){
            try {
                if(mDownloadService!=null){
                    mDownloadService.scheduleAppTask(appid, launchType, sfd);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        public void removeDownloadAppTaskByID(String appid){
            try {
                if(mDownloadService!=null){
                    mDownloadService.removeAppTask(appid);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        public void resumeDownloadByID(String appid){
            try {
                if(mDownloadService!=null){
                    mDownloadService.resumeDownload(appid);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Replaced on each downloadAppByID call; the receiver is registered and unregistered through
     * its application context.
     */
    Activity mActivity;
    DownloadCallback mCallback;
    /**
     * Non-null only while a receiver is registered.
     */
    BroadcastReceiver mReceiver;
    /**
     * Replaces any previous request: the old head is removed from the service and from the queue
     * before the new appid is queued and sent. The launch type and source passed to the service
     * come from the activity's own intent.
     */
    public void downloadAppByID(String appid, Activity activity, DownloadCallback callback){
        if(mServiceConnection==null){
            return ;
        }
        if(mDownloadQueue.size()>0){
            mServiceConnection.removeDownloadAppTaskByID(mDownloadQueue.get(0).appid);
            mDownloadQueue.remove(0);
        }
        DeviceInfo.initPath(activity.getApplicationContext());
        mActivity=activity;
        mCallback=callback;
        // Binding uses flags 0, which does not create the service, so startService runs first to
        // create it.
        if(!mServiceConnection.isDownloadService()){
            Intent service=new Intent(activity, DCloudAdapterUtil.getDownloadServiceClass());
            activity.getApplicationContext().startService(service);
            activity.getApplicationContext().bindService(service,mServiceConnection,0);
        }
        // Without a callback no receiver is registered, and this request's results go unreported.
        if(mCallback!=null){
          regServiceOperator(mActivity);
        }
        if(mDownloadQueue!=null){
            // Skips adding when the appid is already queued, so no duplicate entry appears.
            if(findDownloadInfo(appid)==null){
                Intent i =mActivity.getIntent();
                String sfd= DataInterface.getStreamappFrom(i);
                mDownloadQueue.add(new AppDownloadInfo(appid,BaseInfo.getLaunchType(i),sfd));
            }
        }
        Intent i =mActivity.getIntent();
        String sfd= DataInterface.getStreamappFrom(i);
        // If the bind above has not completed yet, this call does nothing, and onServiceConnected
        // later sends the queued copy instead.
        mServiceConnection.downloadAppTaskByID(appid,BaseInfo.getLaunchType(i),sfd);
    }

    /**
     * 打开WebAppActivity界面
     */
    public static void startWebAppActivity(Activity activity,String appid,boolean just_download,String appname){
        // Starts from a copy of the caller's intent so its extras carry over, then marks the
        // launch as a stream app that shows no splash.
        Intent intent = createWebAppIntent(activity,"io.dcloud.WebAppActivity", appid,appname);
        if(!TextUtils.isEmpty(appname)){
            intent.putExtra("__name__",appname);
        }
        intent.putExtra("short_cut_class_name",activity.getClass().getName());
        intent.putExtra("just_download",just_download);
        //自定义流启动时不需要添加启动图
        intent.putExtra("has_stream_splash",false);
        //标记为流应用启动
        intent.putExtra("is_stream_app",true);
        AppActivityMgr.getInstance(activity).startApp(activity,intent);
        // Zero animation resources turn off the transition to the launched screen.
        activity.overridePendingTransition(0, 0);

    }
    /**
     * Retargets a copy of the caller's intent to class_name in this package and adds a default
     * data URI built from appid only when none is present. setFlags replaces any flags copied from
     * the original with FLAG_ACTIVITY_NEW_TASK.
     */
    private static Intent createWebAppIntent(Activity activity,String class_name, String appid, String appname) {
        // 没有配置data时，添加默认data
        Intent mIntent = new Intent(activity.getIntent());
        mIntent.setClassName(activity, class_name);
        if(mIntent.getData()==null){
            mIntent.setData(Uri.parse("http://update.appstore.example/apps/"+appid));
        }
        mIntent.putExtra("appid", appid);
        if(!TextUtils.isEmpty(appname)){
            mIntent.putExtra("__name__",appname);
        }
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra("app_splash_path", StorageUtils.getAppSplashByAppid(appid));
        mIntent.putExtra("app_icon", StorageUtils.getAppIconPath(activity,appid));
        return mIntent;
    }
    /**
     * Registers at most one receiver; later calls return early until unregManager clears
     * mReceiver. The receiver reads mCallback and the queue when a broadcast arrives, so a later
     * downloadAppByID redirects results to the newer callback.
     */
    private void regServiceOperator(Activity activity){
        if(mReceiver!=null){
            return ;
        }
        // The action is the package name plus a fixed suffix. From API 33 the receiver is not
        // exported, so only this app's broadcasts reach it. It is registered on the application,
        // so unregManager can unregister it whichever activity made the latest call.
        IntentFilter filter=new IntentFilter(activity.getPackageName()+AppStreamUtils.CONTRACT_BROADCAST_ACTION);
        mReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String flag=intent.getStringExtra("flag");
                // A missing status defaults to 2, which every branch below treats as failure.
                int status=intent.getIntExtra("status", 2);
                int type=intent.getIntExtra("type",-1);
                String appid=intent.getStringExtra("appid");
                // For this flag only a failure is acted on; any other status leaves the entry
                // queued and reports nothing.
                if("appstreamjson".equals(flag)){
                    if(findDownloadInfo(appid)!=null){
                        if(status==2){
                            // Failures pass the shared error code as status and the message from
                            // getErrorTipMsg as path.
                            setCallback(appid, TestUtil.PointTime.mEc,TYPE_HOME, getErrorTipMsg());
                            mDownloadQueue.remove(findDownloadInfo(appid));
                        }
                    }
                }else if("appstream".equals(flag)){
                    //下载失败
                    if(findDownloadInfo(appid)!=null){
                        if(status==2){
                            setCallback(appid, TestUtil.PointTime.mEc,TYPE_HOME, getErrorTipMsg());
                            mDownloadQueue.remove(findDownloadInfo(appid));
                        }else {//下载成功
                            setCallback(appid, DOWNLOAD_SUCCESS,TYPE_HOME, StorageUtils.getAppRootDirectory(appid));
                            // After a home success the service is told to resume this appid, and
                            // the entry leaves the queue.
                            mServiceConnection.resumeDownloadByID(appid);
                            mDownloadQueue.remove(findDownloadInfo(appid));
                        }
                    }
                }else{
                    // This branch does not check the queue, so it reports for any appid, and a
                    // success here leaves the queue unchanged.
                    if(type==5){
                        if(status==2){
                            setCallback(appid,TestUtil.PointTime.mEc,TYPE_FULL,getErrorTipMsg());
                            mDownloadQueue.remove(findDownloadInfo(appid));
                        }else {
                            setCallback(appid, DOWNLOAD_SUCCESS,TYPE_FULL, StorageUtils.getAppRootDirectory(appid));
                        }
                    }
                }
            }
        };
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
            mActivity.getApplicationContext().registerReceiver(mReceiver,filter,Context.RECEIVER_NOT_EXPORTED);
        }else{
            mActivity.getApplicationContext().registerReceiver(mReceiver,filter);
        }
    }

    /**
     * Results are dropped silently when no callback is set.
     */
    private void setCallback(String appid, int status, int type, String path) {
        if(mCallback!=null){
            mCallback.callback(appid,status,type,path);
        }
    }

    public void unregManager(){
        // The receiver is unregistered whenever an activity is set, even if the latest call gave no
        // callback. Clearing it lets regServiceOperator register again later.
        if(mActivity!=null){
            if(mReceiver!=null){
                mActivity.getApplicationContext().unregisterReceiver(mReceiver);
                mReceiver=null;
            }
        }
    }

    /**
     * Picks one message from the shared error fields in a fixed priority: the code mEc is checked
     * first, then the type mEt. It returns an empty string when nothing matches, so a failure
     * callback may carry an empty reason.
     */
    public static String getErrorTipMsg(){
        String msg="";
        if(TestUtil.PointTime.mEc==20){
            msg+="网络错误！";
        }else if(TestUtil.PointTime.mEc==4){
            msg+="无SD卡！";
        }else if(TestUtil.PointTime.mEc==9){
            msg+="SD卡空间不足！";
        }else if(TestUtil.PointTime.mEt==1){
            msg+="配置文件下载失败！";
        }else if(TestUtil.PointTime.mEt==3||TestUtil.PointTime.mEt==2){
            msg+="应用资源下载失败！";
        }
        return msg;
    }

    /**
     * 按appid查找下载队列中的任务,没有则返回null
     */
    private static AppDownloadInfo findDownloadInfo(String appid){
        // Linear scan using TextUtils.equals, so a null appid matches an entry whose appid is also
        // null.
        for(AppDownloadInfo info:mDownloadQueue){
            if(TextUtils.equals(info.appid,appid)){
                return info;
            }
        }
        return null;
    }
    /**
     * Non-static inner class, so each instance holds a reference to the manager instance that
     * created it.
     */
    public class AppDownloadInfo{
        String appid;
        String launchType;
        String sfd;

        AppDownloadInfo(String appid,String launchType,String sfd){
            this.appid=appid;
            this.launchType=launchType;
            this.sfd=sfd;
        }
    }
}
