/* Stand-in for the uni-app runtime (host program): a component's data from the page. */
package io.dcloud.feature.uniapp.ui.action;

import io.dcloud.feature.uniapp.dom.AbsAttr;

public class AbsComponentData {
    private final AbsAttr attrs;

    public AbsComponentData(AbsAttr attrs) {
        this.attrs = attrs;
    }

    public AbsAttr getAttrs() {
        return attrs;
    }
}
