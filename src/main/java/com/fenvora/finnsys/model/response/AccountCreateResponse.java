/*
 * Carries only BaseResponse's success flag and message and adds no fields.
 */
package com.fenvora.finnsys.model.response;

public class AccountCreateResponse extends BaseResponse {
}
