/*
 * Full view of one lottery in a live room: status, counts, prizes, winners and participants,
 * alongside boolean flags and a myPrize entry, all nested in one JSON object.
 */
package com.aliyun.auiappserver.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class Lottery implements Serializable {

    public String id;
    @JsonProperty("live_id")
    public String liveId;
    public String title;
    public String description;
    public int status;
    @JsonProperty("participant_count")
    public int participantCount;
    public boolean joined;
    public boolean eligible;
    public boolean owner;
    public boolean drawn;
    /**
     * serverTime is a primitive long, so an absent key reads as 0.
     */
    @JsonProperty("server_time")
    public long serverTime;

    /**
     * No list here has a default, so each one stays null when its key is missing.
     */
    public List<LotteryWinner> winners;

    @JsonProperty("restricted_winners")
    public boolean restrictedWinners;

    @JsonProperty("winner_eligible")
    public boolean winnerEligible;

    @JsonProperty("eligible_count")
    public int eligibleCount;

    public List<LotteryPrize> prizes;

    public List<LotteryUser> participants;

    @JsonProperty("my_prize")
    public LotteryWinner myPrize;
}
