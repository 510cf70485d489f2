// Stand-in for the uni-app host (served by no registry): the base class of a native module; the
// host sets mUniSDKInstance to the page that calls the module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {

    public UniSDKInstance mUniSDKInstance;
}
