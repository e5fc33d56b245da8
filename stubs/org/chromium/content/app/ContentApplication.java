/* Stand-in for Chromium's content shell application (native code, not rebuilt): an Application
 * that sets up the browser command line when it is created. Subclasses override
 * initCommandLine(); the default does nothing. */
package org.chromium.content.app;

import android.app.Application;

public class ContentApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initCommandLine();
    }

    public void initCommandLine() {
    }
}
