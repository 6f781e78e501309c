/*
 * Implemented by the host app; the reward poller calls it once for each non-zero pending reward.
 */
package io.torsalio.sdk.playtime.listener;

import io.torsalio.sdk.playtime.Reward;

public interface RewardListener {
    void onRewardReceive(Reward reward);
}
