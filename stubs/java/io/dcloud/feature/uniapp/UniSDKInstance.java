// Stand-in for the uni-app host (served by no registry): the page instance that the host hands
// to a module, holding the page's Context.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
