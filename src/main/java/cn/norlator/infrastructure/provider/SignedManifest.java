/*
 * Pairs manifest bytes with their signature, cloning both arrays when built and whenever read.
 */
package cn.norlator.infrastructure.provider;

public record SignedManifest(byte[] payload, byte[] signature) {
    public SignedManifest { payload = payload.clone(); signature = signature.clone(); }
    @Override public byte[] payload() { return payload.clone(); }
    @Override public byte[] signature() { return signature.clone(); }
}
