/*
 * Builds an encrypted asset pipeline in a new temporary folder and imports each path given on the
 * command line, printing one summary line per file. It picks the Windows credential store when
 * that store is available and otherwise an in-memory one. It then wires the database, the
 * encrypted store keyed by a SecretTarget, staging and the asset service in that order. Every
 * argument goes through describe, which turns any failure into an error line so the loop
 * continues. The nested try blocks close the asset service before the database it writes to.
 */
package cn.norlator.example;

import cn.norlator.core.ProductId;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.infrastructure.backup.EncryptedAssetStore;
import cn.norlator.infrastructure.processing.AcademicAssetService;
import cn.norlator.infrastructure.processing.StagedInputService;
import cn.norlator.infrastructure.security.WindowsCredentialManagerSecretStore;
import cn.norlator.processing.ExtractedContent;
import cn.norlator.processing.SafeDocumentProcessor;
import cn.norlator.store.AssetCatalogRepository;
import cn.norlator.store.LocalDatabase;
import cn.norlator.stubs.InMemorySecretStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.List;

/** Imports the files named on the command line into a new product folder and prints what each became. */
public final class ImportExample {
    private ImportExample() {
    }

    public static void main(String[] args) throws Exception {
        // Each run gets a new folder, so nothing from an earlier run is reused. The folder is left
        // on disk and its path is printed at the end.
        Path product = Files.createTempDirectory("norlator-example");
        SecretStore secrets = new WindowsCredentialManagerSecretStore();
        // Off Windows the in-memory stand-in holds the asset key for this run only.
        if (!secrets.health().available()) {
            secrets = new InMemorySecretStore();
        }
        // One SecureRandom instance is passed to both the encrypted store and the staging service.
        SecureRandom random = new SecureRandom();
        try (LocalDatabase database = new LocalDatabase(product.resolve("local.db"))) {
            EncryptedAssetStore store = new EncryptedAssetStore(product.resolve("assets"), secrets,
                    new SecretTarget("NorlaTorExample", ProductId.STUDENT, "assets", "default"), random);
            StagedInputService staging = new StagedInputService(product.resolve("staging"), store, random);
            // This block closes the service before the enclosing block closes the database, so the
            // service's work still has a database to finish against.
            try (AcademicAssetService assets = new AcademicAssetService(product.resolve("assets"),
                    new AssetCatalogRepository(database), store, staging, new SafeDocumentProcessor(),
                    Clock.systemUTC())) {
                for (String name : args) {
                    System.out.println(describe(assets, name));
                }
            }
        }
        System.out.println("product folder: " + product);
    }

    private static String describe(AcademicAssetService assets, String name) {
        Path file = Path.of(name);
        // Paths that are missing, are not regular files or cannot be read are reported here,
        // without calling importFile.
        if (!Files.isRegularFile(file) || !Files.isReadable(file)) {
            return name + ": ERROR not a readable file";
        }
        try {
            AcademicAssetService.ImportResult result = assets.importFile("example-course", "LOCAL_FILE",
                    "file:" + file.toAbsolutePath(), file);
            List<ExtractedContent.Part> parts = result.extracted().parts();
            // Runs of whitespace collapse to one space so the preview stays on one line. For
            // example, "Week 1\n\n  Notes" becomes "Week 1 Notes". A result with no parts gives an
            // empty preview.
            String start = parts.isEmpty() ? "" : parts.getFirst().text().replaceAll("\\s+", " ");
            // Math.min keeps the substring inside short text. A 12-character start is printed
            // whole, and a 200-character one is cut to its first 60.
            return name + ": " + result.asset().state() + " " + result.extracted().mediaType() + " parts="
                    + parts.size() + " \"" + start.substring(0, Math.min(60, start.length())) + "\"";
        } catch (Exception failure) {
            // Any exception becomes a line naming the file, so one bad file does not stop the
            // files after it.
            return name + ": ERROR " + failure.getMessage();
        }
    }
}
