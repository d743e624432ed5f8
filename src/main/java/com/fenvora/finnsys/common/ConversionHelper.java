/*
 * Turns the gateway's JSON lists into the app's beans.
 */
package com.fenvora.finnsys.common;

import com.fenvora.finnsys.model.InvestorIinBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ConversionHelper {

    /**
     * The investor's accounts from gettxngw's INV_IIN_LIST (NSE: "iin") or INV_CODE_LIST (BSE:
     * "code", with "pan" and "bank_account"); each has "tag" (holders joined by "joint"), "name"
     * (the first holder) and "active" ("Y" when it can transact).
     */
    public static List<InvestorIinBean> convertToInvestorIinList(String gateway, JSONArray accounts) throws JSONException {
        boolean nse = "NSE".equalsIgnoreCase(gateway);
        List<InvestorIinBean> list = new ArrayList<>();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            String tag = account.optString("tag");
            InvestorIinBean bean = new InvestorIinBean(account.getString(nse ? "iin" : "code"), nse ? tag : null, nse ? null : tag,
                    account.optString("name"), "Y".equalsIgnoreCase(account.optString("active")));
            if (!nse) {
                bean.setPan(account.optString("pan"));
                bean.setBankAccount(account.optString("bank_account"));
            }
            list.add(bean);
        }
        return list;
    }
}
