// Stand-in for Play Games' achievements API: each player gets the achievements defined in
// achievements.csv (id, name, XP, steps) and changes them by unlock, increment and setSteps.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class Achievements {

    public static class LoadAchievementsResult extends Result {
        private final AchievementBuffer achievements;

        LoadAchievementsResult(AchievementBuffer achievements) {
            super(0);
            this.achievements = achievements;
        }

        public AchievementBuffer getAchievements() {
            return achievements;
        }
    }

    private final Map<GoogleApiClient, Map<String, Achievement>> players = new WeakHashMap<GoogleApiClient, Map<String, Achievement>>();

    private synchronized Map<String, Achievement> of(GoogleApiClient client) {
        if (!players.containsKey(client)) {
            Map<String, Achievement> defined = new LinkedHashMap<String, Achievement>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    Achievements.class.getResourceAsStream("achievements.csv"), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.startsWith("#")) {
                        String[] f = line.split(",");
                        defined.put(f[0], new Achievement(f[0], f[1], Long.parseLong(f[2]), Integer.parseInt(f[3])));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            players.put(client, defined);
        }
        return players.get(client);
    }

    /**
     * forceReload is ignored, so each load returns the live in-memory state, where the library may
     * serve cached data when the flag is false.
     */
    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(
                new AchievementBuffer(new ArrayList<Achievement>(of(client).values()))));
    }

    /**
     * An id not in achievements.csv throws NullPointerException here, where the library reports it
     * through a returned result's status.
     */
    public synchronized void unlockImmediate(GoogleApiClient client, String id) {
        of(client).get(id).unlock();
    }

    public synchronized void incrementImmediate(GoogleApiClient client, String id, int numSteps) {
        Achievement achievement = of(client).get(id);
        achievement.setSteps(achievement.getCurrentSteps() + numSteps);
    }

    public synchronized void setSteps(GoogleApiClient client, String id, int numSteps) {
        of(client).get(id).setSteps(numSteps);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
