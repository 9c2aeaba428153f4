/*
 * Stores the current scene id, reporting unset as empty text, and passes each new value to
 * GoogleBreakpad as the sceneid upload parameter.
 */
package com.snail.mobilesdk.collect;

import com.snailgames.googlebreakpad.GoogleBreakpad;

/**
 * 游戏场景
 * 
 */
public class GameScene {

	private static String sceneId;

	public static String getSceneId() {
		if (sceneId != null) {
			return sceneId;
		} else {
			return "";
		}
	}

	public static void setSceneId(String sceneId) {
		GameScene.sceneId = sceneId;
		// 上传参数
		GoogleBreakpad.addUploadParameter("sceneid", sceneId);
	}

}
