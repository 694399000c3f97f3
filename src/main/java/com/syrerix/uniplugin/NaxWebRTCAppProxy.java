/*
 * Acts as the uni-app application hook. On application creation it logs and initializes the
 * PeerConnectionClient singleton with the Application, while sub-process creation is only logged.
 */
package com.syrerix.uniplugin;

import android.app.Application;

import com.syrerix.webrtc.PeerConnectionClient;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

public class NaxWebRTCAppProxy implements UniAppHookProxy {
	private static final String TAG = "jsLog";
	
	@Override
	public void onCreate(Application application) {

		UniLogUtils.d(TAG, "NaxWebRTCAppProxy::onCreate()");

		PeerConnectionClient.instance().initialize(application);

	}

	@Override
	public void onSubProcessCreate(Application application) {
		UniLogUtils.d(TAG, "NaxWebRTCAppProxy::onSubProcessCreate()");
		
	}
}
