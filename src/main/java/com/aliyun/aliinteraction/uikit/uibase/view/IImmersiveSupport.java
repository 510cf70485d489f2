package com.aliyun.aliinteraction.uikit.uibase.view;

/**
 * Implemented by a page that does not draw under the status bar.
 */
public interface IImmersiveSupport {

    boolean shouldDisableImmersive();
}
