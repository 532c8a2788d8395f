/*
 * Decrypts an encrypted asset into a fresh, randomly named directory under a root, restricts the
 * copy, and returns a 48-character hex id tied to an expiring lease. stage creates the copy and
 * the lease. resolveForJavaParser turns a live id back into a path inside the root. consume or
 * close deletes the copy and its directory. cleanupExpired works from the disk alone, removing
 * staged directories by modification time whether or not a lease still names them, and it runs
 * once at construction.
 */
package cn.norlator.infrastructure.processing;

import cn.norlator.infrastructure.backup.EncryptedAssetStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StagedInputService implements AutoCloseable {
    private final Path root;
    private final EncryptedAssetStore assets;
    private final SecureRandom random;
    /**
     * Leases are keyed by staged id; the concurrent map lets stage, resolve and consume run on
     * separate threads without extra locking.
     */
    private final Map<String, Lease> leases = new ConcurrentHashMap<>();

    public StagedInputService(Path root, EncryptedAssetStore assets,
                              SecureRandom random) throws Exception {
        // Normalizing once lets resolveForJavaParser check containment with a plain startsWith
        // against the root.
        this.root = root.toAbsolutePath().normalize();
        this.assets = assets;
        this.random = random;
        Files.createDirectories(this.root);
        // A zero minimum age puts the cutoff at now, so directories already under the root are
        // removed; the lease map is still empty, so none of them could be resolved.
        cleanupExpired(Duration.ZERO);
    }

    public String stage(String encryptedRelativePath, String originalName,
                        Duration ttl) throws Exception {
        // The ttl must be greater than zero and at most one hour: thirty minutes passes, while
        // zero, a negative value or ninety minutes is rejected.
        if (ttl == null || ttl.isNegative() || ttl.isZero()
                || ttl.compareTo(Duration.ofHours(1)) > 0) {
            throw new IllegalArgumentException("staging ttl is invalid");
        }
        // 24 random bytes format to 48 lowercase hex characters, exactly the shape requireId
        // accepts.
        byte[] idBytes = new byte[24];
        random.nextBytes(idBytes);
        String id = HexFormat.of().formatHex(idBytes);
        String suffix = safeSuffix(originalName);
        Path directory = root.resolve(id);
        Path target = directory.resolve("input" + suffix);
        Files.createDirectory(directory);
        try {
            assets.decryptCopy(encryptedRelativePath, target);
            restrict(directory, target);
            // The lease is recorded only after the copy and the restriction succeed, so a failed
            // stage never leaves an id that resolves.
            leases.put(id, new Lease(target, Instant.now().plus(ttl)));
            return id;
        } catch (Exception failure) {
            // On any failure the partial copy and its directory are removed before rethrowing.
            Files.deleteIfExists(target);
            Files.deleteIfExists(directory);
            throw failure;
        }
    }

    public Path resolveForJavaParser(String stagedInputId) {
        Lease lease = leases.get(requireId(stagedInputId));
        // An unknown id and an expired one fail the same way; the expired lease stays in the map
        // until it is consumed or closed.
        if (lease == null || Instant.now().isAfter(lease.expiresAt())) {
            throw new IllegalArgumentException("staged input expired");
        }
        Path resolved = lease.path().toAbsolutePath().normalize();
        if (!resolved.startsWith(root)) {
            throw new SecurityException("staged input escaped root");
        }
        return resolved;
    }

    public void consume(String stagedInputId) throws Exception {
        // The lease is removed before any deletion, so when two callers consume the same id, only
        // the one that gets the lease back deletes files; the other gets null and does nothing.
        Lease lease = leases.remove(requireId(stagedInputId));
        if (lease != null) {
            removeLease(lease);
        }
    }

    public int cleanupExpired(Duration minimumAge) throws Exception {
        // Directories modified after the cutoff are kept. With a one-hour minimum age, a directory
        // modified thirty minutes ago is skipped and one modified two hours ago is removed.
        Instant cutoff = Instant.now().minus(minimumAge);
        int removed = 0;
        if (!Files.isDirectory(root)) {
            return 0;
        }
        try (var directories = Files.list(root)) {
            for (Path directory : directories.toList()) {
                if (!Files.isDirectory(directory)
                        || Files.getLastModifiedTime(directory).toInstant()
                        .isAfter(cutoff)) {
                    continue;
                }
                try (var files = Files.list(directory)) {
                    for (Path file : files.toList()) {
                        // A left-over copy is still read-only from restrict, which blocks its
                        // deletion on Windows.
                        file.toFile().setWritable(true, false);
                        Files.deleteIfExists(file);
                    }
                }
                Files.deleteIfExists(directory);
                removed++;
            }
        }
        return removed;
    }

    @Override
    public void close() {
        // The loop runs over a snapshot because consume removes entries from the map. Exceptions
        // are swallowed so that one failed deletion does not stop the rest.
        for (String id : List.copyOf(leases.keySet())) {
            try {
                consume(id);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Clears write permission on the file and, where the file system supports ACLs, replaces the
     * directory and file ACLs with one entry granting the current user every permission, so the file
     * keeps no inherited entry. Without ACL support only the write flag is changed.
     */
    private static void restrict(Path directory, Path file) throws Exception {
        file.toFile().setWritable(false, false);
        AclFileAttributeView view = Files.getFileAttributeView(
                directory, AclFileAttributeView.class);
        if (view == null) {
            return;
        }
        UserPrincipalLookupService lookup = directory.getFileSystem()
                .getUserPrincipalLookupService();
        UserPrincipal current = lookup.lookupPrincipalByName(
                System.getProperty("user.name"));
        AclEntry ownerOnly = AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(current)
                .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                .build();
        view.setAcl(List.of(ownerOnly));
        Files.getFileAttributeView(file, AclFileAttributeView.class).setAcl(List.of(ownerOnly));
    }

    private static String safeSuffix(String name) {
        // Only the last extension is kept, lowercased, and only when it is one to ten letters or
        // digits. "Notes.PDF" gives ".pdf" and "a.tar.gz" gives ".gz". A null name, "readme" or
        // "x.my-ext" gives an empty suffix.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String suffix = dot < 0 ? "" : name.substring(dot).toLowerCase();
        return suffix.matches("\\.[a-z0-9]{1,10}") ? suffix : "";
    }

    private static String requireId(String value) {
        // Malformed ids, including null, are rejected before the map lookup, with a message
        // distinct from the one for an unknown or expired id.
        if (value == null || !value.matches("[a-f0-9]{48}")) {
            throw new IllegalArgumentException("invalid staged input id");
        }
        return value;
    }

    private void removeLease(Lease lease) throws Exception {
        // Write permission cleared by restrict is restored first so the file can be deleted; the
        // emptied staging directory is then removed.
        lease.path().toFile().setWritable(true, false);
        Files.deleteIfExists(lease.path());
        Files.deleteIfExists(lease.path().getParent());
    }

    /**
     * Holds the staged copy's path and the instant after which the id no longer resolves.
     */
    private record Lease(Path path, Instant expiresAt) {
    }
}
