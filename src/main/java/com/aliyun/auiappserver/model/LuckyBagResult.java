/*
 * Outcome of a lucky bag: joined and won flags, a prize amount, the status, a settled flag and the
 * list of winners.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class LuckyBagResult implements Serializable {

    @JsonProperty("bag_id")
    public String bagId;
    @JsonProperty("live_id")
    public String liveId;
    public String title;
    public boolean joined;
    public boolean won;
    /**
     * prizeAmount is a BigDecimal and stays null when its key is absent.
     */
    @JsonProperty("prize_amount")
    public BigDecimal prizeAmount;
    public int status;
    public boolean settled;
    public List<LuckyBagWinner> winners;
}
