package com.dp4500.wsserver;

import java.util.UUID;

public class ProtocolState {
    private volatile String userId;
    private volatile String claimedOwnerUserId;

    /**
     * The random UUID is created once and reused for the lifetime of this instance.
     */
    public synchronized String getOrCreateUserId() {
        if (userId == null) {
            userId = UUID.randomUUID().toString();
        }
        return userId;
    }

    public synchronized String getUserId() {
        return userId;
    }

    /**
     * Claims ownership of this server for a client using its userId.
     * Returns true only if it matches this server's userId.
     */
    public synchronized boolean claimOwnership(String clientUserId) {
        if (clientUserId == null || clientUserId.isEmpty()) return false;
        // Claiming fails before getOrCreateUserId has run. A repeated claim with the same id
        // succeeds again.
        if (userId == null || !userId.equals(clientUserId)) return false;
        claimedOwnerUserId = clientUserId;
        return true;
    }

    /** Returns true if this userId has claimed ownership. */
    public synchronized boolean isClaimedBy(String clientUserId) {
        // Returns false for null input and before any successful claim.
        return clientUserId != null && clientUserId.equals(claimedOwnerUserId);
    }
}
