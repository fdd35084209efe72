CREATE TABLE IF NOT EXISTS {table} (
    player_uuid CHAR(36) NOT NULL,
    `key` VARCHAR(128) NOT NULL,
    value DOUBLE NOT NULL,
    PRIMARY KEY (player_uuid, `key`),
    INDEX {table}_ranking (`key`, value)
) DEFAULT CHARSET = utf8mb4;
DROP PROCEDURE IF EXISTS {table}_update;
CREATE PROCEDURE {table}_update(IN in_uuid CHAR(36) CHARSET utf8mb4, IN in_stats MEDIUMTEXT CHARSET utf8mb4)
BEGIN
    DECLARE entry TEXT CHARSET utf8mb4;
    -- in_stats: key!value pairs joined by commas; it replaces all of the player's rows
    DELETE FROM {table} WHERE player_uuid = in_uuid;
    WHILE in_stats <> '' DO
        SET entry = SUBSTRING_INDEX(in_stats, ',', 1);
        SET in_stats = SUBSTRING(in_stats, CHAR_LENGTH(entry) + 2);
        INSERT INTO {table} (player_uuid, `key`, value)
        VALUES (in_uuid, SUBSTRING_INDEX(entry, '!', 1), SUBSTRING_INDEX(entry, '!', -1));
    END WHILE;
END;
DROP PROCEDURE IF EXISTS {table}_get_by_uuid;
CREATE PROCEDURE {table}_get_by_uuid(IN in_uuid CHAR(36) CHARSET utf8mb4, IN in_sortation VARCHAR(128) CHARSET utf8mb4)
BEGIN
    -- rank in the sortation stat; a player without it ranks after everyone who has it
    SELECT s.player_uuid, s.`key`, s.value,
        (SELECT COUNT(*) + 1 FROM {table} o
         WHERE o.`key` = in_sortation AND (m.value IS NULL OR o.value > m.value)) AS `rank`
    FROM {table} s
    LEFT JOIN {table} m ON m.player_uuid = s.player_uuid AND m.`key` = in_sortation
    WHERE s.player_uuid = in_uuid;
END
