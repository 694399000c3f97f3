/* Stand-in for the uni-app runtime's WeChat sign-in part (a sign-in service): the WeChat callback activity, a plain Activity. */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
