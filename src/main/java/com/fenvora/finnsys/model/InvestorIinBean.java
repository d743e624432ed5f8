/*
 * One transaction account of the investor, as the gateway lists it: an NSE IIN or a BSE client
 * code, its tag (the holders' names joined by "joint"), the first holder's name and whether it is
 * active. An NSE account's details (holding, PAN, tax status, bank account, nominee) come later
 * from IIN_DETAILS through setAdditionalData; a BSE account's PAN and bank account come with the
 * list.
 */
package com.fenvora.finnsys.model;

import java.util.Map;

public class InvestorIinBean {

    private String iin;
    private String iinTag;
    private String codeTag;
    private String investorName;
    private boolean iinActive;
    private boolean expanded;
    private String holding;
    private String pan;
    private String taxStatus;
    private String bankAccount;
    private String nominee;

    public InvestorIinBean(String iin, String iinTag, String codeTag, String investorName, boolean iinActive) {
        this.iin = iin;
        this.iinTag = iinTag;
        this.codeTag = codeTag;
        this.investorName = investorName;
        this.iinActive = iinActive;
    }

    public String getIin() {
        return iin;
    }

    public String getIinTag() {
        return iinTag;
    }

    public String getCodeTag() {
        return codeTag;
    }

    public String getInvestorName() {
        return investorName;
    }

    public boolean isIinActive() {
        return iinActive;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getHolding() {
        return holding;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getTaxStatus() {
        return taxStatus;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getNominee() {
        return nominee;
    }

    /** The IIN details' fields; holding is then never null, which marks the details as loaded. */
    public void setAdditionalData(Map<String, Object> data) {
        holding = text(data, "holding");
        pan = text(data, "pan");
        taxStatus = text(data, "tax_status");
        bankAccount = text(data, "bank_account");
        nominee = text(data, "nominee");
    }

    private static String text(Map<String, Object> data, String key) {
        Object value = data.get(key);
        return value == null ? "" : value.toString();
    }
}
