-- The schema of this part, applied at every start and by the tests. Statements are split on
-- semicolons, so none may appear inside a statement or a comment.

CREATE SEQUENCE IF NOT EXISTS mc_jpd_id_seq;

CREATE TABLE IF NOT EXISTS mc_jpd (
    id                    BIGSERIAL PRIMARY KEY,
    jpd_id                BIGINT NOT NULL UNIQUE,
    jpd_name              TEXT NOT NULL UNIQUE,
    url                   TEXT NOT NULL UNIQUE,
    hash                  TEXT NOT NULL UNIQUE,
    saas                  INTEGER,
    legacy                INTEGER NOT NULL DEFAULT 0,
    location_city_name    TEXT,
    location_country_code TEXT,
    location_latitude     DOUBLE PRECISION,
    location_longitude    DOUBLE PRECISION,
    registration_time     BIGINT
);

CREATE TABLE IF NOT EXISTS mc_service (
    id           BIGSERIAL PRIMARY KEY,
    jpd_id_ref   BIGINT NOT NULL REFERENCES mc_jpd (jpd_id) ON DELETE CASCADE,
    service_id   TEXT NOT NULL,
    service_type TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS mc_service_node (
    id             BIGSERIAL PRIMARY KEY,
    service_id_ref BIGINT NOT NULL REFERENCES mc_service (id) ON DELETE CASCADE,
    node_id        TEXT NOT NULL,
    state          TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS mc_tag (
    id        BIGSERIAL PRIMARY KEY,
    tag_value TEXT NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS mc_jpd_tag (
    jpd_id_ref BIGINT NOT NULL REFERENCES mc_jpd (jpd_id) ON DELETE CASCADE,
    tag_id_ref BIGINT NOT NULL REFERENCES mc_tag (id) ON DELETE CASCADE,
    PRIMARY KEY (jpd_id_ref, tag_id_ref)
);

CREATE TABLE IF NOT EXISTS mc_custom_jpd_url (
    jpd_id_ref BIGINT NOT NULL UNIQUE REFERENCES mc_jpd (jpd_id) ON DELETE CASCADE,
    url        TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS mc_token (
    id           BIGSERIAL PRIMARY KEY,
    jpd_base_url TEXT NOT NULL,
    service_type TEXT NOT NULL,
    token_value  BYTEA NOT NULL,
    UNIQUE (jpd_base_url, service_type)
);

CREATE TABLE IF NOT EXISTS mc_jpd_license (
    id                    BIGSERIAL PRIMARY KEY,
    jpd_ref               BIGINT NOT NULL REFERENCES mc_jpd (jpd_id) ON DELETE CASCADE,
    license_type          TEXT NOT NULL,
    license_valid_through BIGINT,
    node_id               TEXT,
    license_hash          TEXT,
    license_to            TEXT
);

CREATE TABLE IF NOT EXISTS mc_jpd_issue (
    id         BIGSERIAL PRIMARY KEY,
    jpd_id_ref BIGINT NOT NULL REFERENCES mc_jpd (jpd_id) ON DELETE CASCADE,
    issue_type TEXT NOT NULL,
    message    TEXT
);

CREATE TABLE IF NOT EXISTS mc_jpd_version (
    jpd_id_ref  BIGINT NOT NULL UNIQUE REFERENCES mc_jpd (jpd_id) ON DELETE CASCADE,
    jpd_version TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS mc_jpd_edge_status (
    jpd_id_ref  BIGINT NOT NULL UNIQUE REFERENCES mc_jpd (jpd_id) ON DELETE CASCADE,
    custom_data BYTEA
);

CREATE TABLE IF NOT EXISTS mc_jpd_lifecycle_link (
    jpd_id_ref           BIGINT NOT NULL UNIQUE REFERENCES mc_jpd (jpd_id) ON DELETE CASCADE,
    storage_type         TEXT NOT NULL,
    cold_link_service_id TEXT
);

CREATE TABLE IF NOT EXISTS mc_jpd_storage (
    jpd_id_ref BIGINT NOT NULL UNIQUE REFERENCES mc_jpd (jpd_id) ON DELETE CASCADE,
    used_space TEXT
);

CREATE TABLE IF NOT EXISTS mc_jpd_project (
    jpd_id_ref BIGINT UNIQUE REFERENCES mc_jpd (jpd_id) ON DELETE CASCADE,
    used       INTEGER,
    allotted   INTEGER
);

CREATE TABLE IF NOT EXISTS mc_topology (
    jpd_id_ref BIGINT NOT NULL UNIQUE REFERENCES mc_jpd (jpd_id) ON DELETE CASCADE,
    topology   BYTEA NOT NULL
);

CREATE TABLE IF NOT EXISTS mc_jpd_entitlement (
    jpd_id_ref  BIGINT NOT NULL REFERENCES mc_jpd (jpd_id) ON DELETE CASCADE,
    entitlement TEXT NOT NULL,
    PRIMARY KEY (jpd_id_ref, entitlement)
);
