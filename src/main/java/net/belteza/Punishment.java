/*
 * An immutable stored punishment whose optional expiry is an epoch-millisecond timestamp.
 */
package net.belteza;

public record Punishment(long id, String type, String playerUuid, String playerName, String address, String executor,
                         String reason, long createdAt, Long expiresAt, boolean active, boolean ipBased,
                         boolean silent, String serverScope, String serverOrigin, String removedBy,
                         String removalReason, Long removedAt, String templateName, int templateStep) {
    /**
     * Independent of active: a punishment can still be flagged active once its end passes.
     */
    public boolean expired() { return expiresAt != null && expiresAt <= System.currentTimeMillis(); }
    public boolean permanent() { return expiresAt == null; }
}
