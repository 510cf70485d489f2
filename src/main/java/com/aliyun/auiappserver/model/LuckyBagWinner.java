/*
 * One lucky bag winner: profile fields and the amount received, kept as an exact BigDecimal.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;

public class LuckyBagWinner implements Serializable {

    @JsonProperty("user_id")
    public String userId;
    public String nick;
    public String avatar;
    public BigDecimal amount;
}
