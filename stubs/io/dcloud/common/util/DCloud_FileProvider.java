/* Stand-in for the uni-app runtime (host program): its FileProvider, declared in the manifest. */
package io.dcloud.common.util;

import androidx.core.content.FileProvider;

public class DCloud_FileProvider extends FileProvider {
}
