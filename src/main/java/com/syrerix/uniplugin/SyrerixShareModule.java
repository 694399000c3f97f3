/*
 * Exposes a JS-callable method that checks a share request and hands an existing file to the
 * Android share chooser. shareVideoFile checks the params for two keys and that the file exists,
 * then reports a numeric code through the callback. Only when every check passes does it call
 * shareBySystem with the SDK instance's context. shareBySystem scans the app's declared content
 * providers, builds a content URI through the first one whose class name contains the DCloud file
 * provider marker, and starts an ACTION_SEND chooser typed as video.
 */
package com.syrerix.uniplugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;

public class SyrerixShareModule extends UniModule {

    private static final String TAG = "Syrerix";

    private static final String VIDEO_DIRECTORY = "video";

    private static final String KEY_CODE = "code";

    /**
     * Result codes: -1 docPath missing, -2 fileFullPathName missing, -3 file not found, 0
     * accepted. A null callback skips reporting, but the checks still run and still return early.
     */
    @UniJSMethod(uiThread = true)
    public void shareVideoFile(JSONObject params, UniJSCallback callback) {
        JSONObject json = new JSONObject();
        if (!params.containsKey("docPath")) {
            if (callback != null) {
                json.put(KEY_CODE, -1);
                callback.invoke(json);
            }

            return;
        }

        if (!params.containsKey("fileFullPathName")) {
            if (callback != null) {
                json.put(KEY_CODE, -2);
                callback.invoke(json);
            }

            return;
        }

        String docPath = params.getString("docPath");
        String fileFullPathName = params.getString("fileFullPathName");

        File videoFile = new File(fileFullPathName);
        if (!videoFile.exists()) {
            if (callback != null) {
                json.put(KEY_CODE, -3);
                callback.invoke(json);
            }

            return;
        }

        // Code 0 is sent before the chooser opens, so it means the request passed the checks, not
        // that sharing happened.
        if (callback != null) {
            json.put(KEY_CODE,0);
            callback.invoke(json);
        }

        shareBySystem(mUniSDKInstance.getContext(), videoFile);
    }


    private void shareBySystem(Context context, File file) {
        Uri uri = null;

        try {
            PackageManager pm = context.getPackageManager();
            Context applicationContext = context.getApplicationContext ();
            // GET_PROVIDERS fills packageInfo.providers with the providers this app declares.
            PackageInfo packageInfo = pm.getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_PROVIDERS);
            // Use the DCloud file provider to build a content URI for the file
            for (ProviderInfo info : packageInfo.providers) {
                UniLogUtils.d(TAG, "name is " + info.name);
                UniLogUtils.d(TAG, "authority is " + info.authority);
                if (null != info.metaData) {
                    UniLogUtils.d(TAG, "metadata is " + info.metaData);
                    UniLogUtils.d(TAG, "resource in metadata is " + info.metaData.getString("THE_KEY", "Unkonown"));
                }

                // Matching is by substring of the provider class name. The loop stops at the first
                // match and builds the URI from that provider's authority.
                if (info.name.contains("DCloud_FileProvider")) {
                    uri = FileProvider.getUriForFile(context, info.authority, file);
                    break;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Without package info no URI can be built, so sharing stops here. The JS side has
            // already received code 0.
            UniLogUtils.e(TAG, "package not found");
            e.printStackTrace();
            return;
        }

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // EXTRA_STREAM carries the content URI, and the video MIME type tells receiving apps what
        // kind of stream it is.
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType("video/*");
        context.startActivity(Intent.createChooser(share, "分享到"));
    }


}
