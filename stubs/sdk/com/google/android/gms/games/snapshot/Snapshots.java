// Stand-in for Play Games' saved games API, kept in memory per client. A commit made from an older
// version than the stored one becomes a conflict that the next open reports, oldest first, until
// each is resolved.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Snapshots {

    public static class OpenSnapshotResult extends Result {
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot) {
            super(statusCode);
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }

        /**
         * In this stub the conflict ID is just the snapshot's unique name, and resolveConflict
         * looks the save up by it, whereas Play Games issues a separate ID for each conflict.
         */
        public String getConflictId() {
            return snapshot.getMetadata().getUniqueName();
        }
    }

    public static class CommitSnapshotResult extends Result {
        CommitSnapshotResult(int statusCode) {
            super(statusCode);
        }
    }

    private static class Saved {
        Snapshot stored;
        final List<Snapshot> conflicts = new ArrayList<Snapshot>();
    }

    private final Map<GoogleApiClient, Map<String, Saved>> players = new WeakHashMap<GoogleApiClient, Map<String, Saved>>();
    private long lastModified = 0;

    private Map<String, Saved> saved(GoogleApiClient client) {
        if (!players.containsKey(client)) {
            players.put(client, new HashMap<String, Saved>());
        }
        return players.get(client);
    }

    private static Snapshot copy(Snapshot snapshot) {
        return new Snapshot(snapshot.getMetadata(), snapshot.getSnapshotContents().data, snapshot.version);
    }

    private OpenSnapshotResult open(Saved saved) {
        if (!saved.conflicts.isEmpty()) {
            return new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, copy(saved.stored), copy(saved.conflicts.get(0)));
        }
        return new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, copy(saved.stored), null);
    }

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
        Saved saved = saved(client).get(fileName);
        if (saved == null && !createIfNotFound) {
            return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null));
        }
        if (saved == null) {
            saved = new Saved();
            saved.stored = new Snapshot(new SnapshotMetadata(fileName, null, 0, 0, null), new byte[0], 0);
            saved(client).put(fileName, saved);
        }
        return new PendingResult<OpenSnapshotResult>(open(saved));
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change) {
        Saved saved = saved(client).get(snapshot.getMetadata().getUniqueName());
        SnapshotMetadata old = snapshot.getMetadata();
        lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
        // The cover image is never stored: its URL becomes "cover:" plus the name, whereas Play
        // Games uploads the bitmap and serves its own URL.
        SnapshotMetadata metadata = new SnapshotMetadata(old.getUniqueName(),
                change.description != null ? change.description : old.getDescription(), lastModified,
                change.playedTimeMillis != null ? change.playedTimeMillis : old.getPlayedTime(),
                change.coverImage != null ? "cover:" + old.getUniqueName() : old.getCoverImageUrl());
        Snapshot committed = new Snapshot(metadata, snapshot.getSnapshotContents().data, saved.stored.version + 1);
        if (snapshot.version == saved.stored.version) {
            saved.stored = committed;
        } else {
            saved.conflicts.add(committed);
        }
        return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(GamesStatusCodes.STATUS_OK));
    }

    /** An opened snapshot holds nothing here, so closing it without a commit changes nothing. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    }

    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
            Snapshot snapshot) {
        Saved saved = saved(client).get(conflictId);
        saved.conflicts.remove(0);
        saved.stored = new Snapshot(snapshot.getMetadata(), snapshot.getSnapshotContents().data, saved.stored.version + 1);
        return new PendingResult<OpenSnapshotResult>(open(saved));
    }
}
