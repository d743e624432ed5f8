/*
 * The NSE account call's body (JSON): the new IIN's holder, bank and cancelled cheque, with the app server's login and address.
 */
package com.fenvora.finnsys.model.request;

/**
 * A flat, set-only holder: every field starts null, has one setter that stores the argument as
 * given, and the class declares no getter, so no field is validated or derived from another.
 */
public class AccountRequest {

    /**
     * These credentials sit in the same flat object as the investor data, not in a separate
     * object.
     */
    private String userName;
    private String password;
    private String baseUrl;
    /**
     * Applicant fields carry no format checks; PAN, date of birth, pin code, email and mobile are
     * all plain strings, so an empty string is stored as readily as a real value.
     */
    private String applicantPan;
    private String applicantName;
    private String applicantDob;
    private String applicantAddressLine1;
    private String applicantCity;
    private String applicantState;
    private String applicantPinCode;
    private String applicantEmail;
    private String applicantMobile;
    /**
     * taxStatus and taxStatusCode are set independently and nothing keeps the two consistent, so
     * callers must set both from the same source.
     */
    private String taxStatus;
    private String taxStatusCode;
    private String placeOfBirth;
    private String countryOfBirth;
    private String sourceOfWealth;
    private String incomeSlab;
    /**
     * Likewise occupationType, occupationCode and occupation are three independent slots with no
     * link between them.
     */
    private String occupationType;
    private String occupationCode;
    private String occupation;
    /**
     * Nothing here ties holdingNature to whether the second and third applicant fields are filled;
     * for a single holder those fields can simply stay null.
     */
    private String holdingNature;
    /**
     * The second and third holders have only a name, a PAN and a date of birth, with no contact or
     * address fields of their own.
     */
    private String secondApplicantName;
    private String secondApplicantPan;
    private String secondApplicantDob;
    private String thirdApplicantName;
    private String thirdApplicantPan;
    private String thirdApplicantDob;
    /**
     * A single bank account; there is no slot for a second one.
     */
    private String bankName;
    private String bankBranch;
    private String bankAccNo;
    private String bankAccType;
    private String bankIfscCode;
    /**
     * clientCode is set independently of the applicant PAN; the class does not derive one from the
     * other.
     */
    private String clientCode;
    /**
     * There is room for one nominee only, with no share percentage field.
     */
    private String nomineeName;
    private String nomineeRelation;
    /**
     * The cheque image is typed as a String, so the caller must turn the image into text before
     * setting it; this class does not check the content.
     */
    private String cancelledChequeImage;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setApplicantPan(String applicantPan) {
        this.applicantPan = applicantPan;
    }

    public void setApplicantName(String applicantName) {
        this.applicantName = applicantName;
    }

    public void setApplicantDob(String applicantDob) {
        this.applicantDob = applicantDob;
    }

    public void setApplicantAddressLine1(String applicantAddressLine1) {
        this.applicantAddressLine1 = applicantAddressLine1;
    }

    public void setApplicantCity(String applicantCity) {
        this.applicantCity = applicantCity;
    }

    public void setApplicantState(String applicantState) {
        this.applicantState = applicantState;
    }

    public void setApplicantPinCode(String applicantPinCode) {
        this.applicantPinCode = applicantPinCode;
    }

    public void setApplicantEmail(String applicantEmail) {
        this.applicantEmail = applicantEmail;
    }

    public void setApplicantMobile(String applicantMobile) {
        this.applicantMobile = applicantMobile;
    }

    public void setTaxStatus(String taxStatus) {
        this.taxStatus = taxStatus;
    }

    public void setTaxStatusCode(String taxStatusCode) {
        this.taxStatusCode = taxStatusCode;
    }

    public void setPlaceOfBirth(String placeOfBirth) {
        this.placeOfBirth = placeOfBirth;
    }

    public void setCountryOfBirth(String countryOfBirth) {
        this.countryOfBirth = countryOfBirth;
    }

    public void setSourceOfWealth(String sourceOfWealth) {
        this.sourceOfWealth = sourceOfWealth;
    }

    public void setIncomeSlab(String incomeSlab) {
        this.incomeSlab = incomeSlab;
    }

    public void setOccupationType(String occupationType) {
        this.occupationType = occupationType;
    }

    public void setOccupationCode(String occupationCode) {
        this.occupationCode = occupationCode;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public void setHoldingNature(String holdingNature) {
        this.holdingNature = holdingNature;
    }

    public void setSecondApplicantName(String secondApplicantName) {
        this.secondApplicantName = secondApplicantName;
    }

    public void setSecondApplicantPan(String secondApplicantPan) {
        this.secondApplicantPan = secondApplicantPan;
    }

    public void setSecondApplicantDob(String secondApplicantDob) {
        this.secondApplicantDob = secondApplicantDob;
    }

    public void setThirdApplicantName(String thirdApplicantName) {
        this.thirdApplicantName = thirdApplicantName;
    }

    public void setThirdApplicantPan(String thirdApplicantPan) {
        this.thirdApplicantPan = thirdApplicantPan;
    }

    public void setThirdApplicantDob(String thirdApplicantDob) {
        this.thirdApplicantDob = thirdApplicantDob;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public void setBankAccNo(String bankAccNo) {
        this.bankAccNo = bankAccNo;
    }

    public void setBankAccType(String bankAccType) {
        this.bankAccType = bankAccType;
    }

    public void setBankIfscCode(String bankIfscCode) {
        this.bankIfscCode = bankIfscCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public void setNomineeName(String nomineeName) {
        this.nomineeName = nomineeName;
    }

    public void setNomineeRelation(String nomineeRelation) {
        this.nomineeRelation = nomineeRelation;
    }

    /**
     * Stores the reference as given; a null or empty value is accepted.
     */
    public void setCancelledChequeImage(String cancelledChequeImage) {
        this.cancelledChequeImage = cancelledChequeImage;
    }
}
