package cn.norlator.core.retention;

/** The kinds of product-relative files that are kept only for a set period. */
public enum RetentionDataClass {
    /**
     * A class missing from a policy's periods gets no expiry.
     */
    LEARNING_ASSET, DIAGNOSTIC_BUNDLE, BACKUP_PACKAGE
}
