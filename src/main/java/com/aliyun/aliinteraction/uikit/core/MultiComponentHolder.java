package com.aliyun.aliinteraction.uikit.core;

import java.util.List;

/**
 * A view of the room layout that carries several components.
 */
public interface MultiComponentHolder {

    List<IComponent> getComponents();
}
