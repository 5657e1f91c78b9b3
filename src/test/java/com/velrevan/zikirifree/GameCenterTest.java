/*
 * Exercises GameCenter's sign-in, leaderboard, achievement, screen and cloud-save calls from a
 * started AppActivity. Each test calls a static GameCenter method, then waits with awaitCall for
 * the exact string that should appear in NativeGame.calls, and clears the list before the next
 * wait. Screens are checked through Robolectric's record of activities started for result.
 * Saved-game conflicts come from committing several copies of one snapshot on a background thread.
 * Order matters: sign-in must settle before other calls, and each expected call must be cleared
 * before the next is awaited.
 */
package com.velrevan.zikirifree;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.Test;

import standin.NativeGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameCenterTest extends HostTest {

    /**
     * Sign-in finishes through work queued on the main looper, so settle lets it run before a test
     * relies on being signed in.
     */
    void signIn() throws Exception {
        GameCenter.signIn();
        settle();
    }

    /**
     * awaitCall matches only a prefix, so the assert checks the whole string. Clearing matters
     * because awaitCall scans the whole list: the second cloudLoad in
     * cloudLoadWithoutSnapshotMigratesSlotZero expects the same text as the first and would
     * otherwise match the stale one.
     */
    void awaitAndClear(String call) throws Exception {
        assertEquals(call, awaitCall(call));
        NativeGame.calls.clear();
    }

    /**
     * Commits texts v0 to vN to Snapshot-0, each from the same version: all but v0 conflict. Runs off
     * the main thread, where await() is refused.
     */
    void commitConflicting(final int conflicts) throws InterruptedException {
        final GoogleApiClient client = activity.getGoogleApiClient();
        Thread other = new Thread() {
            @Override
            public void run() {
                // Every copy is opened before any is committed, so all of them start from the same
                // version. Committing each copy straight after opening it would let the next open
                // see the newer version, and no conflict would arise.
                Snapshot[] opened = new Snapshot[conflicts + 1];
                for (int i = 0; i <= conflicts; i++) {
                    opened[i] = Games.Snapshots.open(client, "Snapshot-0", true).await().getSnapshot();
                }
                for (int i = 0; i <= conflicts; i++) {
                    opened[i].getSnapshotContents().writeBytes(("v" + i).getBytes());
                    // The commit results are never awaited, so join only ensures that every commit
                    // has been issued.
                    Games.Snapshots.commitAndClose(client, opened[i], SnapshotMetadataChange.EMPTY_CHANGE);
                }
            }
        };
        other.start();
        other.join();
    }

    @Test
    public void signInAndOut() throws Exception {
        assertFalse(GameCenter.isSignedIn());
        signIn();
        assertTrue(GameCenter.isSignedIn());
        // Signing out is also asynchronous, hence the settle before the check.
        GameCenter.signOut();
        settle();
        assertFalse(GameCenter.isSignedIn());
    }

    @Test
    public void leaderboardKeepsTheBestScoreAndRanksIt() throws Exception {
        signIn();
        // The 80 comes after the 120 but the rank still reports 120 at position 1, so the lower
        // score does not replace the higher one.
        GameCenter.submitScore("leaderboard_zikr", 120);
        GameCenter.submitScore("leaderboard_zikr", 80);
        GameCenter.getRank("leaderboard_zikr");
        awaitAndClear("cplusCallgetRankMethod(1, 120)");
        GameCenter.getRank("leaderboard_never_scored");
        awaitAndClear("cplusCallgetRankMethod(-1, -1)");
    }

    @Test
    public void achievementsXpCountsOnlyUnlockedOnesAndResetSetsOneStep() throws Exception {
        signIn();
        GameCenter.unlockAchievement("achievement_first_zikr");
        // The expected 150 counts only achievements that ended unlocked; 999 increments leave
        // achievement_thousand_zikr adding nothing.
        GameCenter.incrementAchievement("achievement_ten_sessions", 10);
        GameCenter.incrementAchievement("achievement_thousand_zikr", 999);
        GameCenter.revealAchievement();
        awaitAndClear("cplusCallrevealAchievementMethod(150)");
        // After the reset, the same query expects 50, not 0.
        GameCenter.resetAchievement();
        settle();
        GameCenter.revealAchievement();
        awaitAndClear("cplusCallrevealAchievementMethod(50)");
    }

    @Test
    public void screensStartForResultWithTheirRequestCodes() throws Exception {
        signIn();
        GameCenter.showAchievements();
        GameCenter.showLeaderboards();
        GameCenter.showLeaderboard("leaderboard_zikr");
        settle();
        // Each read removes one recorded start, so the three asserts together prove that all three
        // screens were started, with codes 10000 to 10002.
        assertEquals(10002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(10001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(10000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void cloudSaveAndLoadSnapshot() throws Exception {
        signIn();
        GameCenter.cloudSave("beads=33");
        awaitAndClear("cplusCallCloudCallback(1, saved_games_update_success)");
        GameCenter.cloudLoad();
        awaitAndClear("cplusCallCloudCallback(1, beads=33)");
    }

    @Test
    public void cloudLoadWithoutSnapshotMigratesSlotZero() throws Exception {
        signIn();
        // With neither a snapshot nor an old save, the load reports 0 and Fail.
        GameCenter.cloudLoad();
        awaitAndClear("cplusCallCloudCallback(0, Fail)");
        GameCenter.cloudSave_old("beads=7");
        awaitAndClear("cplusCallCloudCallback(1, Success)");
        // The first cloudLoad after an old-slot save already returns its text. The repeat returns
        // the same, so the migrated data stays in place.
        GameCenter.cloudLoad();
        awaitAndClear("cplusCallCloudCallback(1, beads=7)");
        GameCenter.cloudLoad();
        awaitAndClear("cplusCallCloudCallback(1, beads=7)");
    }

    @Test
    public void conflictsResolveToTheNewerSnapshotAndGiveUpAfterThree() throws Exception {
        signIn();
        commitConflicting(2);
        GameCenter.cloudLoad();
        awaitAndClear("cplusCallCloudCallback(1, v2)");
        // This round starts from the snapshot that now holds v2. Three conflicting commits make
        // the load report failure instead of a resolved text.
        commitConflicting(3);
        GameCenter.cloudLoad();
        awaitAndClear("cplusCallCloudCallback(0, saved_games_load_failure)");
    }

    @Test
    public void oldCloudSaveLoadAndDelete() throws Exception {
        signIn();
        GameCenter.cloudLoad_old();
        awaitAndClear("cplusCallCloudCallback(-2, )");
        GameCenter.cloudSave_old("beads=1");
        awaitAndClear("cplusCallCloudCallback(1, Success)");
        GameCenter.cloudLoad_old();
        awaitAndClear("cplusCallCloudCallback(1, beads=1)");
        // cloudSave_oldDelete writes to the snapshot and clears the old slot. So cloudLoad_old
        // again reports -2, while cloudLoad returns beads=2.
        GameCenter.cloudSave_oldDelete("beads=2");
        awaitAndClear("cplusCallCloudCallback(1, saved_games_update_success)");
        GameCenter.cloudLoad_old();
        awaitAndClear("cplusCallCloudCallback(-2, )");
        GameCenter.cloudLoad();
        awaitAndClear("cplusCallCloudCallback(1, beads=2)");
        GameCenter.cloudSave_old("");
        awaitAndClear("cplusCallCloudCallback(0, Error : no data)");
    }

    @Test
    public void signedOutCallsAreDroppedOrReportFailure() throws Exception {
        // While signed out, these three calls report nothing to native code and start no screen.
        GameCenter.unlockAchievement("achievement_first_zikr");
        GameCenter.submitScore("leaderboard_zikr", 5);
        GameCenter.showAchievements();
        GameCenter.getRank("leaderboard_zikr");
        awaitAndClear("cplusCallgetRankMethod(-1, -1)");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        GameCenter.cloudSave("x");
        awaitAndClear("cplusCallCloudCallback(0, Error : sign in!)");
        GameCenter.cloudLoad_old();
        awaitAndClear("cplusCallCloudCallback(0, Error : sign in!)");
        GameCenter.cloudSave_old("x");
        // This error text has no "!", unlike the two before it, and the comparison is exact.
        awaitAndClear("cplusCallCloudCallback(0, Error : sign in)");

        signIn();
        // The score and the unlock sent while signed out were dropped, so even after sign-in the
        // rank stays -1 and the XP is 0.
        GameCenter.getRank("leaderboard_zikr");
        awaitAndClear("cplusCallgetRankMethod(-1, -1)");
        GameCenter.revealAchievement();
        awaitAndClear("cplusCallrevealAchievementMethod(0)");
    }
}
