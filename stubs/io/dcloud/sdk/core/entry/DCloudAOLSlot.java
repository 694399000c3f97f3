/* Stand-in for the uni-app ad layer (host program): one ad slot, its type, ad unit id and reward data. */
package io.dcloud.sdk.core.entry;

public class DCloudAOLSlot {
    private final int type;
    private final String adpid;
    private final String userId;
    private final String extra;

    public DCloudAOLSlot(int type, String adpid, String userId, String extra) {
        this.type = type;
        this.adpid = adpid;
        this.userId = userId;
        this.extra = extra;
    }

    public int getType() {
        return type;
    }

    public String getAdpid() {
        return adpid;
    }

    public String getUserId() {
        return userId;
    }

    public String getExtra() {
        return extra;
    }
}
