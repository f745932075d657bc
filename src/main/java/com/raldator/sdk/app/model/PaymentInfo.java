/*
 * A holder whose three fields are filled through setters from a /pay reply. Every field is null
 * until its setter is called.
 */
package com.raldator.sdk.app.model;

/**
 * The heepay data of a /pay reply.
 */
public class PaymentInfo {
    private String tokenID;
    private String agentId;
    private String billNo;

    public void setTokenID(String tokenID) {
        this.tokenID = tokenID;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
