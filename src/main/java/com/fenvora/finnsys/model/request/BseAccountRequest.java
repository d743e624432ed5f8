/*
 * The BSE client registration's body (JSON): the client code, holders, bank, address, nominee, signatures and cancelled cheque, with the app server's login and address.
 */
package com.fenvora.finnsys.model.request;

/**
 * A flat holder for one client's registration: each field starts null and is set by its own
 * setter, which stores the argument unchanged. Only four fields can be read back through getters:
 * the second and third applicant first names, the guardian first name and the first nominee name.
 */
public class BseAccountRequest {

    /**
     * The login and base address share the object with the client data, so one instance carries
     * both.
     */
    private String userName;
    private String password;
    private String baseUrl;
    /**
     * The client code is taken as given and is not derived from the PAN or the names below.
     */
    private String clientCode;
    /**
     * Names are split into first and last for each applicant and the guardian; no field joins
     * them, and either half may stay null.
     */
    private String applicantFirstName;
    private String applicantLastName;
    private String taxStatus;
    private String applicantGender;
    /**
     * Dates of birth are plain strings for all four persons, and no format, ordering or age rule
     * is applied, so whether a guardian is present is not tied to the applicant's age here.
     */
    private String applicantDob;
    private String occupationCode;
    /**
     * holdingNature is not checked against which joint-holder fields are filled.
     */
    private String holdingNature;
    private String secondApplicantFirstName;
    private String secondApplicantLastName;
    private String thirdApplicantFirstName;
    private String thirdApplicantLastName;
    private String secondApplicantDob;
    private String thirdApplicantDob;
    private String guardianFirstName;
    private String guardianLastName;
    private String guardianDob;
    /**
     * Each of the four persons has a PAN, a PAN-exempt flag and an exempt category, each set
     * separately; nothing requires the category when the flag is set, or forbids a PAN when it is.
     */
    private String applicantPanExempt;
    private String secondApplicantPanExempt;
    private String thirdApplicantPanExempt;
    private String guardianPanExempt;
    /**
     * The main applicant's KYC type is declared further down as applicantKycType, apart from these
     * three.
     */
    private String secondApplicantKycType;
    private String thirdApplicantKycType;
    private String guardianKycType;
    private String applicantPan;
    private String secondApplicantPan;
    private String thirdApplicantPan;
    private String guardianPan;
    private String applicantPanExemptCategory;
    private String secondApplicantPanExemptCategory;
    private String thirdApplicantPanExemptCategory;
    private String guardianPanExemptCategory;
    /**
     * clientType is independent of taxStatus and holdingNature; the class makes no check across
     * them.
     */
    private String clientType;
    /**
     * The 1 suffix marks a single bank slot, so only one account can be held, with its type, type
     * text, number, IFSC and default flag.
     */
    private String accountType1;
    /**
     * accountTypeText1 is set on its own, so it can disagree with accountType1 unless the caller
     * sets both from the same value.
     */
    private String accountTypeText1;
    private String accountNo1;
    private String ifscCode1;
    /**
     * The default-bank flag is text, not a boolean, so any string, including an empty one, is
     * stored.
     */
    private String defaultBankFlag1;
    private String divPayMode;
    /**
     * Three address lines plus city, state and pin make up the resident address;
     * applicantStateText pairs with applicantState in the same way as the account type fields do,
     * each set on its own.
     */
    private String applicantAddLine1;
    private String applicantAddLine2;
    private String applicantAddLine3;
    private String applicantCity;
    private String applicantState;
    private String applicantStateText;
    private String applicantPinCode;
    private String applicantEmail;
    private String applicantCommunicationMode;
    /**
     * The NRI address lines are separate from the resident address and can be filled or left null
     * regardless of taxStatus.
     */
    private String nriAddLine1;
    private String nriAddLine2;
    private String nriAddLine3;
    private String nriCity;
    private String nriPinCode;
    private String nriState;
    private String nriCountry;
    private String applicantMobile;
    /**
     * One nominee slot, marked by the 1 suffix; the percent and the minor flag are strings, so a
     * share such as "100" is not parsed or range-checked here.
     */
    private String nomineeName1;
    private String nomineeRelation1;
    private String nomineePercent1;
    private String nomineeMinorFlag1;
    private String applicantKycType;
    /**
     * Place of birth, country of birth, source of wealth, income slab and occupation type are free
     * text, with no list of allowed values in this class.
     */
    private String placeOfBirth;
    private String countryOfBirth;
    private String sourceOfWealth;
    private String incomeSlab;
    private String occupationType;
    /**
     * Bank name and branch sit apart from the numbered bank slot above, so they are not tied to
     * accountNo1 or ifscCode1.
     */
    private String bankName;
    private String bankBranch;
    /**
     * Signatures exist for the three applicants but not for the guardian; they are typed as
     * String, so the caller supplies them already as text.
     */
    private String applicantSignature;
    private String secondApplicantSignature;
    private String thirdApplicantSignature;
    /**
     * The cheque image is a String as well, and its content is not checked here.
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

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public void setApplicantFirstName(String applicantFirstName) {
        this.applicantFirstName = applicantFirstName;
    }

    public void setApplicantLastName(String applicantLastName) {
        this.applicantLastName = applicantLastName;
    }

    public void setTaxStatus(String taxStatus) {
        this.taxStatus = taxStatus;
    }

    public void setApplicantGender(String applicantGender) {
        this.applicantGender = applicantGender;
    }

    public void setApplicantDob(String applicantDob) {
        this.applicantDob = applicantDob;
    }

    public void setOccupationCode(String occupationCode) {
        this.occupationCode = occupationCode;
    }

    public void setHoldingNature(String holdingNature) {
        this.holdingNature = holdingNature;
    }

    public void setSecondApplicantFirstName(String secondApplicantFirstName) {
        this.secondApplicantFirstName = secondApplicantFirstName;
    }

    /**
     * Returns the stored value, which is null until setSecondApplicantFirstName has run, so a
     * caller can test whether a second holder was entered.
     */
    public String getSecondApplicantFirstName() {
        return secondApplicantFirstName;
    }

    public void setSecondApplicantLastName(String secondApplicantLastName) {
        this.secondApplicantLastName = secondApplicantLastName;
    }

    public void setThirdApplicantFirstName(String thirdApplicantFirstName) {
        this.thirdApplicantFirstName = thirdApplicantFirstName;
    }

    /**
     * Works like the second holder's getter: the value is null until set, so an empty third slot
     * reads back as null.
     */
    public String getThirdApplicantFirstName() {
        return thirdApplicantFirstName;
    }

    public void setThirdApplicantLastName(String thirdApplicantLastName) {
        this.thirdApplicantLastName = thirdApplicantLastName;
    }

    public void setSecondApplicantDob(String secondApplicantDob) {
        this.secondApplicantDob = secondApplicantDob;
    }

    public void setThirdApplicantDob(String thirdApplicantDob) {
        this.thirdApplicantDob = thirdApplicantDob;
    }

    public void setGuardianFirstName(String guardianFirstName) {
        this.guardianFirstName = guardianFirstName;
    }

    /**
     * Null until the guardian's first name is set; the other guardian fields have no getters.
     */
    public String getGuardianFirstName() {
        return guardianFirstName;
    }

    public void setGuardianLastName(String guardianLastName) {
        this.guardianLastName = guardianLastName;
    }

    public void setGuardianDob(String guardianDob) {
        this.guardianDob = guardianDob;
    }

    public void setApplicantPanExempt(String applicantPanExempt) {
        this.applicantPanExempt = applicantPanExempt;
    }

    public void setSecondApplicantPanExempt(String secondApplicantPanExempt) {
        this.secondApplicantPanExempt = secondApplicantPanExempt;
    }

    public void setThirdApplicantPanExempt(String thirdApplicantPanExempt) {
        this.thirdApplicantPanExempt = thirdApplicantPanExempt;
    }

    public void setGuardianPanExempt(String guardianPanExempt) {
        this.guardianPanExempt = guardianPanExempt;
    }

    public void setSecondApplicantKycType(String secondApplicantKycType) {
        this.secondApplicantKycType = secondApplicantKycType;
    }

    public void setThirdApplicantKycType(String thirdApplicantKycType) {
        this.thirdApplicantKycType = thirdApplicantKycType;
    }

    public void setGuardianKycType(String guardianKycType) {
        this.guardianKycType = guardianKycType;
    }

    public void setApplicantPan(String applicantPan) {
        this.applicantPan = applicantPan;
    }

    public void setSecondApplicantPan(String secondApplicantPan) {
        this.secondApplicantPan = secondApplicantPan;
    }

    public void setThirdApplicantPan(String thirdApplicantPan) {
        this.thirdApplicantPan = thirdApplicantPan;
    }

    public void setGuardianPan(String guardianPan) {
        this.guardianPan = guardianPan;
    }

    public void setApplicantPanExemptCategory(String applicantPanExemptCategory) {
        this.applicantPanExemptCategory = applicantPanExemptCategory;
    }

    public void setSecondApplicantPanExemptCategory(String secondApplicantPanExemptCategory) {
        this.secondApplicantPanExemptCategory = secondApplicantPanExemptCategory;
    }

    public void setThirdApplicantPanExemptCategory(String thirdApplicantPanExemptCategory) {
        this.thirdApplicantPanExemptCategory = thirdApplicantPanExemptCategory;
    }

    public void setGuardianPanExemptCategory(String guardianPanExemptCategory) {
        this.guardianPanExemptCategory = guardianPanExemptCategory;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setAccountType1(String accountType1) {
        this.accountType1 = accountType1;
    }

    public void setAccountTypeText1(String accountTypeText1) {
        this.accountTypeText1 = accountTypeText1;
    }

    public void setAccountNo1(String accountNo1) {
        this.accountNo1 = accountNo1;
    }

    public void setIfscCode1(String ifscCode1) {
        this.ifscCode1 = ifscCode1;
    }

    public void setDefaultBankFlag1(String defaultBankFlag1) {
        this.defaultBankFlag1 = defaultBankFlag1;
    }

    public void setDivPayMode(String divPayMode) {
        this.divPayMode = divPayMode;
    }

    public void setApplicantAddLine1(String applicantAddLine1) {
        this.applicantAddLine1 = applicantAddLine1;
    }

    public void setApplicantAddLine2(String applicantAddLine2) {
        this.applicantAddLine2 = applicantAddLine2;
    }

    public void setApplicantAddLine3(String applicantAddLine3) {
        this.applicantAddLine3 = applicantAddLine3;
    }

    public void setApplicantCity(String applicantCity) {
        this.applicantCity = applicantCity;
    }

    public void setApplicantState(String applicantState) {
        this.applicantState = applicantState;
    }

    public void setApplicantStateText(String applicantStateText) {
        this.applicantStateText = applicantStateText;
    }

    public void setApplicantPinCode(String applicantPinCode) {
        this.applicantPinCode = applicantPinCode;
    }

    public void setApplicantEmail(String applicantEmail) {
        this.applicantEmail = applicantEmail;
    }

    public void setApplicantCommunicationMode(String applicantCommunicationMode) {
        this.applicantCommunicationMode = applicantCommunicationMode;
    }

    public void setNriAddLine1(String nriAddLine1) {
        this.nriAddLine1 = nriAddLine1;
    }

    public void setNriAddLine2(String nriAddLine2) {
        this.nriAddLine2 = nriAddLine2;
    }

    public void setNriAddLine3(String nriAddLine3) {
        this.nriAddLine3 = nriAddLine3;
    }

    public void setNriCity(String nriCity) {
        this.nriCity = nriCity;
    }

    public void setNriPinCode(String nriPinCode) {
        this.nriPinCode = nriPinCode;
    }

    public void setNriState(String nriState) {
        this.nriState = nriState;
    }

    public void setNriCountry(String nriCountry) {
        this.nriCountry = nriCountry;
    }

    public void setApplicantMobile(String applicantMobile) {
        this.applicantMobile = applicantMobile;
    }

    public void setNomineeName1(String nomineeName1) {
        this.nomineeName1 = nomineeName1;
    }

    /**
     * The only nominee getter; it reads back the name, while the relation, percent and minor flag
     * have no getters.
     */
    public String getNomineeName1() {
        return nomineeName1;
    }

    public void setNomineeRelation1(String nomineeRelation1) {
        this.nomineeRelation1 = nomineeRelation1;
    }

    /**
     * Stores the percentage text unchanged, so a value outside 0 to 100 or a non-number is
     * accepted.
     */
    public void setNomineePercent1(String nomineePercent1) {
        this.nomineePercent1 = nomineePercent1;
    }

    public void setNomineeMinorFlag1(String nomineeMinorFlag1) {
        this.nomineeMinorFlag1 = nomineeMinorFlag1;
    }

    public void setApplicantKycType(String applicantKycType) {
        this.applicantKycType = applicantKycType;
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

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public void setApplicantSignature(String applicantSignature) {
        this.applicantSignature = applicantSignature;
    }

    public void setSecondApplicantSignature(String secondApplicantSignature) {
        this.secondApplicantSignature = secondApplicantSignature;
    }

    public void setThirdApplicantSignature(String thirdApplicantSignature) {
        this.thirdApplicantSignature = thirdApplicantSignature;
    }

    /**
     * Stores the reference as given; passing null sets the field back to null.
     */
    public void setCancelledChequeImage(String cancelledChequeImage) {
        this.cancelledChequeImage = cancelledChequeImage;
    }
}
