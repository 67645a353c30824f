// Replacement for the support library's RenderScript (renderscript-v8 is not served, and the
// framework's RenderScript needs native code that Robolectric lacks): scripts run in Java on the
// calling thread.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
