CREATE TABLE IF NOT EXISTS {table_player_stats} (
    player_uuid TEXT NOT NULL,
    `key` TEXT NOT NULL,
    value REAL NOT NULL,
    PRIMARY KEY (player_uuid, `key`)
);
CREATE INDEX IF NOT EXISTS {table_player_stats}_ranking ON {table_player_stats} (`key`, value);
CREATE TABLE IF NOT EXISTS {table_sets} (
    `key` TEXT NOT NULL PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS {table_player_info} (
    player_uuid TEXT NOT NULL PRIMARY KEY,
    username TEXT
);
CREATE INDEX IF NOT EXISTS {table_player_info}_username ON {table_player_info} (username);
