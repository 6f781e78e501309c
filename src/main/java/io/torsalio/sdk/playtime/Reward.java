/*
 * Holds one pending reward as two BigDecimal amounts, a USD value and a reward value. TorsaLio
 * scales both to four decimal places before passing a Reward to the RewardListener.
 */
package io.torsalio.sdk.playtime;

import java.math.BigDecimal;

public class Reward {
    BigDecimal usdReward;
    BigDecimal reward;

    public Reward(BigDecimal usdReward, BigDecimal reward) {
        this.usdReward = usdReward;
        this.reward = reward;
    }

    public BigDecimal getUsdReward() {
        return usdReward;
    }

    public void setUsdReward(BigDecimal usdReward) {
        this.usdReward = usdReward;
    }

    public BigDecimal getReward() {
        return reward;
    }

    public void setReward(BigDecimal reward) {
        this.reward = reward;
    }
}
