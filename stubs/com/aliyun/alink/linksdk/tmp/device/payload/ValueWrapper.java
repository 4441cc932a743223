/*
 * Stand-in for the Aliyun IoT SDK's ValueWrapper (the SDK is not served by a registry):
 * a small replacement that holds one typed value.
 */
package com.aliyun.alink.linksdk.tmp.device.payload;

public class ValueWrapper<T> {
    private T value;

    public ValueWrapper(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
