CREATE TABLE IF NOT EXISTS {table} (
    player_uuid CHAR(36) NOT NULL,
    id VARCHAR(128) NOT NULL,
    earn_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (player_uuid, id)
) DEFAULT CHARSET = utf8mb4;
DROP PROCEDURE IF EXISTS {table}_update;
CREATE PROCEDURE {table}_update(IN in_uuid CHAR(36) CHARSET utf8mb4, IN in_achievements MEDIUMTEXT CHARSET utf8mb4)
BEGIN
    DECLARE entry TEXT CHARSET utf8mb4;
    -- in_achievements: id!date pairs joined by commas, dates in UTC like 2020-01-01T10:00:00Z, kept as UTC
    DELETE FROM {table} WHERE player_uuid = in_uuid;
    WHILE in_achievements <> '' DO
        SET entry = SUBSTRING_INDEX(in_achievements, ',', 1);
        SET in_achievements = SUBSTRING(in_achievements, CHAR_LENGTH(entry) + 2);
        INSERT INTO {table} (player_uuid, id, earn_date)
        VALUES (in_uuid, SUBSTRING_INDEX(entry, '!', 1), STR_TO_DATE(SUBSTRING_INDEX(entry, '!', -1), '%Y-%m-%dT%H:%i:%sZ'));
    END WHILE;
END
