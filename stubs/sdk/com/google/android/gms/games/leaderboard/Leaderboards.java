// Stand-in for Play Games' leaderboards API: keeps each player's best score per leaderboard in
// memory. The player is alone on it, so a kept score ranks first.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class Leaderboards {

    public static class LoadPlayerScoreResult extends Result {
        private final LeaderboardScore score;

        LoadPlayerScoreResult(LeaderboardScore score) {
            super(0);
            this.score = score;
        }

        public LeaderboardScore getScore() {
            return score;
        }
    }

    private final Map<GoogleApiClient, Map<String, Long>> best = new WeakHashMap<GoogleApiClient, Map<String, Long>>();

    private Map<String, Long> best(GoogleApiClient client) {
        if (!best.containsKey(client)) {
            best.put(client, new HashMap<String, Long>());
        }
        return best.get(client);
    }

    public synchronized void submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
        Long kept = best(client).get(leaderboardId);
        if (kept == null || score > kept) {
            best(client).put(leaderboardId, score);
        }
    }

    /**
     * span and leaderboardCollection are ignored: every call gets the best score ever kept at rank
     * 1, where the library answers for the asked time span and collection.
     */
    public synchronized PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
            String leaderboardId, int span, int leaderboardCollection) {
        Long kept = best(client).get(leaderboardId);
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult(kept == null ? null : new LeaderboardScore(1, kept)));
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId);
    }
}
