/* Stand-in for the uni-app runtime (host program): a component's attributes, as the page gives them. */
package io.dcloud.feature.uniapp.dom;

import java.util.HashMap;

public class AbsAttr extends HashMap<String, Object> {
}
