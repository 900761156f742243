/*
 * Builds statistics URLs from recorded timing points, device data and error info, then sends each
 * one with an HTTP GET on its own background thread. When a request returns a result, the stored
 * point data is cleared. When it returns null, the data is saved for a later attempt. A socket
 * timeout hands the built URL to spareCommitActivate, which rewrites the service prefix and sends
 * it once more. Both commit overloads return early when the app status is 0, and every entry point
 * does nothing when stream-app statistics are off.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.StringUtil;
import io.dcloud.common.util.TelephonyUtil;
import io.dcloud.common.util.TestUtil.PointTime;
import io.dcloud.common.util.TestUtil.PointTimeExt;

import static io.dcloud.common.util.TestUtil.START_STREAM_APP_RETRY;
import static io.dcloud.common.util.TestUtil.STREAM_APP_POINT;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

public class CommitPointData {
	/**
	 * Appends the point sequence recorded for appid as "&wt=..." when there is one, otherwise
	 * returns url unchanged; both commit overloads call it after their other parameters are added.
	 */
	private static String appendWT(String appid, String url){
		String wt = PointTimeExt.getPointsString(appid);
		return PdrUtil.isEmpty(wt)?url:url+"&wt="+wt;
	}
	
	/**
	 * Reports the STREAM_APP_POINT timings for sType and cType; inside the thread it also returns
	 * when there are neither extraParams nor recorded points, so there is nothing to send.
	 */
	public static void commit(final Context context, final String appid, final int sType, final int cType, final String extraParams) {
		if(AppStatus.getAppStatus(appid)==0) {
			return;
		}
		new Thread(){
			@Override
			public void run() {
				if(BaseInfo.useStreamAppStatistic(context)){
					if(TextUtils.isEmpty(extraParams)&&!PointTime.hasPointTime(STREAM_APP_POINT)){
						return;
					}
					String commitUrl = null;
					try {
						PointTime p = PointTime.getPointTime(STREAM_APP_POINT);
						PointTime t = PointTime.getPointTime(START_STREAM_APP_RETRY);
						String points = "";
						if(p != null){
							points = p.getPointsString();
						}					
						// Build.MODEL is URL-encoded as UTF-8, and that call is what the
						// UnsupportedEncodingException catch covers.
						commitUrl = DataInterface.getStatisticsUrl(appid, TelephonyUtil.getIMEI(context), sType, PointTime.getBaseVer(context), URLEncoder.encode(Build.MODEL, "utf-8"));
						String param = "";
						// sType 3 never carries the timing fields. Example: with points recorded,
						// no retry point and cType 2, the suffix has r=0 and c=2, net from
						// NetworkUtils.getNetType and de as the current millis.
						if(!TextUtils.isEmpty(points) && sType != 3){
							param = StringUtil.format("&t=%s&d=%s&r=%d&c=%d&net=%d&de=%s", PdrUtil.encodeURL(points),p.getStartTime(),t==null?0:t.getIndex(),cType,NetworkUtils.getNetType(context),System.currentTimeMillis());
							commitUrl = commitUrl + param;
						}
						if(sType == 1){
							// The installed status is saved before the request, so it stays even
							// when the send fails.
							PointTime.saveStreamAppStatus(context, appid, "installed");
						}
						// 追加点序列
						commitUrl = appendWT(appid, commitUrl);
						if(!TextUtils.isEmpty(extraParams)){
							commitUrl += extraParams;
						}
						String errInfo = PointTime.getErrorInfoString();
						if(!TextUtils.isEmpty(errInfo)) {
							commitUrl += errInfo;
							// errInfo is also added to param so that a failed sType 1 report saves
							// it for the next attempt.
							param += errInfo;
						}

						Logger.i("download_manager","commit "+commitUrl);
						// A null result is treated as a failure and its data is saved; exceptions
						// go to the catches below and save nothing.
						String result = NetTool.httpGetThrows(commitUrl, false);
						if(result!=null){
							Logger.d("commit");
							// On success sType 1 clears the wt sequence and in_app_commit_data,
							// other types clear their point data, and both timing points are
							// destroyed so the next report starts empty.
							if(sType == 1){
								PointTimeExt.del(appid);
								PointTime.delData(context, appid, "in_app_commit_data");
							} else {
								PointTime.delPointData(context, appid);
							}
							PointTime.destroyPointTime(STREAM_APP_POINT);
							PointTime.destroyPointTime(START_STREAM_APP_RETRY);
						}else{
							if(sType == 1){
								PointTime.saveData(context, appid, "in_app_commit_data", param);
							} else {
								// For sType 4 the point data is saved without error info.
								PointTime.savePointData(context, appid, cType, sType!=4?errInfo:null);
							}
						}
					} catch (UnsupportedEncodingException e) {
						Logger.p(e.getMessage());
					} catch (SocketTimeoutException e){
						Logger.p(e.getMessage());
						// spareCommitActivate returns at once for a null or empty URL, so a
						// timeout before commitUrl was built sends nothing.
						spareCommitActivate(context, commitUrl);
					} catch(Exception e) {
						Logger.p(e.getMessage());
					}
				}
			}
		}.start();
	}

	/**
	 * Reports the point set stored under commitPTName; here the statistics check runs before the
	 * thread starts, and error info goes in ahead of the wt sequence.
	 */
	public static void commit(final Context context, final String appid, final String commitPTName, final String delPTName, final int sType, final String extraParams0, final String extraParams) {
		if(AppStatus.getAppStatus(appid)==0) {
			return;
		}
		if(BaseInfo.useStreamAppStatistic(context)){
			new Thread(){
				@Override
				public void run() {
					String commitUrl = null;
					try {
						commitUrl = DataInterface.getStatisticsUrl(appid, TelephonyUtil.getIMEI(context), sType, PointTime.getBaseVer(context), URLEncoder.encode(Build.MODEL, "utf-8"));
						if(!TextUtils.isEmpty(extraParams0)){
							commitUrl += extraParams0;
						}
						if(!TextUtils.isEmpty(extraParams)){
							commitUrl += extraParams;
						}
						String errInfo = PointTime.getErrorInfoString();
						if(!TextUtils.isEmpty(errInfo)) {
							commitUrl += errInfo;
						}
						commitUrl = appendWT(appid, commitUrl);
						if(sType == 5){
							PointTime.saveStreamAppStatus(context, appid, commitPTName);
						}
						Logger.i("download_manager","commit "+commitUrl);
						String result = NetTool.httpGetThrows(commitUrl, false);
						if(result!=null){
							// On success the commitPTName data and, if given, the delPTName data
							// are removed; on failure extraParams plus errInfo (not extraParams0)
							// are saved under commitPTName.
							PointTime.delData(context, appid, commitPTName);
							PointTime.destroyPointTime(commitPTName);
							if(delPTName!=null){
								PointTime.delData(context, appid, delPTName);
							}
						}else{
							PointTime.saveData(context, appid, commitPTName, (extraParams==null?"":extraParams)+(TextUtils.isEmpty(errInfo)?"":errInfo));
						}
					} catch (SocketTimeoutException e){
						Logger.p(e.getMessage());
						spareCommitActivate(context, commitUrl);
					} catch(Exception e) {
						Logger.p(e.getMessage());
					}
				}
			}.start();
		}
	}

	/**
	 * Sends the activation statistic (type 8) with the encoded download URL; unlike commit, it
	 * does not check the app status, and it retries once when the first GET returns null.
	 */
	public static void commitActivate(final Context context, final String appid, final String downloadUrl){
		if(BaseInfo.useStreamAppStatistic(context)){
			new Thread(){
				@Override
				public void run() {
					String collectUrl = null;
					try {
						PointTime p = PointTime.getPointTime("stream_app_start_times_activate");
						collectUrl = DataInterface.getStatisticsUrl(appid, TelephonyUtil.getIMEI(context), 8, PointTime.getBaseVer(context), URLEncoder.encode(Build.MODEL, "utf-8"));

						if(p!=null){
							collectUrl += ("&d=" + p.getStartTime());
						}

						collectUrl += ("&de=" + System.currentTimeMillis()
								+ "&net=" +NetworkUtils.getNetType(context)
								+ "&v=" +PdrUtil.encodeURL(downloadUrl));
						Logger.i("download_manager","commitActivate "+collectUrl);
						if(NetTool.httpGetThrows(collectUrl, false) == null){
							Logger.i("download_manager","commitActivate失败重试一次 "+collectUrl);
							NetTool.httpGetThrows(collectUrl, false);
						}
					}  catch (UnsupportedEncodingException e) {
						Logger.p(e.getMessage());
					} catch (SocketTimeoutException e){
						Logger.p(e.getMessage());
						spareCommitActivate(context, collectUrl);
					} catch(Exception e) {
						Logger.p(e.getMessage());
					} finally{
						// Runs in finally, so the activation point is dropped whatever the outcome
						// and a failed activation is not sent again later.
						PointTime.delData(context, appid,"stream_app_start_times_activate");
						PointTime.destroyPointTime("stream_app_start_times_activate");
					}
				}
			}.start();
		}
	}

	public static void spareCommitActivate(final Context context, final String url){
		if(TextUtils.isEmpty(url)){
			return;
		}
		new Thread(){
			@Override
			public void run() {
				try{
					// A URL without the base service "collect/startup" prefix is sent unchanged;
					// any failure is only logged.
					String sparedUrl = url.replace(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/startup", "http://backup.example");

					Logger.i("download_manager","spareCommitActivate "+sparedUrl);

					NetTool.httpGetThrows(sparedUrl, false);
				} catch(Exception e) {
					Logger.p(e.getMessage());
				}
			}
		}.start();
	}
}
