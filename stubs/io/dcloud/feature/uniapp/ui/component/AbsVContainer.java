/* Stand-in for the uni-app runtime (host program): the container a component sits in. */
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
