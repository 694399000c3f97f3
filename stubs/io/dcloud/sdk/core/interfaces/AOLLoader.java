/* Stand-in for the uni-app ad layer (host program): the listeners it hands to loaders and ads. */
package io.dcloud.sdk.core.interfaces;

import io.dcloud.sdk.core.module.DCBaseAOL;

import org.json.JSONObject;

import java.util.List;

public interface AOLLoader {
    interface LoadListener {
        void onLoaded(List<DCBaseAOL> ads);

        void onError(int code, String message);
    }

    interface VideoAOLListener {
        void onClick();

        void onClose();

        void onShow();

        void onShowError(int code, String message);
    }

    interface RewVAOLInteractionListener extends VideoAOLListener {
        void onReward(JSONObject reward);
    }

    interface FeedAOLInteractionListener {
        void onClicked();

        void onClosed(String reason);

        void onShow();

        void onShowError();

        void onRenderFail();

        void onRenderSuccess();
    }
}
