package cn.norlator.infrastructure;

import cn.norlator.core.ProductId;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.infrastructure.backup.EncryptedAssetStore;
import cn.norlator.infrastructure.processing.AcademicAssetService;
import cn.norlator.infrastructure.processing.StagedInputService;
import cn.norlator.processing.SafeDocumentProcessor;
import cn.norlator.store.AssetCatalogRepository;
import cn.norlator.store.LocalDatabase;
import cn.norlator.stubs.InMemorySecretStore;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;

/** The import classes joined as a caller joins them, over one folder. */
public record ImportFixture(LocalDatabase database, EncryptedAssetStore store, StagedInputService staging,
        AcademicAssetService assets, Path folder) implements AutoCloseable {
    public static ImportFixture open(Path folder) throws Exception {
        SecureRandom random = new SecureRandom();
        LocalDatabase database = new LocalDatabase(folder.resolve("local.db"));
        EncryptedAssetStore store = new EncryptedAssetStore(folder.resolve("assets"), new InMemorySecretStore(),
                new SecretTarget("Test", ProductId.STUDENT, "assets", "default"), random);
        StagedInputService staging = new StagedInputService(folder.resolve("staging"), store, random);
        AcademicAssetService assets = new AcademicAssetService(folder.resolve("assets"),
                new AssetCatalogRepository(database), store, staging, new SafeDocumentProcessor(), Clock.systemUTC());
        return new ImportFixture(database, store, staging, assets, folder);
    }

    public String query(String sql, String parameter) throws Exception {
        return query(database, sql, parameter);
    }

    /** The first column of the first row of a query with one parameter. */
    public static String query(LocalDatabase database, String sql, String parameter) throws Exception {
        return database.read(connection -> {
            try (PreparedStatement query = connection.prepareStatement(sql)) {
                query.setString(1, parameter);
                try (ResultSet row = query.executeQuery()) {
                    return row.next() ? row.getString(1) : null;
                }
            }
        });
    }

    @Override
    public void close() throws Exception {
        assets.close();
        database.close();
    }
}
