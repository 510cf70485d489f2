/*
 * Async result of a messaging call: data, or an InteractionError.
 */
package com.alivc.auimessage.listener;

import com.alivc.auimessage.model.base.InteractionError;

public interface InteractionCallback<T> {

    void onSuccess(T data);

    void onError(InteractionError error);
}
