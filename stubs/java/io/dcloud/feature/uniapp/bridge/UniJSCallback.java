// Stand-in for the uni-app host (served by no registry): the page's callback for a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invoke(Object data);
}
