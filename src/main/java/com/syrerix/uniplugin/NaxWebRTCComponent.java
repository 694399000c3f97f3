/*
 * Shows one remote WebRTC video track in a uni-app page and records it on request. The constructor
 * reads devId, trackId and type from the attributes and registers for ROI updates under a
 * per-instance uuid. initComponentHostView builds a SurfaceViewRenderer and makes this component
 * the track's sink. Each onFrame either passes the frame through or crops it to the last ROI, then
 * feeds the renderer and, while recording, the recorder. JS methods check the devId before
 * snapshot or recording work and reply through the callback with a code and message. destroy
 * undoes the registrations.
 */
package com.syrerix.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.webrtc.EglBaseHelper;
import com.syrerix.webrtc.NaxMediaRecorder;
import com.syrerix.webrtc.PeerConnectionClient;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.dom.AbsAttr;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

public class NaxWebRTCComponent extends UniComponent<org.webrtc.SurfaceViewRenderer> implements VideoSink, PeerConnectionClient.INaxRtcPlayoutData, PeerConnectionClient.INaxRtcRoiDataChannel {


	private static final String TAG = "jsLog";

	private static final String KEY_DEV_ID = "devId";
	private static final String KEY_TRACK_ID = "trackId";

	private static final String KEY_TYPE = "type";

	private static final String KEY_CODE = "code";
	private static final String KEY_MSG = "msg";
	private static final String KEY_PATH = "path";

	/**
	 * Created in initComponentHostView, and used by onFrame, destroy and takeLastScreenShotFrame,
	 * so those need the host view to exist first.
	 */
	private SurfaceViewRenderer remoteSurfaceView;
	private final NaxMediaRecorder mediaRecorder = new NaxMediaRecorder();

	/**
	 * Set by addEvent when any event is first registered. Until then the first-frame listener
	 * fires nothing.
	 */
	private boolean rendererLoaded = false;
	/**
	 * Key under which this instance registers for ROI and playout callbacks, unique per component
	 * so removing one registration leaves other components registered.
	 */
	private final String uuid = UUID.randomUUID().toString();

	private String devId;

	private String trackId;

	/**
	 * 0 shows the full frame and records its size; any other value crops each frame to the ROI.
	 */
	private int type;

	/**
	 * Updated only from type-0 frames and handed to the recorder at start, so both stay 0 until
	 * such a frame arrives.
	 */
	private int videoFrameWidth;
	private int videoFrameHeight;



	/**
	 * ROI reference size and corners from onRoiData, held as doubles so the scaling in onFrame
	 * divides in floating point. All are 0 until the first call.
	 */
	private double roiW;

	private double roiH;

	private double roiX1;

	private double roiY1;

	private double roiX2;

	private double roiY2;





	public NaxWebRTCComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
		super(instance, parent, basicComponentData);

		PeerConnectionClient.instance().addRoiDataCallback(uuid,  this);

		AbsAttr absAttr = basicComponentData.getAttrs();
		if (absAttr.containsKey(KEY_DEV_ID)){
			devId = (String) absAttr.get(KEY_DEV_ID);
		}

		if (absAttr.containsKey(KEY_TRACK_ID)){
			trackId = (String) absAttr.get(KEY_TRACK_ID);
		}


		// The value is cast to String and parsed, so a value that is not a decimal string makes
		// the constructor throw. Without the attribute, type stays 0.
		if (absAttr.containsKey(KEY_TYPE)){
			type = Integer.parseInt((String) absAttr.get(KEY_TYPE));
		}

	}

	@Override
	protected SurfaceViewRenderer initComponentHostView(Context context) {

		UniLogUtils.d(TAG, "创建远端视频渲染视图");

		EglBase eglBase = EglBaseHelper.getSharedEglBase();
		EglBase.Context rootEglBaseContext = eglBase.getEglBaseContext();

		remoteSurfaceView = new SurfaceViewRenderer(context);
		remoteSurfaceView.init(rootEglBaseContext, null);

		// 屏幕常亮
		remoteSurfaceView.setKeepScreenOn(true);


		// 图像每帧渲染回调
		remoteSurfaceView.addFrameListener(new EglRenderer.FrameListener() {
			@Override
			public void onFrame(Bitmap bitmap) {
				// EglRenderer frame listeners fire once, for the next rendered frame. If no event
				// has been added by then, this returns and nothing is fired later.
				if (!rendererLoaded) return;

				int frameWidth = bitmap.getWidth();
				int frameHeight = bitmap.getHeight();

				UniLogUtils.d(TAG, "trackId=" + trackId + " frameWidth=" + frameWidth + " frameHeight=" + frameHeight);

				Map<String, Object> resultMap = new HashMap<>();
				Map<String, Integer> detailMap = new HashMap<>();
				detailMap.put("w", frameWidth);
				detailMap.put("h", frameHeight);
				resultMap.put("detail", detailMap);

				// The event is posted to the UI thread of the instance's context, which must be an
				// Activity for this cast. A 1280x720 frame sends detail {w:1280, h:720}.
				Activity activity = (Activity) mUniSDKInstance.getContext();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fireEvent("rendererLoaded", resultMap);
					}
				});
			}
		}, 1.0f);


		// 设置远端视频流渲染输出
		VideoTrack remoteVideoTrack = PeerConnectionClient.instance().getRemoteVideoTrack(trackId);
		// If no track exists for trackId when the view is built, no sink is added here. Frames
		// reach the renderer through this component's onFrame rather than directly from the track.
		if (remoteVideoTrack != null){
			remoteVideoTrack.addSink(this);
		}

		return remoteSurfaceView;
	}

	@Override
	public void destroy() {
		// 移除数据流

		VideoTrack remoteVideoTrack = PeerConnectionClient.instance().getRemoteVideoTrack(trackId);
		// The sink is removed before the renderer is released, so no later frame is forwarded to a
		// released renderer.
		if (remoteVideoTrack != null){
			remoteVideoTrack.removeSink(this);
		}

		remoteSurfaceView.release();

		PeerConnectionClient.instance().removeRoiDataCallback(uuid);

		// A recording still running is stopped, so its file is finished.
		if (mediaRecorder.isRunning()) {
			stopMediaRecord(devId);
		}
	}


	@Override
	public void addEvent(String event) {
		// Any event registration sets the flag, not only rendererLoaded.
		rendererLoaded = true;
		super.addEvent(event);
	}


	@UniJSMethod(uiThread = false)
	public void setTypeParams(JSONObject options) {
		if (!options.containsKey(KEY_TYPE)) {
			return;
		}

		Integer typeVal = options.getInteger(KEY_TYPE);
		if (typeVal == null) {
			return;
		}

		type = typeVal;

	}


	/**
	 * 捕获视频快照帧
	 * @param options
	 * @param callback
	 */
	@UniJSMethod(uiThread = false)
	public void takeLastScreenShotFrame(JSONObject options, UniJSCallback callback){


		// Replies -1 for a missing devId or path or a devId mismatch, -2 for an empty JPEG, -3 for
		// a write error, and 0 on success. The reply comes later, when the next frame is rendered.
		String devId = options.getString(KEY_DEV_ID);
		String path = options.getString(KEY_PATH);

		if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(path)){
			// 非法参数
			UniLogUtils.d(TAG, "非法参数");

			if (callback != null){
				JSONObject data = new JSONObject();
				data.put(KEY_CODE, -1);
				data.put(KEY_MSG, "非法参数");
				callback.invoke(data);
			}

			return;
		}

		// 检查设备号是否正确
		if (!devId.equals(this.devId)){
			// 设备号不匹配
			UniLogUtils.d(TAG, "设备号不匹配");
			if (callback != null){
				JSONObject data = new JSONObject();
				data.put(KEY_CODE, -1);
				data.put(KEY_MSG, "设备号不匹配");
				callback.invoke(data);
			}

			return;
		}

		// 在下一帧渲染中，获取截图；
		remoteSurfaceView.addFrameListener(new EglRenderer.FrameListener() {
			@Override
			public void onFrame(Bitmap bitmap) {

				// The capture is the frame as rendered, so with a non-zero type it shows only the
				// cropped ROI.
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] data = stream.toByteArray();

				if (data.length == 0){
					if (callback != null) {

						JSONObject ret = new JSONObject();
						ret.put(KEY_CODE, -2);
						ret.put(KEY_MSG, "数据不合法");

						callback.invoke(ret);
					}

					return;
				}

				try {
					File file = new File(path);
					// The result of delete is not checked. FileOutputStream then creates or
					// truncates the file, and try-with-resources closes it even when write fails.
					if (file.exists()) {
						file.delete();
					}
					try (FileOutputStream fos = new FileOutputStream(file)) {
						fos.write(data);
					}

				} catch (IOException e) {
					UniLogUtils.d(TAG, "take last screenshot fail:" + e.getLocalizedMessage());

					if (callback != null) {

						JSONObject ret = new JSONObject();
						ret.put(KEY_CODE, -3);
						ret.put(KEY_MSG, e.getLocalizedMessage());

						callback.invoke(ret);
					}

					return;

				}


				if (callback != null) {

					JSONObject ret = new JSONObject();
					ret.put(KEY_CODE, 0);
					ret.put(KEY_MSG, "获取直播流截图成功");

					callback.invoke(ret);
				}



			}
		}, 1.0f);




	}



	/**
	 * 开启媒体文件录制
	 * @param options
	 * @param callback
	 */
	@UniJSMethod(uiThread = false)
	public void startRecordMediaFile(JSONObject options, UniJSCallback callback){

		// Uses the same argument checks as the snapshot. The recorder gets the last type-0 frame
		// size, which is 0x0 if no such frame has arrived.
		String devId = options.getString(KEY_DEV_ID);
		String path = options.getString(KEY_PATH);

		if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(path)){
			// 非法参数
			UniLogUtils.d(TAG, "非法参数");

			if (callback != null){
				JSONObject data = new JSONObject();
				data.put(KEY_CODE, -1);
				data.put(KEY_MSG, "非法参数");
				callback.invoke(data);
			}

			return;
		}

		// 检查设备号是否正确
		if (!devId.equals(this.devId)){
			// 设备号不匹配
			UniLogUtils.d(TAG, "设备号不匹配");
			if (callback != null){
				JSONObject data = new JSONObject();
				data.put(KEY_CODE, -1);
				data.put(KEY_MSG, "设备号不匹配");
				callback.invoke(data);
			}

			return;
		}




		try {
			startMediaRecord(path, videoFrameWidth, videoFrameHeight);

			if (callback != null) {

				JSONObject ret = new JSONObject();
				ret.put(KEY_CODE, 0);
				ret.put(KEY_MSG, "");
				callback.invoke(ret);
			}

		}catch (Exception e){
			UniLogUtils.w(TAG, "开始录制媒体文件异常: " + e.getLocalizedMessage());

			if (callback != null) {

				JSONObject ret = new JSONObject();
				ret.put(KEY_CODE, -1);
				ret.put(KEY_MSG, e.getLocalizedMessage());
				callback.invoke(ret);
			}

		}

	}

	/**
	 * 结束媒体文件录制
	 * @param options
	 * @param callback
	 */
	@UniJSMethod(uiThread = false)
	public void stopRecordMediaFile(JSONObject options, UniJSCallback callback){


		String devId = options.getString(KEY_DEV_ID);

		if (TextUtils.isEmpty(devId)){
			// 非法参数
			UniLogUtils.d(TAG, "非法参数");

			if (callback != null){
				JSONObject data = new JSONObject();
				data.put(KEY_CODE, -1);
				data.put(KEY_MSG, "非法参数");
				callback.invoke(data);
			}

			return;
		}

		// 检查设备号是否正确
		if (!devId.equals(this.devId)){
			// 设备号不匹配
			UniLogUtils.d(TAG, "设备号不匹配");
			if (callback != null){
				JSONObject data = new JSONObject();
				data.put(KEY_CODE, -1);
				data.put(KEY_MSG, "设备号不匹配");
				callback.invoke(data);
			}

			return;
		}

		// Called without checking isRunning, unlike destroy, and the reply is 0 either way.
		stopMediaRecord(devId);

		if (callback != null) {
			JSONObject ret = new JSONObject();
			ret.put(KEY_CODE, 0);
			ret.put(KEY_MSG, "");
			callback.invoke(ret);
		}

	}

	/**
	 * 绑定视频帧尺寸回调（空实现）
	 * @param options
	 * @param callback
	 */
	@UniJSMethod(uiThread = false)
	public void bindOnVideoFrameSize(JSONObject options, UniJSCallback callback){



	}

	/** 开始录制媒体文件 */
	public void startMediaRecord(String path, int width, int height){
		// The recorder starts before the playout callback is added, because onPlayoutData writes
		// audio without checking isRunning. If startRecording throws, no callback is added and
		// startRecordMediaFile replies -1.
		mediaRecorder.startRecording(path, width, height);
		PeerConnectionClient.instance().addPlayoutDataCallback(uuid, this);

	}

	/** 结束录制媒体文件 */
	public void stopMediaRecord(String devId){



		// The callback is removed before the recorder stops, so no audio reaches a stopped
		// recorder.
		PeerConnectionClient.instance().removePlayoutDataCallback(uuid);
		mediaRecorder.stopRecording();
	}

	@Override
	public void onFrame(VideoFrame videoFrame) {


		VideoFrame.Buffer buffer = videoFrame.getBuffer();
		VideoFrame retFrame;



		if (type == 0){
			videoFrameWidth = buffer.getWidth();
			videoFrameHeight = buffer.getHeight();
			retFrame = videoFrame;
		} else {
			int rotation = videoFrame.getRotation();
			long timeStampNs = videoFrame.getTimestampNs();

			double spaceX = (roiX2 - roiX1);
			double spaceY = (roiY2 - roiY1);


			// 将 roi 坐标换算到当前帧尺寸
			int cropX = (int)(buffer.getWidth() == 0 ? roiX1 : roiX1 / roiW * buffer.getWidth());
			int cropY = (int)(buffer.getHeight() == 0 ? roiY1 : roiY1 / roiH * buffer.getHeight());

			// ROI coordinates are scaled from roiW x roiH to the buffer size, and the span loses
			// one pixel. ROI 1920x1080 with corners (480,270)-(1440,810) on a 1280x720 buffer
			// gives cropX 320, cropY 180, width 960/1.5-1 = 639 and height 540/1.5-1 = 359. A
			// zero-sized buffer uses the raw ROI values.
			int cropWidth = (int)(buffer.getWidth() == 0 ? spaceX : spaceX / (roiW / (1.0 * buffer.getWidth())) - 1);
			int cropHeight = (int)(buffer.getHeight() == 0 ? spaceY : spaceY / (roiH / (1.0 * buffer.getHeight())) - 1);


			// 将裁剪区域限制在当前帧范围内
			cropX = Math.max(0, Math.min(cropX, buffer.getWidth()));
			cropY = Math.max(0, Math.min(cropY, buffer.getHeight()));
			cropWidth = Math.min(cropWidth, buffer.getWidth() - cropX);
			cropHeight = Math.min(cropHeight, buffer.getHeight() - cropY);

			// Before any ROI arrives, every ROI field is 0, so 0/0 is NaN, (int)NaN is 0 and the
			// frame is shown uncropped. A corner pair with x2 <= x1 also lands here.
			if (cropWidth <= 0 || cropHeight <= 0) {
				retFrame = videoFrame;
			} else {
				// 裁剪 buffer
				buffer = buffer.cropAndScale(cropX, cropY, cropWidth, cropHeight, cropWidth, cropHeight);
				// The cropped frame keeps the source rotation and timestamp. The source frame
				// belongs to the track, which releases it after this call.
				retFrame = new VideoFrame(buffer, rotation ,timeStampNs);
			}

		}

		remoteSurfaceView.onFrame(retFrame);

		// The recorder always gets the original uncropped frame, matching the size taken from
		// type-0 frames, while the renderer shows retFrame.
		if (mediaRecorder.isRunning()){
			mediaRecorder.recordVideoData(videoFrame);
		}

		// The cropped frame is this sink's own; the renderer has retained it if it keeps it.
		if (retFrame != videoFrame) {
			retFrame.release();
		}
	}

	@Override
	public void onPlayoutData(int audioFormat, int channelCount, int sampleRate, byte[] data) {
		// Only the bytes reach the recorder. Format, channel count and sample rate are not passed
		// on.
		mediaRecorder.recordAudioData(data);
	}

	@Override
	public void onRoiData(int w, int h, int x1, int y1, int x2, int y2) {
		// Values are stored as doubles so that 480/1920 in onFrame becomes 0.25 rather than
		// integer 0. They hold until the next call.
		roiW = w;
		roiH = h;
		roiX1 = x1;
		roiY1 = y1;
		roiX2 = x2;
		roiY2 = y2;

	}




}
