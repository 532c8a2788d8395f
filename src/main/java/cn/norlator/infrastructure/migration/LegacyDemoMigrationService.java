/*
 * Scans a legacy folder read-only and lists each file whose suffix is allowed and whose path
 * passes the code and credential block rules, with its category, size, modification time and
 * SHA-256 fingerprint. A caller passes chosen candidates back to importSelected, which resolves
 * each path again under the same root and checks the block rules again. It also compares the
 * fingerprint before and after handing the file to AcademicAssetService, so a file that changed
 * since preview stops the run.
 */
package cn.norlator.infrastructure.migration;

import cn.norlator.infrastructure.processing.AcademicAssetService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

/// 旧 Demo 迁移来源只读：拒绝代码与凭据文件，导入前后校验文件指纹。
public final class LegacyDemoMigrationService {
    /**
     * The category becomes the sourceKind suffix, e.g. GRADE gives "LEGACY_DEMO_GRADE".
     */
    public enum Category { COURSE, GRADE, TASK, NOTE, TRANSCRIPT, MAIL_REFERENCE, MATERIAL, ANKI }
    private final Path legacyRoot;
    /**
     * Made absolute and normalized once, so that relativize in preview and startsWith in
     * importSelected compare like with like.
     */
    public LegacyDemoMigrationService(Path legacyRoot) { this.legacyRoot = legacyRoot.toAbsolutePath().normalize(); }

    private static final Set<String> ALLOWED_SUFFIXES = Set.of(
            ".pdf",".doc",".docx",".ppt",".pptx",".xls",".xlsx",".png",".jpg",".jpeg",".gif",
            ".html",".ics",".msg",".eml",".zip",".wav",".m4a",".mp4",".txt",".md",".apkg");
    private static final Set<String> BLOCKED_NAMES = Set.of(
            ".env","cookies.json","cookie.json","token.json","tokens.json","credentials.json");

    public List<Candidate> preview() throws Exception {
        // A missing root, or one that is not a directory, yields an empty list rather than an
        // error.
        if (!Files.isDirectory(legacyRoot)) return List.of();
        var result = new java.util.ArrayList<Candidate>();
        try (var paths = Files.walk(legacyRoot)) {
            // toList collects every path before any hashing starts, and the try block closes the
            // walk stream.
            for (var file : paths.filter(Files::isRegularFile).toList()) {
                var relative = legacyRoot.relativize(file.toAbsolutePath().normalize());
                // Blocked paths are skipped silently, e.g. "scripts/notes.txt" is dropped despite
                // its allowed suffix.
                if (blocked(relative)) continue;
                var suffix = suffix(file);
                // A name without a dot gets the suffix "", which is never allowed.
                if (!ALLOWED_SUFFIXES.contains(suffix)) continue;
                var attrs = Files.readAttributes(file, java.nio.file.attribute.BasicFileAttributes.class);
                result.add(new Candidate(relative, category(relative, suffix), attrs.size(),
                        attrs.lastModifiedTime().toInstant(), sha256(file)));
            }
        }
        return List.copyOf(result);
    }

    public List<AcademicAssetService.ImportResult> importSelected(
            String courseId, List<Candidate> selected, AcademicAssetService assets) throws Exception {
        var imported = new java.util.ArrayList<AcademicAssetService.ImportResult>();
        for (var item : selected) {
            // Candidates arrive from the caller, so the path is resolved again and must stay under
            // the root; a "../x" that escapes it fails startsWith.
            var source = legacyRoot.resolve(item.relativePath()).normalize();
            if (!source.startsWith(legacyRoot) || blocked(item.relativePath()))
                throw new SecurityException("legacy path rejected");
            // The first check catches changes since preview and the second catches changes during
            // import. A throw stops the loop, and items imported before it stay imported, but
            // their results are not returned.
            verify(source, item);
            imported.add(assets.importFile(courseId, "LEGACY_DEMO_" + item.category(),
                    "legacy:" + item.sha256(), source));
            verify(source, item);
        }
        return List.copyOf(imported);
    }

    private static void verify(Path source, Candidate expected) throws Exception {
        var attrs = Files.readAttributes(source, java.nio.file.attribute.BasicFileAttributes.class);
        if (attrs.size() != expected.size()
                || !attrs.lastModifiedTime().toInstant().equals(expected.modifiedAt())
                || !sha256(source).equals(expected.sha256()))
            throw new IllegalStateException("旧 Demo 文件在迁移期间发生变化，已停止");
    }
    /**
     * Matching uses the lower-cased relative path with '/' separators, so Windows paths and mixed
     * case are blocked alike. Folder rules need slashes on both sides, e.g. "a/src/b.pdf" is
     * blocked but "resources.pdf" is not, while "automation" matches anywhere, even in a file
     * name.
     */
    private static boolean blocked(Path relative) {
        // 前置 "/" 使顶层目录同样能被匹配
        var normalized = "/" + relative.toString().replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
        var name = relative.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        return BLOCKED_NAMES.contains(name) || normalized.contains("/.git/")
                || normalized.contains("/node_modules/") || normalized.contains("/__pycache__/")
                || normalized.contains("/src/") || normalized.contains("/scripts/")
                || normalized.contains("automation") || name.endsWith(".py")
                || name.endsWith(".ps1") || name.endsWith(".bat") || name.endsWith(".cmd")
                || name.endsWith(".js") || name.endsWith(".jar") || name.endsWith(".exe");
    }
    /**
     * The order of the tests sets priority: "course/anki/x.txt" becomes ANKI and "grades/talk.mp4"
     * becomes TRANSCRIPT. Only unmatched .txt or .md files become NOTE, and everything else
     * becomes MATERIAL.
     */
    private static Category category(Path relative, String suffix) {
        var text = relative.toString().toLowerCase(java.util.Locale.ROOT);
        if (suffix.equals(".apkg") || text.contains("anki")) return Category.ANKI;
        if (suffix.equals(".msg") || suffix.equals(".eml")) return Category.MAIL_REFERENCE;
        if (Set.of(".wav",".m4a",".mp4").contains(suffix) || text.contains("transcript")) return Category.TRANSCRIPT;
        if (text.contains("grade") || text.contains("成绩")) return Category.GRADE;
        if (text.contains("task") || text.contains("assignment") || text.contains("作业")) return Category.TASK;
        if (text.contains("course") || text.contains("课程")) return Category.COURSE;
        if (suffix.equals(".txt") || suffix.equals(".md")) return Category.NOTE;
        return Category.MATERIAL;
    }
    private static String suffix(Path path) {
        var name = path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        // Taken from the last dot after lower-casing, e.g. "Slides.Final.PPTX" gives ".pptx".
        int index = name.lastIndexOf('.'); return index < 0 ? "" : name.substring(index);
    }
    private static String sha256(Path source) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256");
        try (var input = Files.newInputStream(source)) {
            // Reads 128 KiB chunks until read returns -1, and a zero-length read adds nothing.
            var buffer = new byte[128 * 1024]; int length;
            while ((length = input.read(buffer)) >= 0) if (length > 0) digest.update(buffer, 0, length);
        }
        return HexFormat.of().formatHex(digest.digest());
    }
    /**
     * Holds the fingerprint that preview captures and verify checks again.
     */
    public record Candidate(Path relativePath, Category category, long size, Instant modifiedAt, String sha256) {}
}
