/*
 * Drives the download of a stream app. It finds or fetches the app's JSON description, turns its
 * resources into download tasks, re-ranks them as pages are shown, and broadcasts the outcome for
 * the JSON, each page, the app and its zip packages. scheduleAppTask is the entry point: a wap2app
 * id is sent to a single index-zip download, and any other id has its local JSON parsed through
 * handleJson or downloaded, after which onStreamJsonCompleted fetches the main page either as an
 * index zip or as separate resources. Download callbacks return into resourceCallback and the zip
 * handlers, which refresh page and app status and may start the pages zip and then the idle zip.
 * mCurrentAppInfo and mPageInfo hold the app and main page last prepared, and several callbacks
 * read them when they run rather than when they were created.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.nostra13.dcloudimageloader.core.ImageLoader;
import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;

import io.dcloud.appstream.c.PagesZipFailure;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.MessageHandler;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppStreamTaskManager {
    private static final String TAG = AppStreamTaskManager.class.getSimpleName();
    /**
     * Flag sent with every page-status broadcast, with the app broadcast raised from
     * resumeDownload, and with the broadcast for an already complete local JSON in
     * scheduleJsonTask.
     */
    private static final String STREAM_FLAG = "appstream";
    /**
     * 流应用json字段对应的标示
     */
    public static final String STREAM_JSON_FLAG = "appstreamjson";

    /**
     * Main page of the app whose JSON was last completed. It is set in onStreamJsonCompleted and
     * cleared by handleJson when the JSON file is missing. setCurrentPage dereferences it without
     * a null check, and scheduleResourcesTasks schedules nothing while it carries a pages zip URL.
     */
    private PageInfo mPageInfo;

    /**
     * App last parsed or reused by handleJson. resourceCallback matches finished URLs only against
     * this app's resources, and scheduleAppTask demotes its tasks when another app takes over.
     */
    private AppInfo mCurrentAppInfo;

    /**
     * App ids whose main page, once finished, triggers a silent launch marker, an icon download
     * and scheduling of the whole app; sendPageInfoBroadcast removes each id after acting on it.
     */
    ArrayList<String> mSilentAppList = new ArrayList<>();
    /**
     * 上下文
     */
    private Context mContext;

    /**
     * The context is kept for scheduling downloads, sending broadcasts and reading display
     * metrics.
     */
    public AppStreamTaskManager(Context context) {
        mContext = context;
    }
    /**
     * Adds the id only once, because isExitsInSilents is checked first. A null or blank id is
     * still added, since isExitsInSilents reports false for it.
     */
    public void setCurrentAppSilentDownload(String appID){
        if(mSilentAppList == null)
            mSilentAppList = new ArrayList<>();
        if(!isExitsInSilents(appID))
            mSilentAppList.add(appID);
    }
    /**
     * Returns false for null, blank or absent ids, so such ids never count as present even after
     * being added.
     */
    public boolean isExitsInSilents(String appID){
        if(appID != null && !"".equals(appID.trim()) && mSilentAppList != null)
            return mSilentAppList.contains(appID);
        return false;
    }
    /**
     * 开始流应用任务的调度
     *
     * @param appid
     * @param rootPath
     * @param timeName
     */
    public void scheduleAppTask(String appid, String rootPath, String timeName) {
        // Switching to another app demotes every unfinished task of the former app to priority
        // 200, while setCurrentPage lifts a shown page to 1. Re-scheduling the same app resets
        // nothing, and handleJson later reuses its in-memory info.
        if (mCurrentAppInfo != null && !mCurrentAppInfo.getAppid().equals(appid)) {
            LogUtils.debugStreamMsg("AppStreamTaskManager#setCurrentApp : reset former app task priority");
            resetAppTaskPriority(mCurrentAppInfo, 200);
            mCurrentAppInfo = null;
        }
        LogUtils.debugStreamMsg("AppStreamTaskManager#setCurrentApp appid=" + appid);
        scheduleJsonTask(appid, rootPath, mContext, timeName);
    }

    public void removeAppTask(String appid) {
        String appJsonFile = AppStreamUtils.getJsonFilePath(appid);
        // The current app is dropped first, so getResourceInfos no longer returns its resources to
        // later callbacks.
        if (mCurrentAppInfo != null && mCurrentAppInfo.getAppid().equals(appid)) {
            mCurrentAppInfo = null;
        }
        // Resources come from a fresh parse of the file on disk, not from the dropped object.
        // Without a readable JSON no task is removed, and only unfinished resources become tasks,
        // merged by URL.
        AppInfo appInfo = AppStreamUtils.parseAppJson(appJsonFile, appid);
        if (appInfo == null) {
            return;
        }
        List<DownloadTaskListManager.DownloadTaskInfo> taskInfos = loadDownloadTasks(appInfo.getResourceInfos());
        if (!taskInfos.isEmpty()) {
            LogUtils.debugStreamMsg("AppStreamTaskManager#removeAppTask");
            DownloadTaskListManager.getInstance().removeTask(taskInfos);
        }
    }


    /**
     * 设置当前显示的页面，提前该页面的下载优先级
     *
     * @param webAppId 当前页面的url
     * @return 是否开始下载pages.zip
     */
    public boolean setCurrentPage(String webAppId) {
        //判断pages.zip文件是否已下载
        String filepath = AppStreamUtils.getPagesZipFilePath(mPageInfo.getAppid());
        // mPageInfo must already be set by onStreamJsonCompleted. The pages zip counts as present
        // only when its file exists with a length above zero.
        File file = new File(filepath);
        boolean exists = false;
        if(file.exists() && file.length() >0) {
            exists = true;
        }
       // While a pages zip is expected but absent, that one download (with one retry) replaces
       // per-page re-ranking and the method returns true.
       if(!TextUtils.isEmpty(mPageInfo.getZipPageUrl()) && !exists){
                downloadZipPages(mPageInfo,true);
                return true;
        }

        List<PageInfo> pageInfos = getPageInfos();
        // The main page is tried first. If it matches webAppId and is already finished or failed,
        // its broadcast has been sent and the method stops. Otherwise each page is tried in order
        // until a finished or failed match is found. A match still in progress is re-ranked but
        // yields false, so the scan goes on. With no current app the page list is empty and
        // nothing is tried.
        if(mCurrentAppInfo == null || !resetPageTaskPriority(mCurrentAppInfo.getMainPageInfo(), webAppId)) {
            for (PageInfo pageInfo : pageInfos) {
                if(resetPageTaskPriority(pageInfo, webAppId)) {
                    break;
                }
            }
        }else{
            return false;
        }//end mCurrentAppInfo == null
        return false;
    }
    /**
     * Returns the URL of whichever app is current, or null when none has been parsed or handleJson
     * has cleared it.
     */
    public String getCurrentAppRootUrl(String webAppId) {
        AppInfo  appInfo = mCurrentAppInfo;
        if (appInfo != null) {
            return appInfo.getUrl();
        } else {
            return null;
        }
    }



    /**
     * Returns true only when the page URL equals pageId and the page has already finished or
     * failed; sendPageInfoBroadcast then announces it again. A matching page still in progress is
     * lifted to priority 1, and each page it refers to goes to its own refer priority plus one, so
     * a refer priority of 2 gives 3. The method then returns false.
     */
    private boolean resetPageTaskPriority(PageInfo pageInfo, String pageId) {
        if (pageInfo.getUrl().equals(pageId)) {
            if (!sendPageInfoBroadcast(pageInfo)) {
                //当Activity需要优先加载的时候，提前该页面所需资源并且停止当前应用和其他应用内的页面的下载
                resetPageTaskPriority(pageInfo, 1);
                List<PageInfo> pageInfos = pageInfo.getReferPages();
                for (PageInfo pInfo : pageInfos) {
                    resetPageTaskPriority(pInfo, pInfo.getReferPriority() + 1);
                }
            } else {
                return true;
            }
        }
        return  false;
    }
    /**
     * Re-reads the app through handleJson and calls refreshStatus(true) on it. An unfinished app
     * has its resources scheduled. A finished app is announced as complete and its directory
     * receives the complete marker, because no page is passed to onStreamAppOver.
     */
    public void resumeDownload(String webAppId) {
        String jsonFile = AppStreamUtils.getJsonFilePath(webAppId);
        AppInfo appInfo =  handleJson(jsonFile, webAppId);

        if (appInfo != null) {
            appInfo.refreshStatus(true);
            if (appInfo.getStatus() != 1) {
                scheduleResourcesTasks(appInfo);
            }else{
                onStreamAppOver(appInfo, STREAM_FLAG);
            }
        }else{
            Logger.e("resumeDownload","appInfo为空，请查看数据信息是否正确");
        }
    }
    /**
     * Only this page's unfinished resources have their tasks re-ranked. Each task's priority is
     * read from its ResourceInfo by makeupDownloadTaskInfo.
     */
    private void resetPageTaskPriority(PageInfo pageInfo, int priority) {
        pageInfo.setPriority(priority);

        List<DownloadTaskListManager.DownloadTaskInfo> taskInfos = loadDownloadTasks(pageInfo.getResourceInfos());
        if (!taskInfos.isEmpty()) {
            DownloadTaskListManager.getInstance().resetTaskPriority(taskInfos);
        }
    }

    /**
     * Every page gets the same priority first, and then task priorities are rebuilt from the app's
     * full resource list.
     */
    private void resetAppTaskPriority(AppInfo appInfo, int priority) {
        List<PageInfo> pageInfos = appInfo.getPageInfos();
        for (PageInfo pageInfo : pageInfos) {
            pageInfo.setPriority(priority);
        }
        List<DownloadTaskListManager.DownloadTaskInfo> taskInfos = loadDownloadTasks(appInfo.getResourceInfos());
        if (!taskInfos.isEmpty()) {
            DownloadTaskListManager.getInstance().resetTaskPriority(taskInfos);
        }
    }

    /**
     * 统一调度
     *
     * @param resourceInfos 资源列表
     * @return 未完成资源对应的下载任务
     */
    private List<DownloadTaskListManager.DownloadTaskInfo> loadDownloadTasks(List<ResourceInfo> resourceInfos) {
        // Builds one task for each distinct URL among unfinished resources; resources with status
        // 1 are skipped. When two resources share a URL, the task keeps the smaller priority, so
        // priorities 5 and 2 for one URL give a single task at 2. The callback is bound to the
        // first resource seen, but resourceCallback matches by URL, so every resource of the
        // current app with that URL is updated. An empty or fully finished list gives an empty
        // result, which callers treat as nothing to schedule.
        List<DownloadTaskListManager.DownloadTaskInfo> downloadTaskInfos = new ArrayList<DownloadTaskListManager.DownloadTaskInfo>();
        for (ResourceInfo resourceInfo : resourceInfos) {
            if (resourceInfo.getStatus() == 1) {
                continue;
            }
            DownloadTaskListManager.DownloadTaskInfo temp = getInfoByUrl(resourceInfo.getUrl(), downloadTaskInfos);
            if (temp == null) {
                DownloadTaskListManager.DownloadTaskInfo taskInfo = makeupDownloadTaskInfo(resourceInfo);
                downloadTaskInfos.add(taskInfo);
            } else {
                temp.priority = Math.min(temp.priority, resourceInfo.getPriority());
            }
        }
        return downloadTaskInfos;
    }

    /**
     * Copies the URL, target path and priority from the resource and attaches a callback that
     * routes the result into resourceCallback.
     */
    private DownloadTaskListManager.DownloadTaskInfo makeupDownloadTaskInfo(ResourceInfo resourceInfo) {
        DownloadTaskListManager.DownloadTaskInfo downloadTaskInfo = new DownloadTaskListManager.DownloadTaskInfo();
        downloadTaskInfo.url = resourceInfo.getUrl();
        downloadTaskInfo.filePath = resourceInfo.getFilePath();
        downloadTaskInfo.priority = resourceInfo.getPriority();
        downloadTaskInfo.callback = generateStreamResourceCallback(resourceInfo);
        return downloadTaskInfo;
    }

    /**
     * 开始下载该App内所有资源文件
     *
     * @param appInfo
     */
    private synchronized void scheduleResourcesTasks(AppInfo appInfo) {
        // While the main page carries a pages zip URL, resources are not scheduled one by one;
        // onPageZipDownload instead marks them finished after unpacking.
        if(mPageInfo != null && !TextUtils.isEmpty(mPageInfo.getZipPageUrl())){
            return;
        }
        List<ResourceInfo> resourceInfos = appInfo.getResourceInfos();
        List<DownloadTaskListManager.DownloadTaskInfo> taskInfos = loadDownloadTasks(resourceInfos);
        if (!taskInfos.isEmpty()) {
            LogUtils.debugStreamMsg("AppStreamTaskManager#scheduleResourcesTasks");
            DownloadTaskListManager.getInstance().scheduleTasks(mContext, taskInfos);
        }
    }

    /**
     * Linear scan by URL. The URL must be non-null because equals is called on it, and
     * loadDownloadTasks calls this once per resource, so cost grows with the square of the
     * resource count.
     */
    private DownloadTaskListManager.DownloadTaskInfo getInfoByUrl(String url, List<DownloadTaskListManager.DownloadTaskInfo> taskInfos) {
        for (DownloadTaskListManager.DownloadTaskInfo taskInfo : taskInfos) {
            if (url.equals(taskInfo.url)) {
                return taskInfo;
            }
        }
        return null;
    }

    /**
     * 获取当前app内的所有resource资源
     */
    private List<ResourceInfo> getResourceInfos() {
        // Returns an empty list when no app is current, so resourceCallback's first loop then
        // matches nothing.
        if (mCurrentAppInfo != null) {
            return mCurrentAppInfo.getResourceInfos();
        }
        return new ArrayList<ResourceInfo>();
    }

    /**
     * Returns an empty list when no app is current, so setCurrentPage's scan runs zero times.
     */
    private List<PageInfo> getPageInfos() {
        if (mCurrentAppInfo != null) {
            return mCurrentAppInfo.getPageInfos();
        }
        return new ArrayList<PageInfo>();
    }


    /**
     * Wraps the resource so that each finished download, successful or not, reaches the
     * synchronized resourceCallback with its URL, status and error code.
     */
    private DownloadTaskCallback generateStreamResourceCallback(final ResourceInfo resourceInfo) {
        return new DownloadTaskCallback() {
            @Override
            public void onDownloadFinish(String url, String filePath, String flag, int status, int error) {
                resourceCallback(resourceInfo, url, filePath, flag, status, error);
            }
        };
    }

    /**
     * PageInfo下的某个资源下载结束之后的回调
     * @param resourceInfo
     * @param url
     * @param filePath
     * @param flag
     */
    private synchronized void resourceCallback(ResourceInfo resourceInfo, String url, String filePath, String flag, int status, int error) {


        // URLs are matched against the app that is current when the download ends, not the app
        // that scheduled it.
        List<ResourceInfo> resourceInfos = getResourceInfos();

        for(ResourceInfo info : resourceInfos){
            if(info.getUrl().equals(url)){
                // The page is refreshed after every finished file, failed ones too, so a page
                // whose last file fails is still settled and broadcast. A main-page file's error is
                // recorded first, so that the page's failure broadcast carries it.
                info.onDownloadFinish(status);
                PageInfo pageInfo = info.getPageInfo();
                // pageInfo.getAppInfo() is dereferenced here, so each matched resource must belong
                // to a page that belongs to an app.
                if(error != 0 && pageInfo == pageInfo.getAppInfo().getMainPageInfo()) {
                    TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(error, 3));
                }

                // When the page status changes, the app is rechecked with mPageInfo as the page,
                // and onStreamAppOver may then start the pages or idle zip.
                if(refreshPageInfo(pageInfo)){
                    AppInfo appInfo = pageInfo.getAppInfo();
                    refreshAppInfo(appInfo, flag);
                }
            }
        }

        //兼容zip包下载流程
        if (mCurrentAppInfo != null) {
            // The main page's own resources are scanned again and onDownloadFinish is called on
            // each match. Page and app are rechecked only when that call returns true, and an app
            // that then turns out finished starts the pages zip.
            List<ResourceInfo> mainPageResource = mCurrentAppInfo.getMainPageInfo().getResourceInfos();
            for (ResourceInfo resource : mainPageResource) {
                if (resource.getUrl().equals(url)) {
                    if (resource.onDownloadFinish(status)) {
                        PageInfo pageInfo = resource.getPageInfo();

                        if (refreshPageInfo(pageInfo)) {//zip 包流程 更新appinfo
                            AppInfo appInfo = pageInfo.getAppInfo();
                            if (refreshAppInfo(appInfo, flag)) {
                                // downloadZipPages returns at once when the page has no pages zip
                                // URL. Otherwise it unpacks an existing file or downloads it.
                                // Statistic points 3 and 4 are recorded only when stream
                                // statistics are enabled and a point object exists.
                                downloadZipPages(pageInfo, true);
                                if(BaseInfo.useStreamAppStatistic(mContext)){
                                    TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
                                    if (pt != null) {
                                        pt.point(3);
                                        pt.point(4, 0L);
                                    }
                                }
                            }


                        }

                    }//end resource.onDownloadFinish(status)

                }//end url

            }//end for

        }//end mCurrentAppInfo != null

    }

    /**
     * PageInfo下载结束之后，设置并更新状态
     *
     * @param pageInfo
     * @return 状态是否已更新
     */
    private boolean refreshPageInfo(PageInfo pageInfo) {
        // Broadcasts only when refreshStatus(false) returns true, and returns that result so
        // callers recheck the app only after such a change.
        if (pageInfo.refreshStatus(false)) {
            sendPageInfoBroadcast(pageInfo);
            return  true;
        }
        return false;
    }

    /**
     * Leaves an existing shortcut for the appid untouched; otherwise creates one on the desktop.
     */
    private void createShortCut(Context context, String appName, String appid, Bitmap bmp, String bundleData, String intentName, JSONObject intentMsg) {
        if (ShortCutUtil.hasShortcut(context, appid)) {
            Logger.i(TAG, "alread has shortcut.");
            return;
        }
        ShortCutUtil.createShortcutToDeskTop(context, appName, appid, bmp, bundleData, intentMsg, true);
    }
    public void downloadWebAppIcon(String aMyAppid,String aName){
        // The screen width in pixels, as a decimal string, goes into the icon URL; a
        // 1080-pixel-wide screen gives "1080".
        String str = "" + mContext.getResources().getDisplayMetrics().widthPixels;
        final String url = DataInterface.getIconImageUrl(aMyAppid, str);
        // The load is started from a message posted through MessageHandler with no payload.
        MessageHandler.IMessages iMsg = new MessageHandler.IMessages() {
            @Override
            public void execute(Object msg) {

                    ImageLoadingListener loadListener = new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            //换一个域名再试
                            if(StringConst.canChangeHost(imageUri)){
                                // The listener passes itself on, so each failure tries another
                                // host for as long as StringConst.canChangeHost accepts the URL.
                                ImageLoader.getInstance().loadImage(StringConst.changeHost(imageUri), this);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    };
                    ImageLoader.getInstance().loadImage(url, loadListener);


            }
        };
        MessageHandler.sendMessage(iMsg, null);


    }
    /**
     * Reads the app manifest and returns its "name" value. Any read error or JSON problem leaves
     * the appid itself as the result.
     */
    private  String getAppName(String appid){
        String curAppid = appid;
        try {
            FileInputStream inputStream = new FileInputStream(StorageUtils.getAppManifestPath(curAppid));
            // UnicodeInputStream is given the name of the platform default charset.
            UnicodeInputStream uin = new UnicodeInputStream(inputStream, Charset.defaultCharset().name());

            byte[] buffer = IOUtil.getBytes(uin);
            String configText = handleEncryption(buffer);
            // A null from handleEncryption means the bytes are used as plain text, decoded with
            // the platform default charset.
            if (configText == null) {
                configText = new String(buffer);
            }
            try {
                // JSON errors are swallowed, which keeps curAppid as the fallback.
                curAppid = JSONUtil.getString(new JSONObject(configText),"name");
            } catch (Exception e) {

            }
        }catch(IOException e){
            e.printStackTrace();
            Logger.e("parseConfig error=" + e.getMessage());
        }
       return curAppid;
    }
    /**
     * Delegates to BaseInfo with this manager's context.
     */
    private String handleEncryption(byte[] data) {
        return BaseInfo.handleEncryption(mContext,data);
    }
    /**
     * 检查pageInfo下载状态并根据具体状态发送相应的广播
     *
     * @param pageInfo
     * @return 检查过程中是否判断了pageInfo的状态，根据状态执行了广播
     */
    private boolean sendPageInfoBroadcast(PageInfo pageInfo) {
        String appid = pageInfo.getAppid();
        String url = pageInfo.getUrl();
        String filePath = pageInfo.getFilePath();
        int category;
        // Main pages are announced under category 4 and other pages under 3. Status 1 sends a
        // success broadcast and status 2 a failure broadcast; any other status sends nothing and
        // returns false.
        if (pageInfo.isMainPage()) {
            category = 4;
        } else {
            category = 3;
        }

        if (pageInfo.getStatus() == 1) {
            if(category == 4){
                // For a silent-download app, once its main page finishes the launch type is stored
                // as silent, the icon is fetched and scheduleResourcesTasks runs for the whole
                // app. Removing the id afterwards means this happens at most once for each
                // registration.
                if(mSilentAppList.contains(appid)){
                    SP.setBundleData("pdr",appid + "LAUNCHTYPE","silent");
                    downloadWebAppIcon(appid,getAppName(appid));
                    scheduleResourcesTasks(pageInfo.getAppInfo());
                    mSilentAppList.remove(appid);
                }
                LogUtils.debugStreamMsg("AppStreamTaskManager#sendPageInfoBroadcast : Main PageInfo download success");
            }
            LogUtils.debugStreamMsg("AppStreamTaskManager#sendPageInfoBroadcast : download success pageUrl="+url);
            AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, appid, STREAM_FLAG, category, 1);
            return true;
        }else if (pageInfo.getStatus() == 2) {
            LogUtils.debugStreamMsg("AppStreamTaskManager#refreshPageInfo : PageInfo download fail : " + pageInfo.getUrl());
            AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, appid, STREAM_FLAG, category, 2);
            return true;
        }
        return false;
    }

    /**
     * 当PageInfo下载完毕后，检查它所对应的AppInfo的其他PageInfo的状态并更新
     *
     * @param appInfo
     */
    private boolean refreshAppInfo(AppInfo appInfo, String flag) {
        // Passes no zip page flag and uses mPageInfo as the page, so onStreamAppOver may start the
        // current main page's pages or idle zip.
        return refreshAppInfo(appInfo, flag, false, mPageInfo);
    }

    private boolean refreshAppInfo(AppInfo appInfo, String flag, boolean hasZipPage, PageInfo pageInfo) {
        // onStreamAppOver runs only when refreshStatus(false) returns true. The result tells
        // resourceCallback whether to start the pages zip.
        if (appInfo.refreshStatus(false)) {
            onStreamAppOver(appInfo, flag, hasZipPage, pageInfo);
            return true;
        }
        return false;
    }

    /**
     * 检查AppInfo下载状态并根据具体状态发送相应的广播
     */
    private void onStreamAppOver(AppInfo appInfo, String flag) {
        // No page is passed, so a finished app takes the branch that writes the complete marker.
        onStreamAppOver(appInfo, flag, false, null);
    }

    private void onStreamAppOver(AppInfo appInfo, String userFlag, boolean hasZipPage, PageInfo pageInfo) {
        String appid = appInfo.getAppid();
        String url = appInfo.getUrl();
        String filePath = AppidUtils.getWWWFilePathByAppid(appInfo.getAppid());

        if (appInfo.getStatus() == 1) {
            LogUtils.debugStreamMsg("AppStreamTaskManager#refreshAppInfo : AppInfo download success : " + appInfo.getUrl());

            // For a finished app the next step depends on the page. A pages zip URL starts the
            // pages zip; otherwise an idle zip URL starts the idle zip; otherwise the flag
            // defaults to "complete" and the app directory is marked complete. The default applies
            // only in that last branch, so an empty flag stays empty when a zip is started.
            if (pageInfo != null && !TextUtils.isEmpty(pageInfo.getZipPageUrl())) {
                downloadZipPages(pageInfo, true);
            } else if(pageInfo != null && TextUtils.isEmpty(pageInfo.getZipPageUrl()) && !TextUtils.isEmpty(pageInfo.getZipIdleUrl())){
                downloadIdleZip(pageInfo,true);
            }else {
               if(TextUtils.isEmpty(userFlag)){
                   userFlag = "complete";
               }
                String dstPath = AppidUtils.getAppFilePathByAppid(appInfo.getAppid());
                StorageUtils.putDirResourceCompleteFile(dstPath);
            }
            // The category 5 success broadcast is sent in all three branches, before any zip
            // started above has finished.
            AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, appid, userFlag, 5, 1);
        } else if (appInfo.getStatus() == 2) {
            LogUtils.debugStreamMsg("AppStreamTaskManager#refreshAppInfo : AppInfo download fail : " + appInfo.getUrl());
            // A failed app sends category 5 with status 2 and starts nothing else.
            AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, appid, userFlag, 5, 2);
        }
    }

    /**
     * 下载pages.zip
     * @param pageInfo 为空时使用当前的主页面
     * @param retry 失败时是否再试一次
     */
    public void downloadZipPages(final PageInfo pageInfo, final boolean retry){
        PageInfo curPageInfo = pageInfo;
        // With no page given the current main page is used; when neither exists nothing happens.
        if(pageInfo == null && mPageInfo == null){
            return;
        }
        if(pageInfo == null){
            curPageInfo = mPageInfo;
        }


        final String appid = curPageInfo.getAppInfo().getAppid();
        if(!TextUtils.isEmpty(curPageInfo.getZipPageUrl())){
            String pageZipFilePath = AppStreamUtils.getPagesZipFilePath(appid);
            File file = new File(pageZipFilePath);
            // A non-empty file already on disk is unpacked directly, without a download.
            if(file.exists() && file.length() >0){
                onPageZipDownload(curPageInfo);
                return;
            }
            DownloadTaskListManager.DownloadTaskInfo downloadTaskInfo = new DownloadTaskListManager.DownloadTaskInfo();
            downloadTaskInfo.url = curPageInfo.getZipPageUrl();
            downloadTaskInfo.filePath = AppStreamUtils.getPagesZipFilePath(appid);
            downloadTaskInfo.priority = 1;
            downloadTaskInfo.callback = new DownloadTaskCallback() {
                @Override
                public void onDownloadFinish(String url, String filePath, String flag, int result, int errorCode) {

                    // A first failure with retry set schedules one more attempt with retry off. A
                    // second failure marks the page failed (status 2), broadcasts that and records
                    // the appid in PagesZipFailure. When no page was passed, these steps use
                    // mPageInfo as it is when the callback runs.
                    if(result == RESULT_FAILED){
                        if(retry){
                            if(pageInfo == null){
                                downloadZipPages(mPageInfo,false);
                            }else {
                                downloadZipPages(pageInfo,false);
                            }
                        }else{
                            if (pageInfo == null) {
                                mPageInfo.setStatus(2);
                                sendPageInfoBroadcast(mPageInfo);
                                PagesZipFailure.getInstance().setFailedAppid(mPageInfo.getAppid());
                            } else {
                                pageInfo.setStatus(2);
                                sendPageInfoBroadcast(pageInfo);
                                PagesZipFailure.getInstance().setFailedAppid(pageInfo.getAppid());
                            }
                        }
                    }else{
                        // A success unpacks through onPageZipDownload and then resets the appid
                        // held by PagesZipFailure.
                        if (pageInfo == null) {
                            onPageZipDownload(mPageInfo);
                        } else {
                            onPageZipDownload(pageInfo);
                        }
                        PagesZipFailure.getInstance().setFailedAppid("");
                    }
                }
            };
            //schedule task
            DownloadTaskListManager.getInstance().scheduleTask(mContext, downloadTaskInfo);
        }
    }



    /**
     * stream.json 在使用json流程下载的模板
     */
    private DownloadTaskCallback generateStreamJsonCallback(final String appid) {
        return new DownloadTaskCallback() {
            @Override
            public void onDownloadFinish(String url, String filePath, String flag, int result, int errorCode) {
                // A download error is logged and recorded under category 1. The file path is
                // handed on anyway, so a failed parse leads to the JSON failure broadcast.
                if(errorCode != ERROR_NONE) {
                    LogUtils.debugDownloadMsg("AppStreamTaskManager generateStreamJsonCallback "+appid+" appstream.json failed "+errorCode);
                    TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(errorCode, 1));
                }
                // The downloaded file is parsed for its own app; handleJson reuses the info in
                // memory when it is the same app.
                onStreamJsonCompleted(null, appid, url, filePath, false, errorCode);
            }
        };
    }

    /**
     * Reports the wap2app index outcome as category 8 under the "wap2app_index" flag, with
     * whatever result the callback settled on.
     */
    private void onWap2AppIndexZipCompleted(String appid, String url, String zipFilePath, int result) {
        AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, zipFilePath, appid, "wap2app_index", 8, result);
    }

    private DownloadTaskCallback wap2AppIndexCallback(final String appid, final String zipFilePath, final Context context, final String flag) {
        return new DownloadTaskCallback() {
            @Override
            public void onDownloadFinish(String url, String filePath, String downloadFlag, int result, int errorCode) {
                boolean unzipFailed = false;
                // When the downloader reports no error, unpacking decides success. The result
                // starts as failed and becomes done only if a non-empty file unpacks into the
                // app's www directory. The zip file is deleted in this branch whether or not
                // unpacking worked.
                if(errorCode == ERROR_NONE) {
                    result = RESULT_FAILED;
                    File file = new File(filePath);
                    if (file.exists() && file.length() > 0) {
                        try {
                            ZipUtils.upZipFile(file, AppidUtils.getWWWFilePathByAppid(appid) + "/");
                            result = RESULT_DONE;
                        } catch (IOException e) {
                            unzipFailed = true;
                            result = RESULT_FAILED;
                            e.printStackTrace();
                        }
                    }
                    file.delete();
                }


                // Any failure is retried on another host while the URL allows a host change. That
                // path returns before broadcasting, so only the last attempt is reported.
                if(result != RESULT_DONE && StringConst.canChangeHost(url)){
                    String new_url = StringConst.changeHost(url);
                    checkAndScheduleWap2AppTask(appid, new_url, filePath, context, flag);
                    return;
                }
                // Failures that reach this point are logged and recorded under category 4 before
                // the result is broadcast.
                if(result != RESULT_DONE){
                    LogUtils.debugDownloadMsg("AppStreamTaskManager wap2AppIndexCallback "+appid+" wap2app_index.zip failed "+errorCode);
                    // 解压失败时记录错误码14
                    TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(unzipFailed ? 14 : errorCode, 4));
                }
                onWap2AppIndexZipCompleted(appid, url, filePath, result);
            }
        };
    }

    private boolean checkAndScheduleWap2AppTask(String appid, String url, String zipFilePath, Context context, String flag) {
        // Returns whether the appid is a wap2app id. Only in that case is bundle data deleted and
        // the index zip scheduled at priority 0 with point timing on, which lets scheduleJsonTask
        // skip the stream JSON.
        boolean isWap2App = BaseInfo.isWap2AppAppid(appid);
        LogUtils.debugDownloadMsg("AppStreamTaskManager checkAndScheduleWap2AppTask "+appid+";"+isWap2App);
        if (isWap2App) {
            deleteAppBundleData(appid);
            String filePath = AppStreamUtils.getWap2AppIndexFilePath(appid);
            DownloadTaskListManager.DownloadTaskInfo taskInfo = new DownloadTaskListManager.DownloadTaskInfo();
            taskInfo.url = url;
            taskInfo.filePath = filePath;
            taskInfo.priority = 0;
            taskInfo.callback = wap2AppIndexCallback(appid, zipFilePath, context, flag);
            taskInfo.flag = "wap2app_index";
            taskInfo.appid = appid;
            taskInfo.needPoint = true;
            TestUtil.PointTimeExt.point(appid);
            //schedule task
            DownloadTaskListManager.getInstance().scheduleTask(mContext, taskInfo);
        }
        return isWap2App;
    }

    private void deleteAppBundleData(String appid) {
        AppStreamUtils.deleteAppBundleData(mContext, appid);
    }

    /**
     * stream.json文件下载模板
     *
     * @param appid
     * @param baseUrl
     * @param context
     * @param flag
     */
    private void scheduleJsonTask(String appid, String baseUrl, Context context, String flag) {
        // check wap2app mode
        String wap2appUrl = AppStreamUtils.getWap2AppIndexUrl(appid, baseUrl, context, flag);
        if (checkAndScheduleWap2AppTask(appid, wap2appUrl, baseUrl, context, flag)) return;

        String jsonUrl = AppStreamUtils.getJsonUrl(appid, baseUrl, context, flag);
        String jsonFilePath = AppStreamUtils.getJsonFilePath(appid);

        // 尝试一下json文件是解析成功
        AppInfo appInfo =  handleJson(jsonFilePath, appid);

        // A local JSON that parses is used without a download. A finished app is announced at once
        // with category 5, and an unfinished one goes on to the main page step with error code -1.
        if(appInfo != null){
            if(appInfo.getStatus() == 1){
                String mAppSrc = appInfo.getUrl();
                String wwwFilePath = AppidUtils.getWWWFilePathByAppid(appid);
                AppStreamUtils.sendDownloadFinishBroadcast(mContext, mAppSrc, wwwFilePath, appid, STREAM_FLAG, 5, 1);

            }else{
                onStreamJsonCompleted(appInfo, appid, jsonUrl, jsonFilePath, false);
            }

        }else{
            // With no usable local JSON, stored bundle data for the app is deleted and the JSON is
            // downloaded at priority 0. Its callback parses the file and continues through
            // onStreamJsonCompleted.
            deleteAppBundleData(appid);
            LogUtils.debugDownloadMsg("AppStreamTaskManager scheduleJsonTask will download "+appid+" appstream.json");
            DownloadTaskListManager.DownloadTaskInfo downloadTaskInfo = new DownloadTaskListManager.DownloadTaskInfo();
            downloadTaskInfo.url = jsonUrl;
            downloadTaskInfo.filePath = jsonFilePath;
            downloadTaskInfo.priority = 0;
            downloadTaskInfo.callback = generateStreamJsonCallback(appid);
            downloadTaskInfo.flag = STREAM_JSON_FLAG;
            //schedule task
            DownloadTaskListManager.getInstance().scheduleTask(mContext, downloadTaskInfo);
        }

    }


    /**
     * 解析json文件
     *
     * @param jsonFilePath
     * @param appid
     * @return 解析失败时为null
     */
    private AppInfo handleJson(String jsonFilePath, String appid) {
        AppInfo appInfo = null;
        File file = new File(jsonFilePath);
        // A missing file clears both the current app and the main page, so neither still points to
        // an app whose JSON is gone.
        if (!file.exists()) {
            mCurrentAppInfo = null;
            mPageInfo = null;
            return null;
        }
        LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : find json file");
        // Reusing the in-memory app keeps the priorities and statuses already set on its objects;
        // refreshStatus(true) is called on it before it is returned.
        if (mCurrentAppInfo != null && mCurrentAppInfo.getAppid().equals(appid)) {
            appInfo = mCurrentAppInfo;
            mCurrentAppInfo.refreshStatus(true);
        }
        if (appInfo == null) {
            appInfo = AppStreamUtils.parseAppJson(jsonFilePath, appid);
        }

        if (appInfo != null) {
            LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : parse json to appInfo succeed");
            // Only a successful parse replaces mCurrentAppInfo; a failed parse leaves the previous
            // value in place.
            mCurrentAppInfo = appInfo;
            return appInfo;
        } else {
            // An unparsable file is deleted. If the first delete fails, one more attempt follows
            // after 5 ms, and a second failure is recorded as error 11 in category 1. An interrupt
            // during the wait skips the second attempt.
            boolean delete = file.delete();
            if (!delete) {
                LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : 文件删除第一次失败");
                //第一次删除失败等待5毫秒再次删除，再次失败就记录错误
                try {
                    Thread.sleep(5);
                    delete = file.delete();
                    if (!delete) {
                        LogUtils.debugStreamMsg("AppStreamTaskManager#handleJson : 文件删除第二次失败");
                        TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(11, 1));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return appInfo;
    }

    private void onStreamJsonCompleted(AppInfo appInfo, final String appid, String url, String filePath, boolean zipped) {
        // Callers working from a local file pass -1 as the error code.
        onStreamJsonCompleted(appInfo, appid, url, filePath, zipped, -1);
    }
    /**
     * 流应用Json文件的下载是自下而上的方式，和分页形式的pageinfo有所不同
     *  @param appInfo appinfo的json对象
     * @param appid   当前app的id
     */

    private void onStreamJsonCompleted(AppInfo appInfo, final String appid, String url, String filePath, boolean zipped,int errorCode) {
        // 当前非本地资源文件存在，且appInfo为空，说明本地appstream.json有可能被误删
        if(BaseInfo.useStreamAppStatistic(mContext)){
            // Point 1 marks the end of the JSON stage. Every statistic point in this flow is
            // recorded only when stream statistics are enabled and a point object exists.
            Logger.d("download_manager","over stream.json ");
            TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
            if(pt != null) pt.point(1);
        }

        // A null appInfo means the JSON was just downloaded and is parsed now.
        if (appInfo == null) {
            appInfo = handleJson(filePath, appid);
        }

        // A failed parse is broadcast as category 2 with status 2 and the downloader's error code.
        if (appInfo == null) {
            LogUtils.debugStreamMsg("AppStreamTaskManager#generateStreamJsonCallback : Json download fail");
            AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, appid, STREAM_JSON_FLAG, 2, 2,errorCode);
            return;
        }
        AppStreamUtils.sendDownloadFinishBroadcast(mContext, url, filePath, appid, STREAM_JSON_FLAG, 2, 1);
        if(BaseInfo.useStreamAppStatistic(mContext)) {
            TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
            if (pt != null) pt.point(2);
        }
        //json下载成功过后,要判断是否有index.zip可以下载
        final PageInfo mi = appInfo.getMainPageInfo();
        // The main page becomes mPageInfo here. It then gates scheduleResourcesTasks and serves
        // pages zip calls that pass no page.
        mPageInfo = mi;
        final List<DownloadTaskListManager.DownloadTaskInfo> taskInfos;
        // A main page with an index zip URL is fetched as one zip. An existing non-empty file is
        // processed at once with a null flag; otherwise the zip is downloaded at priority 1.
        if (!TextUtils.isEmpty(mi.getZipUrl())) {
            String filepath = AppStreamUtils.getIndexZipFilePath(appid);
            File file = new File(filepath);
            if(file.exists() && file.length() > 0){
                Log.d("shutao","存在zip下载");
                onIndexZipCompleted(mi,null);
                return;

            }

            DownloadTaskListManager.DownloadTaskInfo taskInfo = new DownloadTaskListManager.DownloadTaskInfo();
            taskInfo.url = mi.getZipUrl();
            taskInfo.filePath = AppStreamUtils.getIndexZipFilePath(appid);
            taskInfo.priority = 1;
            taskInfo.callback = new DownloadTaskCallback() {

                @Override
                public void onDownloadFinish(String url, String filePath, String flag, int result, int errorCode) {
                    // An index zip failure marks the main page failed (status 2) and broadcasts
                    // it; no retry is made.
                    if (result == RESULT_FAILED) {
                        TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(errorCode, 2));
                        mi.setStatus(2);
                        sendPageInfoBroadcast(mi);
                    } else {
                        onIndexZipCompleted(mi,flag);

                    }
                }
            };
            DownloadTaskListManager.getInstance().scheduleTask(mContext, taskInfo);
        } else {
            // Without an index zip, only the main page's unfinished resources are scheduled here.
            // A main page already whole on disk is announced as a finished download is.
            taskInfos = loadDownloadTasks(mi.getResourceInfos());
            if (!taskInfos.isEmpty()) {
                LogUtils.debugStreamMsg("AppStreamTaskManager#scheduleResourcesTasks");
                DownloadTaskListManager.getInstance().scheduleTasks(mContext, taskInfos);
            } else {
                sendPageInfoBroadcast(mi);
            }

        }
    }

    /**
     * Settles the main page after its index zip is in place. Resources returned by
     * checkDownloadFile are scheduled. An empty return settles the page and, if its status
     * changed, rechecks the app with the page and whether it has a pages zip URL, so
     * onStreamAppOver can start the next zip.
     */
    private void onIndexZipCompleted(PageInfo mi,String flag){
        if(BaseInfo.useStreamAppStatistic(mContext)){
            TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
            if(pt != null)pt.point(3);
        }
        List<ResourceInfo> resources = mi.checkDownloadFile();
        if (resources.size() == 0) {
            if (refreshPageInfo(mi)) {
                refreshAppInfo(mi.getAppInfo(), flag,!TextUtils.isEmpty(mi.getZipPageUrl()), mi);
            }

        } else {
            // Scheduled resources finish through resourceCallback, whose main-page loop starts the
            // pages zip once the app is finished.
            List<DownloadTaskListManager.DownloadTaskInfo> taskInfos = loadDownloadTasks(resources);
            if (!taskInfos.isEmpty()) {
                LogUtils.debugStreamMsg("AppStreamTaskManager#scheduleResourcesTasks");
                DownloadTaskListManager.getInstance().scheduleTasks(mContext, taskInfos);
            }
        }
        if(BaseInfo.useStreamAppStatistic(mContext)) {
            TestUtil.PointTime pt = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
            if (pt != null) pt.point(4);
        }
    }

    /**
     * 下载pages.zip及覆盖文件解压完成
     * @param pageInfo
     */
    private void onPageZipDownload(PageInfo pageInfo) {
        // A null page is ignored.
        if(pageInfo == null) return;
        // After unpacking, each resource of the page is marked finished (status 1) without being
        // downloaded, so later task lists skip them.
        pageInfo.unZipPageFile();
        List<ResourceInfo> resourceInfos = pageInfo.getResourceInfos();
        for (ResourceInfo resourceInfo : resourceInfos) {
            resourceInfo.setStatus(1);
        }
        // resumeDownload rereads the app and either schedules what is left or, if it is finished,
        // announces completion. The category 6 broadcast with an empty path and the idle zip step
        // follow.
        resumeDownload(pageInfo.getAppid());
        AppStreamUtils.sendDownloadFinishBroadcast(mContext, pageInfo.getZipPageUrl(), "", pageInfo.getAppid(), "stream_page_zip", 6, 1);
        downloadIdleZip(pageInfo, true);

    }

    private void downloadIdleZip(final PageInfo pageInfo, final boolean retry) {
        if(pageInfo == null) return;
        final String appid = pageInfo.getAppInfo().getAppid();
        // With an idle zip URL, an existing non-empty file counts as already handled and nothing
        // is done; otherwise the zip is downloaded at priority 1 with one retry. Without such a
        // URL the app directory is marked complete at once.
        if(!TextUtils.isEmpty(pageInfo.getZipIdleUrl())){
            String filepath = AppStreamUtils.getIdleZipFilePath(appid);
            File file = new File(filepath);
            if(file.exists() &&  file.length() >0){
                return;
            }
            DownloadTaskListManager.DownloadTaskInfo downloadTaskInfo = new DownloadTaskListManager.DownloadTaskInfo();
            downloadTaskInfo.url = pageInfo.getZipIdleUrl();
            downloadTaskInfo.filePath = AppStreamUtils.getIdleZipFilePath(appid);
            downloadTaskInfo.priority= 1;
            downloadTaskInfo.callback = new DownloadTaskCallback() {
                @Override
                public void onDownloadFinish(String url, String filePath, String flag, int result, int errorCode) {
                    if(result == RESULT_FAILED){
                        // A second failure ends the step: nothing is broadcast and no complete
                        // marker is written.
                        if(retry){
                            downloadIdleZip(pageInfo,false);
                        }
                    }else{
                        onIdleZipDownload(pageInfo);
                    }
                }
            };
            DownloadTaskListManager.getInstance().scheduleTask(mContext,downloadTaskInfo);
        }else{
            StorageUtils.putDirResourceCompleteFile(AppidUtils.getAppFilePathByAppid(pageInfo.getAppid()));
        }


    }

    /**
     * Unpacks the idle zip into the app's www directory and reports category 7 under
     * "stream_idle_zip" with an empty file path. A page without an app is ignored.
     */
    private void onIdleZipDownload(PageInfo pageInfo) {
        if(pageInfo == null){
            return;
        }
        AppInfo appInfo =  pageInfo.getAppInfo();
        if(appInfo == null){
            return;
        }
        String filepath =  AppStreamUtils.getIdleZipFilePath(appInfo.getAppid());
        // An unzip error is printed; the complete marker is then not written and broadcast 7
        // carries status 2.
        int status = 1;
        try {
            ZipUtils.upZipFile(new File(filepath),AppidUtils.getWWWFilePathByAppid(appInfo.getAppid())+"/");
        } catch (IOException e) {
            e.printStackTrace();
            status = 2;
        }
        String dstPath = AppidUtils.getAppFilePathByAppid(pageInfo.getAppid());
        if(status == 1){
            StorageUtils.putDirResourceCompleteFile(dstPath);
        }
        AppStreamUtils.sendDownloadFinishBroadcast(mContext, pageInfo.getZipPageUrl(), "", pageInfo.getAppid(), "stream_idle_zip", 7, status);
    }


}
