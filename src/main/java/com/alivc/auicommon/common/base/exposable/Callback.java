/*
 * Generic async result: data on success, or an error message string.
 */
package com.alivc.auicommon.common.base.exposable;

public interface Callback<T> {

    void onSuccess(T data);

    void onError(String errorMsg);
}
