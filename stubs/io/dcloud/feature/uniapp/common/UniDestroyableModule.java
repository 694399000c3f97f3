/* Stand-in for the uni-app runtime (host program): a module the runtime destroys with its page. */
package io.dcloud.feature.uniapp.common;

public abstract class UniDestroyableModule extends UniModule {
    public abstract void destroy();
}
