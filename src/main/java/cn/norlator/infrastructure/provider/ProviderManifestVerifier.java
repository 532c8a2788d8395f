/*
 * Accepts a signed manifest only if its Ed25519 signature over the raw payload holds and the
 * decoded manifest is unexpired, not published too far ahead, not older than a given version and
 * not demanding a newer app version. Every rejection surfaces as ManifestVerificationException.
 */
package cn.norlator.infrastructure.provider;

import cn.norlator.core.provider.ProviderManifest;

import java.security.PublicKey;
import java.security.Signature;
import java.time.Clock;
import java.time.Instant;

public final class ProviderManifestVerifier {
    private final PublicKey publicKey;
    private final ProviderManifestCodec codec;
    private final Clock clock;
    private final String appVersion;

    public ProviderManifestVerifier(
            PublicKey publicKey, ProviderManifestCodec codec, Clock clock, String appVersion) {
        this.publicKey = publicKey; this.codec = codec; this.clock = clock; this.appVersion = appVersion;
    }

    public ProviderManifest verify(SignedManifest signed, long minimumAcceptedVersion) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            // The signature is checked before decoding, so the codec only parses bytes that the
            // public key has signed.
            verifier.update(signed.payload());
            if (!verifier.verify(signed.signature())) {
                throw new ManifestVerificationException("manifest signature is invalid"); }
            ProviderManifest manifest = codec.decode(signed.payload());
            Instant now = Instant.now(clock);
            if (!manifest.expiresAt().isAfter(now)) {
                throw new ManifestVerificationException("manifest is expired"); }
            // A publication time up to 300 seconds ahead of the clock is tolerated, while an
            // expiry equal to now already counts as expired.
            if (manifest.publishedAt().isAfter(now.plusSeconds(300))) {
                throw new ManifestVerificationException("manifest publication time is in the future"); }
            if (manifest.version() < minimumAcceptedVersion) {
                throw new ManifestVerificationException("manifest rollback is not allowed"); }
            if (compareVersion(appVersion, manifest.minimumAppVersion()) < 0) {
                throw new ManifestVerificationException("application version is below manifest minimum"); }
            return manifest;
        } catch (ManifestVerificationException expected) {
            throw expected;
        } catch (Exception failure) {
            throw new ManifestVerificationException("manifest verification failed", failure);
        }
    }

    /**
     * Compares dot-separated versions numerically, dropping each segment's text from its first
     * non-digit on and padding the shorter side with zeros: 1.10 beats 1.9, 2.0-beta equals 2, and
     * 1.2 equals 1.2.0. A segment that starts with a non-digit makes parseInt throw.
     */
    static int compareVersion(String left, String right) {
        String[] a = left.split("\\."); String[] b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int av = i < a.length ? Integer.parseInt(a[i].replaceAll("[^0-9].*$", "")) : 0;
            int bv = i < b.length ? Integer.parseInt(b[i].replaceAll("[^0-9].*$", "")) : 0;
            if (av != bv) { return Integer.compare(av, bv); }
        }
        return 0;
    }
}
