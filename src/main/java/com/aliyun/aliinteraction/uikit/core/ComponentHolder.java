package com.aliyun.aliinteraction.uikit.core;

/**
 * A view of the room layout that carries one component.
 */
public interface ComponentHolder {

    IComponent getComponent();
}
