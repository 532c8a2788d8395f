package cn.norlator.infrastructure.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.student.CourseProcessingPolicy;
import cn.norlator.core.student.CourseProcessingPolicy.CloudPolicy;
import cn.norlator.infrastructure.ImportFixture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessingJobsTest {
    @TempDir Path folder;

    @Test
    void importsTextOnceAndFailsImagesAndCancelledImports() throws Exception {
        try (ImportFixture fixture = ImportFixture.open(folder.resolve("product"))) {
            Path text = Files.writeString(folder.resolve("week1.txt"), "Entropy never decreases.");
            var first = fixture.assets().importFile("course-1", "LOCAL_FILE", "file:week1", text);
            assertEquals("READY", first.asset().state());
            String assetId = first.asset().id();
            assertEquals("READY", fixture.query("SELECT state FROM learning_asset WHERE id = ?", assetId));
            assertEquals("Entropy never decreases.",
                    fixture.query("SELECT text FROM content_part WHERE asset_id = ?", assetId));

            var again = fixture.assets().importFile("course-1", "LOCAL_FILE", "file:copy", text);
            assertEquals(first.blobId(), again.blobId());
            assertEquals("1", fixture.query("SELECT COUNT(*) FROM asset_blob WHERE id = ?", first.blobId()));

            Path image = folder.resolve("board.png");
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image.toFile());
            var picture = fixture.assets().importFile("course-1", "LOCAL_FILE", "file:board", image);
            assertEquals("FAILED", picture.asset().state());
            assertEquals("LOCAL_MULTIMODAL_ADAPTER_UNAVAILABLE",
                    fixture.query("SELECT error_code FROM learning_asset WHERE id = ?", picture.asset().id()));

            var control = new AcademicAssetService.ImportControl();
            control.cancel();
            var cancelled = fixture.assets().importFile("course-1", "LOCAL_FILE", "file:c",
                    Files.writeString(folder.resolve("c.txt"), "cancelled"), Set.of(), control);
            assertEquals("FAILED", cancelled.asset().state());
            assertEquals("0", fixture.query("SELECT COUNT(*) FROM content_part WHERE asset_id = ?",
                    cancelled.asset().id()));

            long before = Files.walk(folder.resolve("product/assets")).filter(Files::isRegularFile).count();
            assertThrows(Exception.class, () -> fixture.assets().importStream("course-1", "UPLOAD", "upload:1",
                    "big.txt", "text/plain", new ByteArrayInputStream(new byte[2048]), 1024));
            assertEquals(before, Files.walk(folder.resolve("product/assets")).filter(Files::isRegularFile).count());
            assertEquals("0", fixture.query("SELECT COUNT(*) FROM learning_asset WHERE source_kind = ?", "UPLOAD"));
        }
    }

    @Test
    void externalOpenNeedsConfirmationAndADesktop() throws Exception {
        try (ImportFixture fixture = ImportFixture.open(folder.resolve("product"))) {
            fixture.store().encryptCopy(Files.writeString(folder.resolve("a.txt"), "a"), "a.aha");
            try (ControlledExternalOpenService open = new ControlledExternalOpenService(fixture.staging())) {
                assertThrows(SecurityException.class, () -> open.openAfterConfirmation("a.aha", "a.txt", false));
                assertThrows(IllegalStateException.class, () -> open.openAfterConfirmation("a.aha", "a.txt", true));
            }
            try (var staged = Files.list(folder.resolve("product/staging"))) {
                assertEquals(0, staged.count());
            }
        }
    }

    @Test
    void powerPolicyRunsLocallyInTheBackgroundOnAcPower() {
        WindowsPowerPolicy power = new WindowsPowerPolicy();
        assertTrue(power.onAcPower());
        for (CloudPolicy cloud : CloudPolicy.values()) {
            assertEquals(WindowsPowerPolicy.Decision.LOCAL_BACKGROUND,
                    power.decide(new CourseProcessingPolicy(cloud, false), true, false));
        }
    }
}
