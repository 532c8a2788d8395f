CREATE TABLE IF NOT EXISTS asset_blob (
    id TEXT PRIMARY KEY,
    sha256 TEXT NOT NULL UNIQUE,
    size INTEGER NOT NULL,
    encrypted_relative_path TEXT NOT NULL,
    media_type TEXT NOT NULL,
    key_version INTEGER NOT NULL,
    deleted INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS learning_asset (
    id TEXT PRIMARY KEY,
    blob_id TEXT NOT NULL REFERENCES asset_blob(id),
    course_id TEXT NOT NULL,
    source_kind TEXT NOT NULL,
    stable_source_id TEXT NOT NULL,
    title TEXT NOT NULL,
    media_type TEXT NOT NULL,
    original_file_name TEXT NOT NULL,
    imported_at TEXT NOT NULL,
    expires_at TEXT,
    state TEXT NOT NULL,
    available INTEGER NOT NULL,
    error_code TEXT
);

CREATE TABLE IF NOT EXISTS content_part (
    id TEXT PRIMARY KEY,
    asset_id TEXT NOT NULL REFERENCES learning_asset(id) ON DELETE CASCADE,
    part_order INTEGER NOT NULL,
    kind TEXT NOT NULL,
    language TEXT,
    text TEXT,
    locator TEXT,
    embedding_ref TEXT,
    confidence REAL
);

CREATE TABLE IF NOT EXISTS usage_ledger (
    attempt_id TEXT PRIMARY KEY,
    product TEXT NOT NULL,
    provider TEXT NOT NULL,
    model TEXT NOT NULL,
    currency TEXT NOT NULL,
    budget_bucket TEXT NOT NULL,
    estimate_minor INTEGER NOT NULL,
    actual_cost_minor INTEGER,
    manifest_version INTEGER NOT NULL,
    protected_operation INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS retained_asset (
    id TEXT PRIMARY KEY,
    product TEXT NOT NULL,
    data_class TEXT NOT NULL,
    relative_path TEXT NOT NULL,
    created_at TEXT NOT NULL,
    expires_at TEXT,
    delete_attempts INTEGER NOT NULL DEFAULT 0,
    last_error_code TEXT
);

CREATE TABLE IF NOT EXISTS retained_asset_index (
    asset_id TEXT NOT NULL REFERENCES retained_asset(id) ON DELETE CASCADE,
    index_key TEXT NOT NULL,
    PRIMARY KEY (asset_id, index_key)
);

CREATE TABLE IF NOT EXISTS retention_job (
    id TEXT PRIMARY KEY,
    policy_version TEXT NOT NULL,
    data_class TEXT NOT NULL,
    cutoff_at TEXT NOT NULL,
    status TEXT NOT NULL,
    irreversible_delete_count INTEGER NOT NULL,
    attempt_count INTEGER NOT NULL,
    safe_error_code TEXT,
    completed_at TEXT NOT NULL
);
