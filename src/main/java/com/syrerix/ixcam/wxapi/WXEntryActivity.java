/*
 * Empty subclass whose behavior comes entirely from the DCloud weixin OAuth callback activity it
 * extends.
 */
package com.syrerix.ixcam.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
