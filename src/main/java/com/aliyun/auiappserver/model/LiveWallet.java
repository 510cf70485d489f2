/*
 * Holds two wallet balances as BigDecimal, keeping decimal money exact; a missing key leaves the
 * field null rather than zero.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;

public class LiveWallet implements Serializable {

    @JsonProperty("live_income_balance")
    public BigDecimal liveIncomeBalance;

    @JsonProperty("reinvest_balance")
    public BigDecimal reinvestBalance;
}
