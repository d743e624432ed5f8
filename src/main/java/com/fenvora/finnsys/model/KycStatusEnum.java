/*
 * Six KYC states; each constant's ordinal follows this order, with UNKNOWN first at zero.
 */
package com.fenvora.finnsys.model;

public enum KycStatusEnum {
    UNKNOWN, FAILED, REJECTED, SUBMITTED, OK, ACCEPTED
}
