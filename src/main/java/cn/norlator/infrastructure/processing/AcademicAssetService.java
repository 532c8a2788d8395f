/*
 * Imports a file or a bounded stream into an encrypted, content-addressed blob store and records a
 * new catalog asset for it. It then parses a staged copy and, depending on media type, asks a
 * multimodal processor for OCR, transcripts or keyframes. Both entry points hash the content,
 * reuse a catalogued blob with that hash or write a new one, then share completeImport.
 * completeImport saves the asset as QUEUED first and writes parts and the final state only through
 * ImportControl, so a cancel that arrives first stops the commit.
 */
package cn.norlator.infrastructure.processing;

import cn.norlator.core.student.AssetBlob;
import cn.norlator.core.student.LearningAsset;
import cn.norlator.infrastructure.backup.EncryptedAssetStore;
import cn.norlator.processing.ExtractedContent;
import cn.norlator.processing.SafeDocumentProcessor;
import cn.norlator.store.AssetCatalogRepository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/// 文件导入：加密入库、暂存解析、按需多模态处理后写入目录。
public final class AcademicAssetService implements AutoCloseable {
    /**
     * operationsFor picks from these values and operationsSatisfied checks the output for each
     * one.
     */
    public enum Operation { OCR_CPU, TRANSCRIBE, KEYFRAMES }
    @FunctionalInterface
    public interface MultimodalProcessor {
        /**
         * Gets the staged id rather than a path and returns only the extra parts; an empty list
         * means nothing was added.
         */
        List<ExtractedContent.Part> process(String stagedId, String fileName, List<Operation> operations);
        /**
         * Returns no parts, so every operation requested of it counts as unsatisfied.
         */
        static MultimodalProcessor unavailable() { return (id, name, operations) -> List.of(); }
    }
    /// 同一导入尝试的取消协调器；提交前复查是否已取消。
    public static final class ImportControl {
        /**
         * Guarded by this object's lock and never reset once set.
         */
        private boolean cancelled;
        public synchronized void cancel() { cancelled = true; }
        /**
         * The commit runs on the caller's thread while the lock is held. A cancel that arrives
         * during it therefore waits until it finishes, and after a cancel the commit never runs.
         */
        public synchronized boolean commitIfActive(Runnable commit) { if (cancelled) return false; commit.run(); return true; }
        public synchronized boolean cancelled() { return cancelled; }
    }

    private final Path assetRoot;
    private final AssetCatalogRepository catalog;
    private final EncryptedAssetStore encrypted;
    private final StagedInputService staging;
    private final SafeDocumentProcessor processor;
    private final Clock clock;
    private final MultimodalProcessor multimodal;

    public AcademicAssetService(Path assetRoot, AssetCatalogRepository catalog,
            EncryptedAssetStore encrypted, StagedInputService staging, SafeDocumentProcessor processor, Clock clock) {
        this(assetRoot, catalog, encrypted, staging, processor, clock, MultimodalProcessor.unavailable());
    }
    public AcademicAssetService(Path assetRoot, AssetCatalogRepository catalog,
            EncryptedAssetStore encrypted, StagedInputService staging, SafeDocumentProcessor processor, Clock clock,
            MultimodalProcessor multimodal) {
        // Normalized so that the getRoot and free-space checks in requireOnline see an absolute
        // path.
        this.assetRoot = assetRoot.toAbsolutePath().normalize();
        this.catalog = catalog; this.encrypted = encrypted; this.staging = staging;
        this.processor = processor; this.clock = clock; this.multimodal = multimodal;
    }

    public ImportResult importFile(String courseId, String sourceKind, String stableSourceId, Path source) throws Exception {
        return importFile(courseId, sourceKind, stableSourceId, source, Set.of());
    }
    /// disabled 中的工序不会被执行。
    public ImportResult importFile(String courseId, String sourceKind, String stableSourceId, Path source,
            Set<Operation> disabled) throws Exception {
        // A fresh control that nothing else holds, so callers of this overload cannot cancel.
        return importFile(courseId, sourceKind, stableSourceId, source, disabled, new ImportControl());
    }
    public ImportResult importFile(String courseId, String sourceKind, String stableSourceId, Path source,
            Set<Operation> disabled, ImportControl control) throws Exception {
        // A null control is rejected before any data is written.
        if (control == null) throw new IllegalArgumentException("import control is required");
        requireOnline();
        if (!Files.isRegularFile(source)) throw new IllegalArgumentException("import source is not a file");
        String hash = sha256(source);
        // Blobs are keyed by hash and sharded by its first two hex digits, e.g. hash "3fa9…" goes
        // to "blobs/3f/3fa9….aha".
        String relative = "blobs/" + hash.substring(0, 2) + "/" + hash + ".aha";
        // Known content writes no new encrypted copy. For new content, the AssetBlob built here
        // exists only in memory until completeImport passes it to saveImported.
        var blob = catalog.findBlob(hash).orElse(null);
        if (blob == null) {
            encrypted.encryptCopy(source, relative);
            // The size is read from the source after encryption, and a null probe result falls
            // back to application/octet-stream.
            blob = new AssetBlob("blob-" + hash, hash, Files.size(source), relative,
                    Files.probeContentType(source) == null ? "application/octet-stream" : Files.probeContentType(source),
                    1, false);
        }
        return completeImport(courseId, sourceKind, stableSourceId, source.getFileName().toString(), blob,
                disabled == null ? Set.of() : Set.copyOf(disabled), control);
    }

    public ImportResult importStream(String courseId, String sourceKind, String stableSourceId,
            String originalName, String mediaType, InputStream input, long maximumBytes) throws Exception {
        requireOnline();
        // maximumBytes must be at least 1, and bad arguments are rejected before anything is
        // written.
        if (input == null || originalName == null || originalName.isBlank() || mediaType == null
                || mediaType.isBlank() || maximumBytes < 1)
            throw new IllegalArgumentException("stream import input is invalid");
        // The hash is unknown until the whole stream is read, so the encrypted data first lands
        // under a random incoming name.
        String temporary = "incoming/" + UUID.randomUUID() + ".aha";
        var digest = MessageDigest.getInstance("SHA-256");
        BoundedInputStream length;
        // The payload is closed on every path. Bytes flow from payload through counting and digest
        // into encryptStream, so hash and count cover exactly what was encrypted. Going over the
        // limit throws mid-read, and the catch deletes the temporary file.
        try (var payload = input; var measured = new BoundedInputStream(payload, maximumBytes);
                var hashed = new DigestInputStream(measured, digest)) {
            // Kept outside the try so the byte count can still be read after the streams close.
            length = measured;
            encrypted.encryptStream(hashed, temporary);
        } catch (Exception failure) { encrypted.delete(temporary); throw failure; }
        // The digest is only complete once encryptStream has consumed the whole stream.
        String hash = java.util.HexFormat.of().formatHex(digest.digest());
        String relative = "blobs/" + hash.substring(0, 2) + "/" + hash + ".aha";
        var blob = catalog.findBlob(hash).orElse(null);
        try {
            if (blob == null) {
                // New content moves to its hash path; for duplicate content the temporary copy is
                // deleted and the catalogued blob is reused.
                encrypted.move(temporary, relative);
                blob = new AssetBlob("blob-" + hash, hash, length.count(), relative, mediaType, 1, false);
            } else encrypted.delete(temporary);
            // Stream imports never disable operations and use a control that nothing else can
            // cancel.
            return completeImport(courseId, sourceKind, stableSourceId, originalName, blob, Set.of(),
                    new ImportControl());
        } catch (Exception failure) { encrypted.delete(temporary); throw failure; }
    }

    private ImportResult completeImport(String courseId, String sourceKind, String stableSourceId,
            String originalName, AssetBlob blob, Set<Operation> disabled, ImportControl control) throws Exception {
        // Each call gets a new asset id, so importing identical content twice yields two assets
        // that share one blob.
        String assetId = "asset-" + UUID.randomUUID();
        var now = Instant.now(clock);
        // Title and file name are both the original name, and expiry is twelve calendar months
        // after import, computed in UTC.
        var asset = new LearningAsset(assetId, courseId, sourceKind, stableSourceId,
                originalName, blob.mediaType(), originalName, now, now.atZone(java.time.ZoneOffset.UTC).plusMonths(12).toInstant(),
                "QUEUED", true);
        // Saved as QUEUED before parsing, so a staging or parse failure leaves this row in that
        // state.
        catalog.saveImported(blob, asset);
        boolean multimodalFailed = false;
        // A staged copy is requested for 20 minutes, and the finally block consumes it whether
        // parsing succeeds or throws.
        String stagedId = staging.stage(blob.encryptedRelativePath(), asset.originalFileName(), Duration.ofMinutes(20));
        ExtractedContent extracted;
        try {
            extracted = processor.process(staging.resolveForJavaParser(stagedId), asset.originalFileName());
            // Disabled operations are removed here, so they are neither run nor counted against
            // success.
            var willRun = operationsFor(sourceKind, asset.originalFileName(), blob.mediaType(), extracted)
                    .stream().filter(operation -> !disabled.contains(operation)).toList();
            if (!willRun.isEmpty()) {
                var added = multimodal.process(stagedId, asset.originalFileName(), willRun);
                // Multimodal parts are appended after the parser's parts, and title, warnings and
                // the quarantine flag carry over unchanged.
                if (!added.isEmpty()) {
                    var merged = new java.util.ArrayList<>(extracted.parts());
                    merged.addAll(added);
                    extracted = new ExtractedContent(extracted.mediaType(), extracted.title(),
                            List.copyOf(merged), extracted.warnings(), extracted.quarantined());
                }
                // Any operation that ran without matching output, e.g. against the unavailable
                // processor's empty list, makes the asset end FAILED.
                multimodalFailed = !operationsSatisfied(willRun, added);
            }
        } finally { staging.consume(stagedId); }
        var parts = new java.util.ArrayList<cn.norlator.core.student.ContentPart>();
        // Order numbers follow the merged list from 0 to n-1.
        int order = 0;
        for (var part : extracted.parts())
            parts.add(new cn.norlator.core.student.ContentPart("part-" + UUID.randomUUID(),
                    assetId, order++, part.kind(), part.language(), part.text(), part.locator(), null, part.confidence()));
        // Effectively final copies, which the commit lambda needs.
        boolean degraded = multimodalFailed;
        boolean quarantined = extracted.quarantined();
        // Parts and the state marker are written together under the control's lock, and quarantine
        // takes precedence over a multimodal failure.
        boolean committed = control.commitIfActive(() -> {
            catalog.saveParts(assetId, parts);
            if (quarantined) catalog.markQuarantined(assetId);
            else if (degraded) catalog.markProcessingFailed(assetId, "LOCAL_MULTIMODAL_ADAPTER_UNAVAILABLE");
        });
        // When the cancel came first, no parts are saved and the asset is marked failed with this
        // reason.
        if (!committed) catalog.markProcessingFailed(assetId, "IMPORT_CANCELLED_BEFORE_COMMIT");
        // Repeats the stored fields with the final state, and the extracted content is returned
        // even when the commit was cancelled.
        var finalAsset = new LearningAsset(asset.id(), asset.courseId(), asset.sourceKind(), asset.stableSourceId(),
                asset.title(), asset.mediaType(), asset.originalFileName(), asset.importedAt(),
                asset.expiresAt(), committed ? finalState(quarantined, degraded) : "FAILED", asset.available());
        return new ImportResult(finalAsset, extracted, blob.id());
    }

    /**
     * Counts the bytes actually read and throws once the count passes maximum, so exactly
     * maximumBytes is accepted and one byte more fails.
     */
    private static final class BoundedInputStream extends java.io.FilterInputStream {
        private final long maximum; private long count;
        private BoundedInputStream(InputStream input, long maximum) { super(input); this.maximum = maximum; }
        long count() { return count; }
        @Override public int read() throws IOException { int value = super.read(); if (value >= 0) add(1); return value; }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length); if (read > 0) add(read); return read;
        }
        private void add(long bytes) throws IOException {
            count += bytes; if (count > maximum) throw new IOException("stream import exceeds configured size limit");
        }
    }

    /**
     * Quarantine wins; otherwise a multimodal failure gives FAILED, else READY.
     */
    static String finalState(boolean quarantined, boolean multimodalFailed) {
        if (quarantined) return "QUARANTINED";
        return multimodalFailed ? "FAILED" : "READY";
    }
    /**
     * Media type or extension selects the operations. For example, "Lecture.MOV" typed
     * application/octet-stream lower-cases to "lecture.mov" and gets TRANSCRIBE and KEYFRAMES,
     * while CLASSROOM_LIVE sources never get any.
     */
    static List<Operation> operationsFor(String sourceKind, String fileName, String mediaType,
            ExtractedContent extracted) {
        if ("CLASSROOM_LIVE".equals(sourceKind)) return List.of();
        String lower = fileName.toLowerCase(java.util.Locale.ROOT);
        if (mediaType.startsWith("video/") || lower.matches(".*\\.(mp4|mkv|mov|avi|wmv|webm|m4v)$"))
            return List.of(Operation.TRANSCRIBE, Operation.KEYFRAMES);
        if (mediaType.startsWith("audio/") || lower.matches(".*\\.(wav|m4a|mp3|aac|ogg|opus|flac)$"))
            return List.of(Operation.TRANSCRIBE);
        if (mediaType.startsWith("image/") || lower.matches(".*\\.(png|jpe?g|bmp|tiff?)$"))
            return List.of(Operation.OCR_CPU);
        // A PDF gets OCR only when no part has non-blank text; a PDF with no parts counts too,
        // since allMatch on an empty stream is true.
        boolean noAcceptedText = extracted.parts().stream()
                .allMatch(part -> part.text() == null || part.text().isBlank());
        return noAcceptedText && lower.endsWith(".pdf") ? List.of(Operation.OCR_CPU) : List.of();
    }
    /**
     * Each requested operation needs at least one matching part. OCR and transcripts need
     * non-blank text, keyframes need only the kind, and an empty request is satisfied.
     */
    static boolean operationsSatisfied(List<Operation> requested, List<ExtractedContent.Part> output) {
        for (var operation : requested) {
            boolean satisfied = output.stream().anyMatch(part -> switch (operation) {
                case OCR_CPU -> "OCR_TEXT".equals(part.kind()) && part.text() != null && !part.text().isBlank();
                case TRANSCRIBE -> "TRANSCRIPT".equals(part.kind()) && part.text() != null && !part.text().isBlank();
                case KEYFRAMES -> "KEYFRAME".equals(part.kind());
            });
            if (!satisfied) return false;
        }
        return true;
    }

    /**
     * The volume root must exist as a directory, or the volume counts as offline. Then the asset
     * folder is created, and at least 128 MiB (134,217,728 bytes) must be usable.
     */
    private void requireOnline() throws Exception {
        var root = assetRoot.getRoot();
        if (root == null || !Files.isDirectory(root)) throw new AssetVolumeOfflineException(assetRoot);
        Files.createDirectories(assetRoot);
        var store = Files.getFileStore(assetRoot);
        if (store.getUsableSpace() < 128L * 1024 * 1024)
            throw new IllegalStateException("asset volume has insufficient free space");
    }

    private static String sha256(Path source) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256");
        try (var input = Files.newInputStream(source)) {
            byte[] buffer = new byte[128 * 1024];
            int length;
            while ((length = input.read(buffer)) >= 0) if (length > 0) digest.update(buffer, 0, length);
        }
        return java.util.HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Closes the staging service passed to the constructor.
     */
    @Override public void close() { staging.close(); }
    public record ImportResult(LearningAsset asset, ExtractedContent extracted, String blobId) {}
    /**
     * Checked, so callers handle an offline volume apart from the unchecked low-space error.
     */
    public static final class AssetVolumeOfflineException extends Exception {
        public AssetVolumeOfflineException(Path root) { super("资料盘离线，处理已暂停：" + root); }
    }
}
