/*
 * The "object" of a KYC service task's answer, holding its result.
 */
package com.fenvora.finnsys.model.response;

public class ResultObject<T> {

    private T result;

    public T getResult() {
        return result;
    }
}
