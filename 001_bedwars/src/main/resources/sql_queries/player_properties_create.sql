CREATE TABLE IF NOT EXISTS {table} (
    player_uuid CHAR(36) NOT NULL,
    id VARCHAR(128) NOT NULL,
    value TEXT NOT NULL,
    PRIMARY KEY (player_uuid, id)
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS {table_names} (
    player_uuid CHAR(36) NOT NULL PRIMARY KEY,
    username VARCHAR(128) NOT NULL,
    INDEX {table_names}_username (username)
) DEFAULT CHARSET = utf8mb4;
DROP PROCEDURE IF EXISTS {table}_update;
CREATE PROCEDURE {table}_update(IN in_uuid CHAR(36) CHARSET utf8mb4, IN in_properties MEDIUMTEXT CHARSET utf8mb4)
BEGIN
    DECLARE entry TEXT CHARSET utf8mb4;
    -- in_properties: id!base64(value) pairs joined by commas; also keeps the player's username row
    DELETE FROM {table} WHERE player_uuid = in_uuid;
    WHILE in_properties <> '' DO
        SET entry = SUBSTRING_INDEX(in_properties, ',', 1);
        SET in_properties = SUBSTRING(in_properties, CHAR_LENGTH(entry) + 2);
        INSERT INTO {table} (player_uuid, id, value)
        VALUES (in_uuid, SUBSTRING_INDEX(entry, '!', 1), CONVERT(FROM_BASE64(SUBSTRING_INDEX(entry, '!', -1)) USING utf8mb4));
    END WHILE;
    DELETE FROM {table_names} WHERE player_uuid = in_uuid;
    INSERT INTO {table_names} (player_uuid, username)
    SELECT player_uuid, value FROM {table} WHERE player_uuid = in_uuid AND id = 'bedwars:username';
END
