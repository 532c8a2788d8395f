package cn.norlator.infrastructure.security;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretStoreHealth;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Windows Credential Manager implementation backed by JNA and the {@code CredWriteW},
 * {@code CredReadW}, and {@code CredDeleteW} functions. The credential blob is bounded to 2.5 KiB and
 * temporary buffers are zeroed after every operation.
 */
public final class WindowsCredentialManagerSecretStore implements SecretStore {
    private static final int CRED_TYPE_GENERIC = 1;
    private static final int CRED_PERSIST_LOCAL_MACHINE = 2;
    private static final int ERROR_NOT_FOUND = 1168;
    /** Largest UTF-8 encoded secret accepted for a generic credential blob. */
    private static final int MAX_GENERIC_BLOB_BYTES = 5 * 512;

    private final CredentialApi api;
    private final boolean windows;

    public WindowsCredentialManagerSecretStore() {
        final String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        this.windows = osName.contains("windows");
        // On other systems the library is never loaded and api stays null; every operation calls
        // requireAvailable before touching it.
        this.api = this.windows ? Native.load("Advapi32", CredentialApi.class, W32APIOptions.UNICODE_OPTIONS) : null;
    }

    /** Reports whether the store can be used on this operating system. */
    @Override
    public SecretStoreHealth health() {
        return this.windows
                ? SecretStoreHealth.healthy()
                : SecretStoreHealth.unavailable("Windows Credential Manager is unavailable on this operating system");
    }

    /** Stores one generic credential as local-machine scoped and immediately clears temporary buffers. */
    @Override
    public void write(final SecretTarget target, final SecretValue secret) {
        this.requireAvailable();
        final char[] characters = secret.copy();
        byte[] bytes = null;
        Memory blob = null;
        try {
            // This builds an intermediate String that cannot be cleared; only the char and byte
            // arrays are zeroed below.
            bytes = new String(characters).getBytes(StandardCharsets.UTF_8);
            // The limit is checked on UTF-8 bytes, so a secret of fewer than 2,560 characters can
            // still exceed it when characters encode to several bytes.
            if (bytes.length > MAX_GENERIC_BLOB_BYTES) {
                throw new IllegalArgumentException("secret exceeds the Windows generic credential limit");
            }
            // At least one byte is allocated because a Memory of size zero cannot be created; an
            // empty secret still sends a blob size of 0.
            blob = new Memory(Math.max(1, bytes.length));
            blob.write(0, bytes, 0, bytes.length);

            final Credential credential = new Credential();
            credential.Flags = 0;
            credential.Type = CRED_TYPE_GENERIC;
            credential.TargetName = new WString(target.targetName());
            credential.CredentialBlobSize = bytes.length;
            credential.CredentialBlob = blob;
            credential.Persist = CRED_PERSIST_LOCAL_MACHINE;
            credential.UserName = new WString(target.profileId());
            // This copies the Java fields into native memory; without it CredWriteW would read
            // stale contents.
            credential.write();

            if (!this.api.CredWriteW(credential, 0)) {
                // getLastError is read right after the failing call, before any other native call
                // can overwrite it.
                throw unavailableWithCode("credential write failed", Native.getLastError());
            }
        } finally {
            Arrays.fill(characters, '\0');
            if (bytes != null) {
                Arrays.fill(bytes, (byte) 0);
            }
            if (blob != null) {
                // This zeroes the native copy of the secret once Windows has taken its own copy.
                blob.clear();
            }
        }
    }

    /** Reads the generic credential, returns a detached value, and frees the native buffer. */
    @Override
    public Optional<SecretValue> read(final SecretTarget target) {
        this.requireAvailable();
        final PointerByReference returned = new PointerByReference();
        if (!this.api.CredReadW(new WString(target.targetName()), CRED_TYPE_GENERIC, 0, returned)) {
            final int error = Native.getLastError();
            // A missing credential is reported as empty rather than as an unavailable store.
            if (error == ERROR_NOT_FOUND) {
                return Optional.empty();
            }
            throw unavailableWithCode("credential read failed", error);
        }
        final Pointer pointer = returned.getValue();
        byte[] bytes = null;
        char[] characters = null;
        try {
            final Credential credential = new Credential(pointer);
            // The blob is copied out before CredFree, because the pointer is invalid once the
            // native buffer is freed.
            // An empty secret comes back as a null blob pointer.
            bytes = credential.CredentialBlobSize == 0
                    ? new byte[0] : credential.CredentialBlob.getByteArray(0, credential.CredentialBlobSize);
            characters = new String(bytes, StandardCharsets.UTF_8).toCharArray();
            // The arrays are cleared in finally right after this, so SecretValue must hold its own
            // copy of the characters for the returned value to survive.
            return Optional.of(new SecretValue(characters));
        } finally {
            if (bytes != null) {
                Arrays.fill(bytes, (byte) 0);
            }
            if (characters != null) {
                Arrays.fill(characters, '\0');
            }
            // CredFree runs even when decoding fails, so the buffer allocated by CredReadW is
            // always released.
            this.api.CredFree(pointer);
        }
    }

    /**
     * Deletes a credential; an absent entry is not an error.
     *
     * @return {@code true} only when an entry was actually deleted
     */
    public boolean delete(final SecretTarget target) {
        this.requireAvailable();
        // A zero flags argument and the generic type must match how write stored the entry, or the
        // lookup misses it.
        if (this.api.CredDeleteW(new WString(target.targetName()), CRED_TYPE_GENERIC, 0)) {
            return true;
        }
        final int error = Native.getLastError();
        if (error == ERROR_NOT_FOUND) {
            return false;
        }
        throw unavailableWithCode("credential delete failed", error);
    }

    private void requireAvailable() {
        if (!this.windows) {
            throw new SecretStoreUnavailableException(this.health().safeReason());
        }
    }

    private static SecretStoreUnavailableException unavailableWithCode(
            final String operation, final int code) {
        return new SecretStoreUnavailableException(operation + " (Windows error " + code + ")");
    }

    private interface CredentialApi extends StdCallLibrary {
        boolean CredWriteW(Credential credential, int flags);

        boolean CredReadW(WString targetName, int type, int flags, PointerByReference credential);

        boolean CredDeleteW(WString targetName, int type, int flags);

        void CredFree(Pointer credential);
    }

    /** The Windows {@code CREDENTIALW} field order used by the JNA call. */
    @Structure.FieldOrder({
        "Flags", "Type", "TargetName", "Comment", "LastWritten",
        "CredentialBlobSize", "CredentialBlob", "Persist", "AttributeCount",
        "Attributes", "TargetAlias", "UserName"
    })
    public static final class Credential extends Structure {
        public int Flags;
        public int Type;
        public WString TargetName;
        public WString Comment;
        public FileTime LastWritten;
        public int CredentialBlobSize;
        public Pointer CredentialBlob;
        public int Persist;
        public int AttributeCount;
        public Pointer Attributes;
        public WString TargetAlias;
        public WString UserName;

        public Credential() {
            super();
        }

        public Credential(final Pointer pointer) {
            super(pointer);
            this.read();
        }

        @Override
        protected List<String> getFieldOrder() {
            // This list must stay identical to the FieldOrder annotation and to the native
            // CREDENTIALW layout; a mismatch shifts every later field.
            return List.of(
                    "Flags", "Type", "TargetName", "Comment", "LastWritten",
                    "CredentialBlobSize", "CredentialBlob", "Persist", "AttributeCount",
                    "Attributes", "TargetAlias", "UserName");
        }
    }

    /** Matches the Windows {@code FILETIME} layout required by the credential structure. */
    @Structure.FieldOrder({"low", "high"})
    public static final class FileTime extends Structure {
        // FILETIME is two 32-bit halves, so LastWritten takes 8 bytes and keeps the later offsets
        // aligned with the native structure.
        public int low;
        public int high;
    }
}
