/*
 * Reports game lifecycle events (session start and stop, activation, launch, resource loading,
 * login, role creation, entering and leaving the game) and device frame rates over HTTP, using
 * static state shared by every call. Most events are sent twice: sendActionLog posts an
 * ampersand-joined key=value body to sUrl, and sendActionToServer or sendActionToServerWithFile
 * posts JSON as the params field to collectionAddress plus /api/comm/ and an endpoint name. init
 * must run first, after DataCollect.init, because it stores the game, channel, resolution and base
 * address that later reports read. login and createRole store player details that later reports
 * include, and launch clears them.
 */
package com.snail.mobilesdk.collect.action;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.snail.mobilesdk.collect.DataCollect;
import com.snail.mobilesdk.collect.GameScene;
import com.snail.mobilesdk.collect.crash.CatcherInfo;
import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.network.HttpUtil;
import com.snail.mobilesdk.core.util.CommonUtil;
import com.snail.mobilesdk.core.util.FileUtil;
import com.snail.mobilesdk.core.util.LogPoster;

import java.io.File;

import org.json.JSONObject;

/**
 * 记录操作日志
 */
public class ActionLog {
	public static final String TAG = "ActionLog";

	/** 登录事件 */
	public static final int ACTION_LOGIN = 2;
	/** 创建角色 */
	public static final int ACTION_CREATE_ROLE = 3;

	/**
	 * Event ids for session start and stop; the stop report carries the seconds elapsed since
	 * onStart.
	 */
	public static final int ACTION_ON_START = 10;
	public static final int ACTION_ON_STOP = 20;

	/** 激活 */
	public static final int ACTION_ACTIVATE = 30;
	/** 加载资源 */
	public static final int ACTION_LOAD_RESOURCE = 31;
	/** 游戏启动 */
	public static final int ACTION_LAUNCH = 32;
	public static final int ACTION_EXIT = 33;

	/** 初始化渠道SDK */
	public static final int ACTION_INIT_CHANNEL_SDK = 41;
	/** 游戏引擎启动 */
	public static final int ACTION_ENGINE_START = 42;
	/** 更新数据完毕 */
	public static final int ACTION_UPDATE_RES_SUCCESS = 43;
	/** 进入游戏 */
	public static final int ACTION_ENTER_GAME = 44;

	/**
	 * Form field name under which the JSON from getActionJson or getFrameJson is posted.
	 */
	private static final String PARAMS = "params";
	/**
	 * Client type value, sent as c_type in the form body and as ctype in the JSON.
	 */
	private static final int TYPE_ANDROID = 19;
	/**
	 * getExtendData puts this before the first extended field and after every field.
	 */
	private static final String LINE_SEPARATOR = "|";

	/** 上报事件接口地址 */
	public static String sUrl = "http://sqm.gamesdk.example/actionimp.json";
	/** 游戏ID, 游戏接入时需要设置 */
	private static int sGameId = 0;
	/** 当前游戏的渠道ID */
	private static String sChannelId = "";
	/** 屏幕分辨率 */
	private static String sResolution = "";

	/**
	 * Server id and ip, plus the account and role name below, are set by login (the role name also
	 * by createRole) and reset by launch; both report paths read them.
	 */
	private static int sServerId = 0;
	private static String sServerIp = "";
	/** 当前用户的账号 */
	private static String sAccount = "";
	/** 当前用户角色名 */
	private static String sRoleName = "";

	/**
	 * Wall-clock milliseconds of the last onStart, or 0 when no session is open; onStop measures
	 * from it and then clears it.
	 */
	private static long actTime = 0;

	/**
	 * Snapshot of DataCollect.baseAddress taken in init; until init runs it is empty, which makes
	 * every JSON report skip, and later baseAddress changes are seen only after init runs again.
	 */
	private static String collectionAddress = "";

	/**
	 * 初始化ActionLog
	 *
	 * @param channelId
	 *            当前游戏的渠道ID
	 */
	public static void init(int gameId, String channelId) {
		sGameId = gameId;
		sChannelId = channelId;
		// Width comes first: width 1080 and height 1920 give "1080*1920". It is computed once here
		// and reused in every extended-data string.
		sResolution = CommonUtil.getScreenWidth() + "*" + CommonUtil.getScreenHeight();
		collectionAddress = DataCollect.baseAddress;
	}

	public static void onStop() {
		// Whole seconds since onStart, truncated: start at 1,000,000 ms and stop at 1,125,400 ms
		// give 125. Without a preceding onStart, or on a second onStop, actTime is 0 and the count
		// runs from the epoch.
		int putTime = (int) ((System.currentTimeMillis() - actTime) / 1000);
		LogUtil.d(TAG, "putTime is " + putTime);
		// true makes the extended data end with sceneId:putTime.
		sendActionLog(ACTION_ON_STOP, 0, 0, true, putTime);
		actTime = 0;
	}

	public static void onStart() {
		actTime = System.currentTimeMillis();
		sendActionLog(ACTION_ON_START, 1, 0, false, 0);
	}

	private static final String DIRECTORY_APPEND = "/api/comm/";

	/**
	 * 激活，只在首次启动时执行。
	 */
	public static void activate() {
		// CommonUtil decides first launch, and both reports are gated on it; the form report goes
		// out even when collectionAddress is empty, while the JSON one is skipped.
		if (CommonUtil.isFirstLaunch()) {
			sendActionLog(ACTION_ACTIVATE, 0, 0, false, 0);

			if (TextUtils.isEmpty(collectionAddress)) {
				Log.d(TAG, "actionAddress is empty!");
				return;
			}
			// Action id 0 reaches the default branch of getActionJson, so only the common device
			// fields are sent; launch does the same.
			String activateAddress = collectionAddress + DIRECTORY_APPEND + "activate";
			sendActionToServer(activateAddress, 0, 0, 0);
		}
	}

	public static void launch() {
		// 重置当前角色信息为默认值
		sServerId = 0;
		sServerIp = "";
		sAccount = "";
		sRoleName = "";

		// The reset comes before the report, so the launch event already carries server id 0 and
		// an empty account and role name.
		sendActionLog(ACTION_LAUNCH, 0, 0, false, 0);

		if (TextUtils.isEmpty(collectionAddress)) {
			Log.d(TAG, "actionAddress is empty!");
			return;
		}
		String launchAddress = collectionAddress + DIRECTORY_APPEND + "appStart";
		sendActionToServer(launchAddress, 0, 0, 0);
	}

	public static void initChannelSDK() {
		sendActionLog(ACTION_INIT_CHANNEL_SDK, 1, 0, false, 0);
	}

	public static void engineStart() {
		sendActionLog(ACTION_ENGINE_START, 1, 0, false, 0);
	}

	public static void updateResSuccess() {
		sendActionLog(ACTION_UPDATE_RES_SUCCESS, 1, 0, false, 0);
	}

	/**
	 * The int actTime parameter shadows the static session field, so this call never changes
	 * onStart or onStop timing.
	 */
	public static void loadResource(boolean isSuccess, int actTime) {
		int actResult = isSuccess ? 1 : 0;
		sendActionLog(ACTION_LOAD_RESOURCE, actResult, actTime, false, 0);
		if (TextUtils.isEmpty(collectionAddress)) {
			Log.d(TAG, "actionAddress is empty!");
			return;
		}

		File file = null;
		// Only a failed load attaches a zipped game log, and zipping happens after the address
		// check, so nothing is zipped when there is nowhere to send it.
		if (!isSuccess) {
			file = zipFile();
		}
		String address = collectionAddress + DIRECTORY_APPEND + "loadSrc";
		// Action id 3 adds actTime and actResult to the JSON but no server fields.
		sendActionToServerWithFile(address, file, 3, actTime, isSuccess ? 1 : 0);
	}

	/** 加载资源事件 */
	@Deprecated
	public static void loadResource(boolean isSuccess) {
		// Reports a load time of 0.
		loadResource(isSuccess, 0);
	}

	/**
	 * 登录事件
	 */

	public static void login(String account, String roleName, int serverId, String serverIp, boolean isSuccess, int actTime) {
		int actResult = isSuccess ? 1 : 0;
		// Player details are stored before the address check, so later form reports carry them
		// even when collectionAddress is empty.
		sAccount = account;
		sRoleName = roleName;
		sServerId = serverId;
		sServerIp = serverIp;
		sendActionLog(ACTION_LOGIN, actResult, actTime, false, 0);
		File file = null;
		if (TextUtils.isEmpty(collectionAddress)) {
			Log.d(TAG, "actionAddress is empty!");
			return;
		}
		if (!isSuccess) {
			file = zipFile();
		}
		String address = collectionAddress + DIRECTORY_APPEND + "login";

		// Action id 4 adds serverId, serverIp, actTime and actResult to the common JSON fields.
		sendActionToServerWithFile(address, file, 4, actTime, isSuccess ? 1 : 0);

	}

	/**
	 * 创立角色事件
	 */
	public static void createRole(String roleName, int actTime, boolean isSuccess) {
		// Replaces only the role name; the account and server stay as login left them.
		sRoleName = roleName;
		sendActionLog(ACTION_CREATE_ROLE, isSuccess ? 1 : 0, actTime, false, 0);

		if (TextUtils.isEmpty(collectionAddress)) {
			Log.d(TAG, "actionAddress is empty!");
			return;
		}
		String address = collectionAddress + DIRECTORY_APPEND + "createRole";

		// Action id 5 falls through to the login branch of getActionJson, so the same four extra
		// fields are sent.
		sendActionToServer(address, 5, actTime, isSuccess ? 1 : 0);
	}

	/** 创建角色事件 */
	@Deprecated
	public static void createRole(String roleName) {
		// Treats the creation as successful, with a time of 0.
		createRole(roleName, 0, true);
	}

	/**
	 * 进入游戏
	 */
	public static void enterGame() {
		sendActionLog(ACTION_ENTER_GAME, 1, 0, false, 0);

		if (TextUtils.isEmpty(collectionAddress)) {
			Log.d(TAG, "actionAddress is empty!");
			return;
		}
		String address = collectionAddress + DIRECTORY_APPEND + "intoGame";
		// Entering and leaving the game both use action id 7, which adds only serverId and
		// serverIp; the endpoint name tells them apart.
		sendActionToServer(address, 7, 0, 0);
	}

	/**
	 * 游戏下线
	 *
	 * @param putTime
	 *            在线时长
	 */
	public static void exit(int putTime) {
		// Online time comes from the caller, not from actTime, and the scene id is appended to the
		// extended data.
		sendActionLog(ACTION_EXIT, 0, 0, true, putTime);

		if (TextUtils.isEmpty(collectionAddress)) {
			Log.d(TAG, "actionAddress is empty!");
			return;
		}
		String address = collectionAddress + DIRECTORY_APPEND + "logoutGame";
		sendActionToServer(address, 7, 0, 0);
	}

	/**
	 *
	 * @param actId
	 *            事件类型 Id
	 * @param actResult
	 *            事件结果
	 * @param actTime
	 *            事件花费的时间
	 * @param needExtraData
	 *            是否需要扩展数据
	 * @param putTime
	 *            在线时长
	 */
	private static void sendActionLog(final int actId, int actResult, int actTime, boolean needExtraData, int putTime) {
		// Only this form report depends on sUrl; the public methods still make their JSON report
		// when sUrl is empty.
		if (TextUtils.isEmpty(sUrl)) {
			Log.d(TAG, "sendActionLog url is empty");
			return;
		}
		String ip = CommonUtil.getIPAddress();
		String macAddress = CommonUtil.getMacAddress();
		// Fields are appended in this fixed order, and values are appended as they stand. The
		// account goes out under the key spelled acount.
		StringBuilder sb = new StringBuilder();
		sb.append("game_id=").append(sGameId).append("&");
		sb.append("server_id=").append(sServerId).append("&");
		sb.append("act_id=").append(actId).append("&");
		sb.append("act_result=").append(actResult).append("&");
		sb.append("act_time=").append(actTime).append("&");
		sb.append("acount=").append(sAccount).append("&");
		sb.append("role_name=").append(sRoleName).append("&");
		sb.append("c_ip=").append(ip).append("&");
		sb.append("c_type=").append(TYPE_ANDROID).append("&");
		sb.append("server_ip=").append(sServerIp).append("&");
		sb.append("mac_addr=").append(macAddress).append("&");
		sb.append("start_id=").append(CommonUtil.getLifeCycleId()).append("&");
		sb.append("extend_data=").append(getExtendData(needExtraData, putTime));

		LogUtil.v(TAG, sb.toString());
		LogPoster.getInstance().postLog("正在发送数据：" + sb.toString());

		// actId is final so the callbacks can read it. Both callbacks only log and post a status
		// line, so a failed report is not retried here.
		HttpUtil.post(sUrl, sb.toString(), new HttpUtil.HttpCallbackListener() {
			@Override
			public void onSuccess(String result) {
				LogUtil.d(TAG, "send action " + actId + " result is " + result);
				LogPoster.getInstance().postLog("事件" + actId + "发送成功！");
			}

			@Override
			public void onFailure(String errorMsg, Throwable tr) {
				LogUtil.e(TAG, "send action log failed: " + errorMsg, tr);
				LogPoster.getInstance().postLog("事件" + actId + "发送失败！错误信息:" + errorMsg);
			}
		});
	}

	/**
	 * 组织扩展数据
	 */
	private static String getExtendData(boolean needExtraData, int putTime) {
		// A leading separator plus one after each field makes the string start and end with |, and
		// each blank field shows as an empty slot between separators, for example |abi||display|.
		StringBuilder builder = new StringBuilder();
		builder.append(LINE_SEPARATOR);
		// CPU ABI
		builder.append(Build.CPU_ABI).append(LINE_SEPARATOR);
		// 空字段
		builder.append("").append(LINE_SEPARATOR);
		// 软件版本
		builder.append(Build.DISPLAY).append(LINE_SEPARATOR);
		// 空字段
		builder.append("").append(LINE_SEPARATOR);
		// 空字段
		builder.append("").append(LINE_SEPARATOR);
		// 机型
		builder.append(CommonUtil.getDeviceName()).append(LINE_SEPARATOR);
		// 系统版本;
		builder.append("Android " + Build.VERSION.RELEASE).append(LINE_SEPARATOR);
		// 是否root
		builder.append(CommonUtil.isRoot()).append(LINE_SEPARATOR);
		// 设备id
		builder.append(CommonUtil.getDeviceID()).append(LINE_SEPARATOR);
		// 运营商
		builder.append(CommonUtil.getProviderName()).append(LINE_SEPARATOR);
		// 网络状态
		builder.append(CommonUtil.getNetworkType()).append(LINE_SEPARATOR);
		// 解析度
		builder.append(sResolution).append(LINE_SEPARATOR);
		// 版本
		builder.append(CommonUtil.getAppVersion()).append(LINE_SEPARATOR);
		// 渠道ID
		builder.append(sChannelId).append(LINE_SEPARATOR);
		// 场景ID:在线时长
		if (needExtraData) {
			// Only onStop and exit ask for this, giving a tail such as |town:125|; an unset scene
			// gives :125.
			String sceneId = GameScene.getSceneId();
			builder.append(sceneId).append(":").append(putTime);
			builder.append(LINE_SEPARATOR);
		}

		return builder.toString();
	}

	/**
	 * 发起服务请求，向指定的地址提交Form表单参数，参数名为params 其参数包括：gameId,ctype,arch等
	 *
	 * @param actionAddress
	 * @param actionId
	 * @param actionTime
	 * @param actionResult
	 */
	private static void sendActionToServer(String actionAddress, int actionId, int actionTime, int actionResult) {
		// There is no address check here, so callers check collectionAddress before calling; no
		// file is attached.
		String params = getActionJson(actionId, actionTime, actionResult);
		LogUtil.d(TAG, "sendActionToServer json is " + params);
		LogPoster.getInstance().postLog("url is:" + actionAddress + ",\nsendActionToServer json is " + params);
		HttpUtil.postActionData(actionAddress, PARAMS, params, null, null, new HttpUtil.HttpCallbackListener() {
			@Override
			public void onSuccess(String result) {
				LogUtil.d(TAG, "sendActionToServer onSuccess " + result);
				LogPoster.getInstance().postLog("sendActionToServer onSuccess " + result);
			}

			@Override
			public void onFailure(String errorMsg, Throwable ex) {
				LogUtil.e(TAG, "sendActionToServer onFailure " + errorMsg, ex);
				LogPoster.getInstance().postLog("sendActionToServer onFailure:" + errorMsg);
			}
		});
	}

	/**
	 * 发起服务请求，向指定的地址提交Form表单参数，参数名为params 其参数包括：gameId,ctype,arch等，并附带文件
	 *
	 * @param actionAddress
	 * @param actionTime
	 * @param actionResult
	 */
	private static void sendActionToServerWithFile(String actionAddress, File file, int actionId, int actionTime, int actionResult) {
		// Same as sendActionToServer, but forwards file, which is null for a successful action or
		// when zipping produced nothing.
		String params = getActionJson(actionId, actionTime, actionResult);
		LogUtil.d(TAG, "sendActionToServerWithFile json is " + params);
		LogPoster.getInstance().postLog("sendActionToServerWithFile url is " + actionAddress + ",\n json is " + params);
		HttpUtil.postActionData(actionAddress, PARAMS, params, file, null, new HttpUtil.HttpCallbackListener() {
			@Override
			public void onSuccess(String result) {
				LogUtil.d(TAG, "sendActionToServerWithFile onSuccess " + result);
				LogPoster.getInstance().postLog("sendActionToServerWithFile onSuccess " + result);
			}

			@Override
			public void onFailure(String errorMsg, Throwable ex) {
				LogUtil.e(TAG, "sendActionToServerWithFile onFailure " + errorMsg, ex);
				LogPoster.getInstance().postLog("sendActionToServerWithFile onFailure:" + errorMsg);
			}
		});
	}

	public static void sendDeviceFrame(int frame) {
		if (TextUtils.isEmpty(collectionAddress)) {
			Log.d(TAG, "sendDeviceFrame actionAddress is empty!");
			return;
		}
		// Building the JSON and posting are wrapped, so an exception from the device queries or
		// the request is logged instead of reaching the caller.
		try {
			String params = getFrameJson(frame);
			String frameActionAddress = collectionAddress + DIRECTORY_APPEND + "frame";

			LogPoster.getInstance().postLog("method sendDeviceFrame address is:" + frameActionAddress);
			HttpUtil.postActionData(frameActionAddress, PARAMS, params, null, null, new HttpUtil.HttpCallbackListener() {
				@Override
				public void onSuccess(String result) {
					LogUtil.d(TAG, "sendDeviceFrame onSuccess " + result);
					LogPoster.getInstance().postLog("sendDeviceFrame onSuccess " + result);
				}

				@Override
				public void onFailure(String errorMsg, Throwable e) {
					LogUtil.e(TAG, "sendDeviceFrame onFailure " + errorMsg, e);
					LogPoster.getInstance().postLog("sendDeviceFrame onFailure " + errorMsg);
				}
			});
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}
	}

	private static String getFrameJson(int frame) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ctype", TYPE_ANDROID);
			jsonObject.put("gameId", sGameId);
			jsonObject.put("arch", CommonUtil.getCpuFramework());
			// costRam is divided by 1024 once and restRam twice; both go out as strings, while
			// frame stays a number.
			jsonObject.put("costRam", String.valueOf(CommonUtil.getCostMemorySize() / 1024));
			jsonObject.put("restRam", String.valueOf(CommonUtil.getAvailableMemorySize() / 1024 / 1024));
			jsonObject.put("device", CommonUtil.getDeviceName());
			jsonObject.put("osver", CommonUtil.getOSVersion());
			jsonObject.put("networkState", CommonUtil.getNetworkType());
			jsonObject.put("channelId", sChannelId);
			jsonObject.put("lifespan", CommonUtil.getLifeCycleId());
			jsonObject.put("frame", frame);
		} catch (Exception e) {
			// A failed put is logged, and the partly filled object is still returned.
			Log.e(TAG, "method getFrameJson " + e.getMessage(), e);
		}
		return jsonObject.toString();
	}

	/**
	 * 获取Json
	 */
	private static String getActionJson(int actionId, int actionTime, int actionResult) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("gameId", sGameId);
			jsonObject.put("ctype", TYPE_ANDROID);
			jsonObject.put("arch", CommonUtil.getCpuFramework());
			jsonObject.put("fmemory", String.valueOf(CommonUtil.getAvailableMemorySize() / 1024 / 1024));
			jsonObject.put("device", CommonUtil.getDeviceName());
			jsonObject.put("osver", CommonUtil.getOSVersion());
			jsonObject.put("isRoot", CommonUtil.isRoot() ? 1 : 0);
			jsonObject.put("guid", CommonUtil.getDeviceID());
			jsonObject.put("networkState", CommonUtil.getNetworkType());
			// Height comes first here, the reverse of sResolution: height 1920 and width 1080 give
			// "1920*1080".
			jsonObject.put("dpi", CommonUtil.getScreenHeight() + "*" + CommonUtil.getScreenWidth()); // 手机分辨率
			jsonObject.put("version", CommonUtil.getAppVersion());// 版本号
			jsonObject.put("channelId", sChannelId);
			jsonObject.put("lifespan", CommonUtil.getLifeCycleId());

			// Extra fields use fall-through: 7 runs into 6 and adds serverId and serverIp; 5 runs
			// into 4 and adds those plus actTime and actResult; 3 adds only actTime and actResult;
			// 0 and any other id add nothing.
			switch (actionId) {
			case 7:
				// 进入游戏，退出游戏

			case 6:
				jsonObject.put("serverId", sServerId);
				jsonObject.put("serverIp", sServerIp);
				break;

			case 5:
				// 创建角色

			case 4:
				// 登录
				jsonObject.put("serverId", sServerId);
				jsonObject.put("serverIp", sServerIp);

				jsonObject.put("actTime", actionTime);
				jsonObject.put("actResult", actionResult);
				break;

			case 3:
				jsonObject.put("actTime", actionTime);
				jsonObject.put("actResult", actionResult);
				break;

			default:
				break;
			}

		} catch (Exception e) {
			// An exception stops further fields, and the JSON built so far is still returned.
			LogUtil.e(TAG, e.getMessage(), e);
		}
		return jsonObject.toString();
	}

	/**
	 * 压缩游戏日志文件
	 */
	private static File zipFile() {
		File zipFile = null;
		// Returns null when the game log path is empty, the zip call gives no path, or it throws;
		// callers pass that null on as the attachment.
		String filePath = CatcherInfo.getInstance().getGameFilePath();
		if (!TextUtils.isEmpty(filePath)) {
			try {
				String zipFilePath = FileUtil.zipFile(filePath, 500);
				if (!TextUtils.isEmpty(zipFilePath)) {
					zipFile = new File(zipFilePath);
				}
			} catch (Exception e) {
				Log.e(TAG, "method zipFile " + e.getMessage(), e);
			}
		}

		return zipFile;
	}
}
