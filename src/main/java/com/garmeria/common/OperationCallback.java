/*
 * Receives one result of type T through a single method.
 */
package com.garmeria.common;

public interface OperationCallback<T> {
    void onResult(T result);
}
