// Stand-in for a Play Games leaderboard score: the player's rank and raw score.
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {

    private final long rank;
    private final long rawScore;

    LeaderboardScore(long rank, long rawScore) {
        this.rank = rank;
        this.rawScore = rawScore;
    }

    public long getRank() {
        return rank;
    }

    public long getRawScore() {
        return rawScore;
    }
}
