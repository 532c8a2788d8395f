package cn.norlator.core.student;

/** One encrypted copy of a file's bytes, shared by every asset with the same SHA-256. */
public record AssetBlob(String id, String sha256, long size, String encryptedRelativePath, String mediaType,
        int keyVersion, boolean deleted) {
}
