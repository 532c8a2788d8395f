package cn.norlator.infrastructure.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.norlator.infrastructure.ImportFixture;
import cn.norlator.infrastructure.migration.LegacyDemoMigrationService.Candidate;
import cn.norlator.infrastructure.migration.LegacyDemoMigrationService.Category;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyDemoMigrationServiceTest {
    @TempDir Path folder;

    @Test
    void previewSkipsBlockedFilesAndImportStopsOnAChangedFile() throws Exception {
        Path legacy = folder.resolve("legacy");
        for (String name : List.of("course/syllabus.txt", "notes/week1.md", "grade/report.txt", "src/main.txt",
                "tools/run.py", "secrets/.env", "photo.bmp")) {
            Files.createDirectories(legacy.resolve(name).getParent());
            Files.writeString(legacy.resolve(name), "content of " + name);
        }
        LegacyDemoMigrationService migration = new LegacyDemoMigrationService(legacy);
        List<Candidate> preview = migration.preview();
        assertEquals(Map.of("course/syllabus.txt", Category.COURSE, "notes/week1.md", Category.NOTE,
                "grade/report.txt", Category.GRADE), preview.stream().collect(Collectors.toMap(
                        candidate -> candidate.relativePath().toString().replace('\\', '/'), Candidate::category)));
        Candidate notes = preview.stream().filter(c -> c.category() == Category.NOTE).findFirst().orElseThrow();
        try (ImportFixture fixture = ImportFixture.open(folder.resolve("product"))) {
            var imported = migration.importSelected("course-1", List.of(notes), fixture.assets());
            assertEquals("READY", imported.getFirst().asset().state());
            assertEquals("LEGACY_DEMO_NOTE", fixture.query(
                    "SELECT source_kind FROM learning_asset WHERE id = ?", imported.getFirst().asset().id()));
            Files.writeString(legacy.resolve("notes/week1.md"), "edited after preview");
            assertThrows(IllegalStateException.class,
                    () -> migration.importSelected("course-1", List.of(notes), fixture.assets()));
        }
    }
}
