// Stand-in for a Play Games achievement: one of those defined in achievements.csv, with this
// player's steps and state.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String achievementId;
    private final String name;
    private final long xpValue;
    private final int totalSteps;
    private int currentSteps = 0;
    private int state = STATE_REVEALED;

    Achievement(String achievementId, String name, long xpValue, int totalSteps) {
        this.achievementId = achievementId;
        this.name = name;
        this.xpValue = xpValue;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public String getName() {
        return name;
    }

    public long getXpValue() {
        return xpValue;
    }

    public int getState() {
        return state;
    }

    void unlock() {
        currentSteps = totalSteps;
        state = STATE_UNLOCKED;
    }

    /** Steps count for incremental achievements only; all of them unlock it. */
    void setSteps(int steps) {
        if (totalSteps > 0) {
            currentSteps = Math.max(0, Math.min(steps, totalSteps));
            state = currentSteps == totalSteps ? STATE_UNLOCKED : STATE_REVEALED;
        }
    }

    int getCurrentSteps() {
        return currentSteps;
    }
}
