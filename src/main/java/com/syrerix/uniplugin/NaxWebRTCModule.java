/*
 * Bridges uni-app JavaScript calls to one shared PeerConnectionClient and plays the answering side
 * of a WebRTC call. JS sets up the client, creates the connection with its ICE servers, passes in
 * the remote offer and asks for an answer. Connection, track, data-channel and media-file events
 * come back through the two client interfaces implemented here. Each event is forwarded to a JS
 * callback that a bind method stored in a field. The local answer SDP reaches JS either when ICE
 * gathering completes or after a one-second fallback timer, and an atomic flag lets only the first
 * of the two send it. The module also starts native remuxing, reports stats, logs Bluetooth
 * headset changes, and on destroy closes the client and unregisters what it registered.
 */
package com.syrerix.uniplugin;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.jni.NaxJni;
import com.syrerix.webrtc.PeerConnectionClient;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;

/**
 * 适用于uniapp的webrtc插件
 */
public class NaxWebRTCModule extends UniDestroyableModule
    implements PeerConnectionClient.PeerConnectionEvents, PeerConnectionClient.INaxRtcCtrlDataChannel {

    /**
     * Shared log tag for every UniLogUtils call in this module.
     */
    private final static String TAG = "jsLog";
    /**
     * Keys of the JSON objects exchanged with JS. Several methods require KEY_IDX to be present in
     * their options, but its value is never read, because there is only the one shared client.
     */
    private final static String KEY_CODE = "code";          ///< 错误码key
    private final static String KEY_STATE = "state";        ///< 状态key
    private final static String KEY_MSG = "msg";            ///< 消息key
    private final static String KEY_IDX = "idx";            ///< 设备idx key
    private final static String KEY_DATA = "data";          ///< 数据key
    private final static String KEY_SDP = "sdp";            ///< sdp key
    private final static String KEY_AUDIO_IO_STATUS_INPUT = "input";    ///< 音频硬件输入开关状态
    private final static String KEY_AUDIO_IO_STATUS_OUTPUT = "output";  ///< 音频硬件输出开关状态
    private final static String KEY_PATH = "path";           ///< 文件路径
    private final static String KEY_MEDIA_ID = "mediaId";   ///< 媒体ID
    private final static String KEY_AUDIO_ROUTER = "router";///< 音频路由

    /**
     * Reply codes placed under KEY_CODE: 0 means the request was issued, negative values mean it
     * was rejected before reaching the client.
     */
    private static final int CODE_NO_ERROR = 0;             ///< 无错误
    private static final int CODE_NULL_ERROR = -2;          ///< 空对象错误
    private static final int CODE_INVALID_PARAMS  = -1;     ///< 非法参数

    /**
     * Positive codes: 1 tags the remote-track event on the media-stream callback, 2 is returned
     * when setStoreMediaFileInfo reports false.
     */
    private static final int CODE_REMOTE_MEDIA_STREAM_ADDED = 1;         ///< 远端媒体流添加
    private static final int CODE_REGISTER_MEDIA_FILE_ERROR = 2;          ///< 媒体文件注册错误

    private static final int AUDIO_ROUTER_EARPHONE = 0;                   ///< 耳机
    private static final int AUDIO_ROUTER_SPEAKER = 1;                    ///< 扬声器
    private static final int AUDIO_ROUTER_HEADSET = 2;                    ///< 听筒

    /**
     * One Timer thread runs the ICE fallback task, so that task runs on the timer thread rather
     * than the JS or UI thread.
     */
    private Timer iceGenerateTimer = new Timer();
    /**
     * Fallback task for the current gathering round; it is replaced, never rescheduled, because
     * Timer rejects a task that was already scheduled or cancelled.
     */
    private TimerTask iceGenerateTimerTask;

    /**
     * Callbacks stored by the bind methods and called with invokeAndKeepAlive, so each can fire
     * many times. While a field is null its events are dropped.
     */
    private UniJSCallback onAnswerCallback;
    private UniJSCallback onMediaStreamOpCallback;
    private UniJSCallback onStateChangeCallback;
    private UniJSCallback onDataChannelCallback;
    /**
     * Set by getMediaFile and cleared when that call is rejected for missing parameters.
     */
    private UniJSCallback getMediaFileCallback;

    /**
     * False until the answer SDP of the current gathering round has been sent. The timer task and
     * the COMPLETE handler both claim it with compareAndSet, so only whichever runs first sends
     * the SDP.
     */
    private final AtomicBoolean isAnswerCallback = new AtomicBoolean(false);
    /**
     * Receiver registered by bindOnHeadSetState; held so a later call or destroy can unregister
     * it.
     */
    private BroadcastReceiver headSetReceiver;
    /**
     * 注册ctrlDataChannel回调时使用的唯一标识
     */
    private final String uuid = UUID.randomUUID().toString();

    /**
     * Options and callback are ignored and JS gets no reply.
     */
    @UniJSMethod(uiThread = false)
    public void initialize(JSONObject options, UniJSCallback uniCallback){
        // The client receives the application context, not the page context used by the other
        // methods.
        Context context = mUniSDKInstance.getContext().getApplicationContext();
        PeerConnectionClient.instance().initialize(context);
    }

    /**
     * 获取连接状态
     * @param options 入参
     * @param uniCallback uniapp回调
     */
    @UniJSMethod(uiThread = false)
    public void bindOnHeadSetState(JSONObject options, UniJSCallback uniCallback){
        UniLogUtils.d(TAG, "获取并监听耳机插拔状态");
        // The instance context; the receiver is registered on it, and destroy unregisters it from
        // the same context.
        Context context = mUniSDKInstance.getContext();

        // 获取默认蓝牙适配器 & 当前连接设备类型
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // No Bluetooth adapter on the device: report CODE_NULL_ERROR and register nothing.
        if (adapter == null){
            if (uniCallback != null){
                JSONObject res = new JSONObject();
                res.put(KEY_CODE, CODE_NULL_ERROR);
                res.put(KEY_MSG, "BluetoothAdapter == null");
                uniCallback.invoke(res);
            }
            return;
        }

        // Without BLUETOOTH_CONNECT the method returns with no reply and no receiver. The success
        // path below never invokes uniCallback either.
        if (ActivityCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED){
            UniLogUtils.d(TAG, "Api33没有蓝牙连接权限");
            return;
        }
        // Despite its name, the value is a BluetoothProfile connection-state constant for the
        // HEADSET profile.
        int deviceType = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);

        // 已连接 且 连接的是耳机设备
        if (adapter.isEnabled() && BluetoothProfile.STATE_CONNECTED == deviceType){
            UniLogUtils.d(TAG, "蓝牙耳机设备已连接");

        }

        // 监听蓝牙耳机的连接状态
        IntentFilter stateFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

        // Each call replaces the receiver of the call before; destroy unregisters it. The receiver
        // only logs A2DP connection state changes.
        if (headSetReceiver != null) {
            // Unregistering first keeps repeated calls from leaving several receivers registered
            // on the context.
            context.unregisterReceiver(headSetReceiver);
        }
        context.registerReceiver(headSetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // 连接状态发生改变
                if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    // A missing extra reads as 0, which is BluetoothProfile.STATE_DISCONNECTED.
                    int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0);
                    UniLogUtils.d(TAG, "耳机插拔状态已变化 : " + state);
                }
            }
        }, stateFilter);
    }

    @UniJSMethod(uiThread = false)
    public void createPeerConnection(JSONObject options, UniJSCallback uniCallback){
        UniLogUtils.d(TAG, "创建对等连接对象");
        Context context = mUniSDKInstance.getContext();
        // The cast throws ClassCastException if the instance context is not an Activity; the
        // activity is needed for runOnUiThread.
        Activity activity = (Activity) context;
        // idx is only checked for presence.
        if (options == null || !options.containsKey(KEY_IDX)){
            if (uniCallback != null){
                JSONObject res = new JSONObject();
                res.put(KEY_CODE, CODE_INVALID_PARAMS);
                res.put(KEY_MSG, "invalid parameters");
                uniCallback.invoke(res);
            }
            return;
        }
        // ice server
        List<NaxIceServer> iceServers = new ArrayList<>();
        if (options.containsKey("iceServers")){
            JSONArray jsonArray = options.getJSONArray("iceServers");
            if (jsonArray != null && !jsonArray.isEmpty()){
                // The array is re-serialised and parsed again so fastjson maps each element onto
                // NaxIceServer by the field names uri, username and password.
                iceServers = JSONArray.parseArray(jsonArray.toJSONString(), NaxIceServer.class);
            }
        }

        // to List<PeerConnection.IceServer>
        List<PeerConnection.IceServer> lstIceServer = new ArrayList<>();
        // Entries without a uri are skipped; username and password are set only when present.
        for (NaxIceServer server : iceServers){
            if (server.uri == null){
                continue;
            }
            PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(server.uri);
            if (server.username != null)
                builder.setUsername(server.username);
            if (server.password != null)
                builder.setPassword(server.password);
            lstIceServer.add(builder.createIceServer());
        }
        // This module is registered as the event sink, so every PeerConnectionEvents method below
        // receives this client's events.
        PeerConnectionClient.instance().createPeerConnection(context, lstIceServer, this);

        // Posted to the UI thread, so the audio manager may start after the success reply below
        // has been sent.
        activity.runOnUiThread(() -> PeerConnectionClient.instance().startAudioManager(context));

        // The reply only confirms the call was made, since the client's createPeerConnection
        // returns nothing to check.
        if (uniCallback != null){
            JSONObject res = new JSONObject();
            res.put(KEY_CODE, CODE_NO_ERROR);
            res.put(KEY_MSG, "");
            uniCallback.invoke(res);
        }
    }

    /**
     * 关闭peerConnection
     * @param options 入参
     * @param uniCallback uniapp回调给js的接口
     */
    @UniJSMethod(uiThread = false)
    public void closePeerConnection(JSONObject options, UniJSCallback uniCallback){
        UniLogUtils.d(TAG, "关闭对等连接对象");
        // Same Activity cast as createPeerConnection, needed for runOnUiThread below.
        Activity context = (Activity) mUniSDKInstance.getContext();
        if (options == null || !options.containsKey(KEY_IDX)){
            if (uniCallback != null){
                JSONObject res = new JSONObject();
                res.put(KEY_CODE, CODE_INVALID_PARAMS);
                res.put(KEY_MSG, "invalid parameters");
                uniCallback.invoke(res);
            }
            return;
        }

        // Closes the connection first, then stops the audio manager on the UI thread, the reverse
        // of createPeerConnection.
        PeerConnectionClient.instance().close();

        context.runOnUiThread(() -> PeerConnectionClient.instance().stopAudioManager());

        if (uniCallback != null){
            JSONObject res = new JSONObject();
            res.put(KEY_CODE, CODE_NO_ERROR);
            res.put(KEY_MSG, "");
            uniCallback.invoke(res);
        }
    }

    /**
     * 绑定ctrlDataChannel消息处理类
     * @param options 参数
     * @param uniCallback js侧回调用于接收 回调信息
     */
    @UniJSMethod(uiThread = false)
    public void bindOnJsonDataChannel(JSONObject options, UniJSCallback uniCallback){
        // Registers under this module's fixed uuid, which destroy later uses to remove it. The new
        // JS callback replaces the old one, and no immediate reply is sent.
        PeerConnectionClient.instance().addCtrlDataCallback(uuid, this);
        onDataChannelCallback = uniCallback;
    }

    /**
     * 创建answer(应答)
     * @param options 入参
     * @param uniCallback uniapp触发
     */
    @UniJSMethod(uiThread = false)
    public void createAnswer(JSONObject options, UniJSCallback uniCallback){
        UniLogUtils.d(TAG, "创建answer(应答)");

        if (options == null || !options.containsKey(KEY_IDX)){
            if (uniCallback != null){
                JSONObject res = new JSONObject();
                res.put(KEY_CODE, CODE_INVALID_PARAMS);
                res.put(KEY_MSG, "invalid parameters");
                uniCallback.invoke(res);
            }
            return;
        }

        // The answer is produced asynchronously: onSdpCreateSuccess applies it as the local
        // description, and its SDP later reaches JS through the onAnswer callback, not through
        // this reply.
        PeerConnectionClient.instance().createAnswer();

        if (uniCallback != null){
            JSONObject res = new JSONObject();
            res.put(KEY_CODE, CODE_NO_ERROR);
            res.put(KEY_MSG, "");
            uniCallback.invoke(res);
        }
    }

    /**
     * 设置远程offer
     * @param options 入参
     * @param uniCallback uniapp触发
     */
    @UniJSMethod(uiThread = false)
    public void setRemoteDescription(JSONObject options, UniJSCallback uniCallback){
        UniLogUtils.d(TAG, "设置远程sdp");
        if (options == null || !options.containsKey(KEY_IDX) || !options.containsKey(KEY_SDP)){
            if (uniCallback != null){
                JSONObject res = new JSONObject();
                res.put(KEY_CODE, CODE_INVALID_PARAMS);
                res.put(KEY_MSG, "invalid parameters");
                uniCallback.invoke(res);
            }
            return;
        }

        // A null or empty sdp value is rejected even though the key is present.
        String strSdp = options.getString(KEY_SDP);
        if (TextUtils.isEmpty(strSdp)){
            if (uniCallback != null){
                JSONObject res = new JSONObject();
                res.put(KEY_CODE, CODE_INVALID_PARAMS);
                res.put(KEY_MSG, "sdp empty");
                uniCallback.invoke(res);
            }
            return;
        }

        UniLogUtils.d(TAG, "Remote OFFER sdp : \n" + strSdp);
        // The string is passed on as the remote offer, matching the log line above.
        PeerConnectionClient.instance().setRemoteDescription(strSdp);

        if (uniCallback != null){
            JSONObject res = new JSONObject();
            res.put(KEY_CODE, CODE_NO_ERROR);
            res.put(KEY_MSG, "");
            uniCallback.invoke(res);
        }
    }

    /**
     * 发送dc数据消息
     * @param options 入参
     * @param uniCallback uniapp触发
     */
    @UniJSMethod(uiThread = false)
    public void sendMessage(JSONObject options, UniJSCallback uniCallback){
        UniLogUtils.d(TAG, "发送dc消息");
        if (options == null || !options.containsKey(KEY_IDX) || !options.containsKey(KEY_MSG)){
            if (uniCallback != null){
                JSONObject res = new JSONObject();
                res.put(KEY_CODE, CODE_INVALID_PARAMS);
                res.put(KEY_MSG, "invalid parameters");
                uniCallback.invoke(res);
            }
            return;
        }

        // The msg value is read as a JSON object and re-serialised to a string before it is sent
        // on the control data channel.
        JSONObject msg = options.getJSONObject(KEY_MSG);

        PeerConnectionClient.instance().sendJsonMessage(msg.toJSONString());

        if (uniCallback != null){
            JSONObject res = new JSONObject();
            res.put(KEY_CODE, CODE_NO_ERROR);
            res.put(KEY_MSG, "");
            uniCallback.invoke(res);
        }
    }

    /**
     * 获取媒体文件
     * @param options 入参
     * @param uniCallback uniapp触发
     */
    @UniJSMethod(uiThread = false)
    public void getMediaFile(JSONObject options, UniJSCallback uniCallback) {
        UniLogUtils.d(TAG, "获取媒体文件: " + options);

        if (options == null || !options.containsKey(KEY_IDX) || !options.containsKey(KEY_PATH) || !options.containsKey(KEY_MEDIA_ID)) {
            if (uniCallback != null) {
                JSONObject res = new JSONObject();
                res.put(KEY_CODE, CODE_INVALID_PARAMS);
                res.put(KEY_MSG, "invalid parameters");
                uniCallback.invoke(res);
            }
            // Clearing the stored callback stops events from an earlier request reaching JS after
            // a rejected call.
            getMediaFileCallback = null;
            return;
        }

        // Stored before registration, so progress events can reach JS. It stays stored even when
        // registration fails below.
        getMediaFileCallback = uniCallback;
        String path = options.getString(KEY_PATH);
        Integer mediaId = options.getInteger(KEY_MEDIA_ID);

        UniLogUtils.d(TAG, "Path: " + path + " mediaId: " + mediaId);

        boolean ret = PeerConnectionClient.instance().setStoreMediaFileInfo(path, mediaId);
        if (!ret) {
            if (uniCallback != null) {
                JSONObject res = new JSONObject();
                res.put(KEY_CODE, CODE_REGISTER_MEDIA_FILE_ERROR);
                res.put(KEY_MSG, "set media file info failure");
                uniCallback.invoke(res);
            }
            return;
        }

        if (uniCallback != null) {
            JSONObject res = new JSONObject();
            res.put(KEY_CODE, CODE_NO_ERROR);
            res.put(KEY_MSG, "");
            // Kept alive so the same JS callback later receives onReceivingMediaFileInfo progress
            // and onReceivingMediaError codes.
            uniCallback.invokeAndKeepAlive(res);
        }
    }

    /**
     * 设置音频IO状态
     * @param options 入参
     * @param uniCallback uniapp触发
     */
    @UniJSMethod(uiThread = true)
    public void setAudioIOStatus(JSONObject options, UniJSCallback uniCallback){
        UniLogUtils.d(TAG, "设置音频IO状态");
        if (options == null || !options.containsKey(KEY_AUDIO_IO_STATUS_INPUT) || !options.containsKey(KEY_AUDIO_IO_STATUS_OUTPUT)){
            if (uniCallback != null){
                JSONObject res = new JSONObject();
                res.put(KEY_CODE, CODE_INVALID_PARAMS);
                res.put(KEY_MSG, "invalid parameters");
                uniCallback.invoke(res);
            }
            return;
        }

        // Both keys are checked above; a null value reads as false.
        boolean input = options.getBooleanValue(KEY_AUDIO_IO_STATUS_INPUT);
        boolean output = options.getBooleanValue(KEY_AUDIO_IO_STATUS_OUTPUT);

        PeerConnectionClient.instance().setAudioIOStatus(input, output);

        if (uniCallback != null){
            JSONObject res = new JSONObject();
            res.put(KEY_CODE, CODE_NO_ERROR);
            res.put(KEY_MSG, "");
            uniCallback.invoke(res);
        }
    }

    /**
     * 开始转封装
     * @param options 入参
     * @param uniCallback uniapp触发
     */
    @UniJSMethod(uiThread = true)
    public void startRemux(JSONObject options, UniJSCallback uniCallback){
        // Null options give null strings, which the emptiness check below rejects. devId is only
        // validated and never passed to the native call.
        String devId = options == null ? null : options.getString("devId");
        String path = options == null ? null : options.getString("path");

        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(path)){
            UniLogUtils.d(TAG, "非法参数");
            if (uniCallback != null){
                JSONObject res = new JSONObject();
                res.put(KEY_CODE, CODE_INVALID_PARAMS);
                res.put(KEY_MSG, "非法参数");
                uniCallback.invoke(res);
            }
            return;
        }

        // The reply waits for the remux: 0 when it finished, else the native error code.
        NaxJni.instance().startRemux(path, new NaxJni.NaxRemuxCallback() {
            @Override
            public void onRemuxFinish() {
                if (uniCallback != null){
                    JSONObject res = new JSONObject();
                    res.put(KEY_CODE, CODE_NO_ERROR);
                    res.put(KEY_MSG, "");
                    uniCallback.invoke(res);
                }
            }

            @Override
            public void onRemuxError(int errCode) {
                if (uniCallback != null){
                    JSONObject res = new JSONObject();
                    res.put(KEY_CODE, errCode);
                    res.put(KEY_MSG, "remux failed");
                    uniCallback.invoke(res);
                }
            }
        });
    }

    /**
     * 获取webrtc状态信息统计
     * @param options 入参
     * @param jsCallback 发送给js的回调
     */
    @UniJSMethod(uiThread = false)
    public void getStatistics(JSONObject options, UniJSCallback jsCallback){
        // getStatistics returns false when collection could not start, and JS then gets one
        // CODE_NULL_ERROR reply. Otherwise JS receives one message per report entry, each with the
        // RTCStats under data and without the entry key, and no final marker.
        if (!PeerConnectionClient.instance().getStatistics(new RTCStatsCollectorCallback() {
            @Override
            public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
                Map<String, RTCStats> stats = rtcStatsReport.getStatsMap();
                for (Map.Entry<String, RTCStats> entry : stats.entrySet()) {
                    String key = entry.getKey();
                    RTCStats value = entry.getValue();

                    if (jsCallback != null){
                        JSONObject res = new JSONObject();
                        res.put(KEY_CODE, CODE_NO_ERROR);
                        res.put(KEY_DATA, value);
                        // Kept alive: a plain invoke would end the callback after the first entry.
                        jsCallback.invokeAndKeepAlive(res);
                    }
                }
            }
        })) {
            if (jsCallback != null){
                JSONObject res = new JSONObject();
                res.put(KEY_CODE, CODE_NULL_ERROR);
                res.put(KEY_MSG, "check parameter maybe NULL");
                jsCallback.invoke(res);
            }
        }
    }

    /**
     * lifecycle of module
     */
    @Override
    public void destroy() {
        // Closes the client, drops the data-channel registration by uuid, then unregisters the
        // headset receiver and nulls it so it is not unregistered a second time.
        PeerConnectionClient.instance().close();
        PeerConnectionClient.instance().removeCtrlDataCallback(uuid);
        if (headSetReceiver != null) {
            mUniSDKInstance.getContext().unregisterReceiver(headSetReceiver);
            headSetReceiver = null;
        }
    }


    ///< ----------------------------------- WebRTC Callback -------------------------------------
    private void scheduleIceTimer() {
        // Cancels the previous round's fallback so that only one is pending when gathering
        // restarts.
        if (iceGenerateTimerTask != null) {
            iceGenerateTimerTask.cancel();
        }

        // 候选地址搜集未在1秒内完成时，先回调当前的本地sdp
        iceGenerateTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread. A null onAnswer callback skips the send without
                // claiming the flag, so COMPLETE can still send later once a callback is bound.
                if (onAnswerCallback != null && isAnswerCallback.compareAndSet(false, true)) {
                    PeerConnection pc = PeerConnectionClient.instance().getPeerConnection();
                    if (pc == null)
                        return;

                    // At this point the local answer holds only the candidates gathered so far.
                    SessionDescription sdp = pc.getLocalDescription();
                    JSONObject data = new JSONObject();
                    data.put(KEY_DATA, sdp.description);
                    onAnswerCallback.invokeAndKeepAlive(data);

                    UniLogUtils.d(TAG, "--------------回调 :onAnswerCallback 22");
                }
            }
        };

        // One-shot, 1000 ms after gathering starts. If gathering starts at 0 ms and completes at
        // 3000 ms, this task sends a partial SDP at 1000 ms and the COMPLETE handler then sends
        // nothing.
        iceGenerateTimer.schedule(iceGenerateTimerTask, 1000);
    }

    /**
     * If the task already ran, cancelling has no effect, and the flag it set stops COMPLETE from
     * sending a second time.
     */
    private void cancelIceTimer() {
        if (iceGenerateTimerTask != null)
            iceGenerateTimerTask.cancel();
    }

    @Override
    public void onConnectionChange(PeerConnectionClient peerConnectionClient, PeerConnection.PeerConnectionState peerConnectionState) {
        UniLogUtils.d(TAG, "onConnectionChange " + peerConnectionState);
        // The enum name is sent as text, for example "CONNECTED" or "FAILED".
        String strState = peerConnectionState.toString();
        if (onStateChangeCallback != null) {
            JSONObject data = new JSONObject();
            data.put(KEY_DATA, strState);
            onStateChangeCallback.invokeAndKeepAlive(data);
        }
    }

    @Override
    public void onMediaStreamVideoTrackAdded(PeerConnectionClient peerConnectionClient, List<String> trackIds) {
        // Sends code 1 with the added track ids as an array under data.
        if (onMediaStreamOpCallback != null) {
            JSONArray data = new JSONArray();
            data.addAll(trackIds);
            JSONObject res = new JSONObject();
            res.put(KEY_CODE, CODE_REMOTE_MEDIA_STREAM_ADDED);
            res.put(KEY_DATA, data);
            onMediaStreamOpCallback.invokeAndKeepAlive(res);
        }
    }

    @Override
    public void onSdpCreateSuccess(PeerConnectionClient peerConnectionClient, SessionDescription sessionDescription) {
        // Only an ANSWER is applied as the local description, with the client itself as the
        // SdpObserver. Applying it starts ICE gathering, which drives onIceGatheringChange below.
        if (SessionDescription.Type.ANSWER == sessionDescription.type) {
            UniLogUtils.d(TAG, "Local ANSWER sdp : \n" + sessionDescription.description);
            PeerConnection pc = peerConnectionClient.getPeerConnection();
            if (pc == null)
                return;
            pc.setLocalDescription(peerConnectionClient, sessionDescription);
        } else if (SessionDescription.Type.PRANSWER == sessionDescription.type) {
            UniLogUtils.i(TAG, "PRANSWER sdp : \n" + sessionDescription.description);
        } else {
            UniLogUtils.w(TAG, "未知的SDP类型");
        }
    }

    @Override
    public void onSdpSetSuccess(PeerConnectionClient peerConnectionClient) {
        UniLogUtils.d(TAG, "onSdpSetSuccess");
    }

    @Override
    public void onSdpSetFailure(PeerConnectionClient peerConnectionClient, String msg) {
        UniLogUtils.w(TAG, "onSdpSetFailure: " + msg);

        // The failure text goes to the onAnswer callback under data, the same key as the SDP text,
        // with no code field.
        if (onAnswerCallback != null) {
            JSONObject data = new JSONObject();
            data.put(KEY_DATA, msg);
            onAnswerCallback.invokeAndKeepAlive(data);
        }
    }

    @Override
    public void onIceGatheringChange(PeerConnectionClient peerConnectionClient, PeerConnection.IceGatheringState iceGatheringState) {
        UniLogUtils.d(TAG, "搜集候选地址状态: " + iceGatheringState);
        // GATHERING resets the flag and arms the fallback. COMPLETE disarms it and sends the full
        // SDP unless the fallback already did. For example, if gathering completes at 400 ms, the
        // full SDP is sent here and the timer never fires.
        if (PeerConnection.IceGatheringState.GATHERING == iceGatheringState) {
            isAnswerCallback.set(false);
            scheduleIceTimer();
        } else if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE){
            cancelIceTimer();
            if (onAnswerCallback != null && isAnswerCallback.compareAndSet(false, true)) {
                PeerConnection pc = peerConnectionClient.getPeerConnection();
                // A missing connection returns after the flag was claimed, so nothing is sent for
                // this round.
                if (pc == null)
                    return;

                SessionDescription sdp = pc.getLocalDescription();
                JSONObject data = new JSONObject();
                data.put(KEY_DATA, sdp.description);
                onAnswerCallback.invokeAndKeepAlive(data);
            }
        }
    }

    @Override
    public void onStateChange(DataChannel.State state) {
        if (onDataChannelCallback != null) {
            JSONObject res = new JSONObject();
            res.put(KEY_STATE, state.toString());
            onDataChannelCallback.invokeAndKeepAlive(res);
        }
    }

    @Override
    public void onMessage(String message) {
        // Incoming control messages go under data on the same callback as the state changes.
        if (onDataChannelCallback != null) {
            JSONObject data = new JSONObject();
            data.put(KEY_DATA, JSON.toJSON(message));
            onDataChannelCallback.invokeAndKeepAlive(data);
        }
    }

    @Override
    public void onReceivingMediaFileInfo(int state, String ratio) {
        if (getMediaFileCallback != null) {
            JSONObject data = new JSONObject();
            // The transfer state goes under "state", while onReceivingMediaError sends its error
            // under "code".
            data.put(KEY_STATE, state);
            data.put(KEY_DATA, ratio);
            getMediaFileCallback.invokeAndKeepAlive(data);
        }
    }

    @Override
    public void onReceivingMediaError(int errCode) {
        if (getMediaFileCallback != null) {
            JSONObject data = new JSONObject();
            data.put(KEY_CODE, errCode);
            getMediaFileCallback.invokeAndKeepAlive(data);
        }
    }

    ///< ---------------------------------- uniApp 所需接口 --------------------------------------
    @UniJSMethod(uiThread = false)
    public void bindOnAnswer(JSONObject options, UniJSCallback uniCallback){
        onAnswerCallback = uniCallback;
    }

    @UniJSMethod(uiThread = false)
    public void bindOnMediaStreamOp(JSONObject options, UniJSCallback uniCallback){
        onMediaStreamOpCallback = uniCallback;
    }

    @UniJSMethod(uiThread = false)
    public void bindOnStateChange(JSONObject options, UniJSCallback uniCallback){
        onStateChangeCallback = uniCallback;
    }

    /**
     * Target type for the fastjson mapping in createPeerConnection; its public fields carry the
     * uri, username and password keys of each iceServers element.
     */
    private final static class NaxIceServer {
        public String uri;
        public String username;
        public String password;
    }
}
