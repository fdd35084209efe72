-- older MySQL / MariaDB (no common table expressions): the page is selected once per source
DROP PROCEDURE IF EXISTS {table}_get_by_name;
CREATE PROCEDURE {table}_get_by_name(IN in_name VARCHAR(128) CHARSET utf8mb4, IN in_sortation VARCHAR(128) CHARSET utf8mb4)
BEGIN
    DECLARE found_uuid CHAR(36) CHARSET utf8mb4;
    SET found_uuid = (SELECT player_uuid FROM {table_names} WHERE username = in_name LIMIT 1);
    CALL {table}_get_by_uuid(found_uuid, in_sortation);
END;
DROP PROCEDURE IF EXISTS {table}_fetch_leaderboard;
CREATE PROCEDURE {table}_fetch_leaderboard(IN in_key VARCHAR(128) CHARSET utf8mb4, IN in_offset INT, IN in_max INT)
BEGIN
    -- all stats rows of the page's players, then all their properties rows, players in the same order
    SELECT 'stats' AS source, s.player_uuid, s.`key`, s.value, top.value AS score
    FROM (SELECT player_uuid, value FROM {table} WHERE `key` = in_key
          ORDER BY value DESC, player_uuid LIMIT in_offset, in_max) top
    JOIN {table} s ON s.player_uuid = top.player_uuid
    UNION ALL
    SELECT 'properties', p.player_uuid, p.id, p.value, top.value
    FROM (SELECT player_uuid, value FROM {table} WHERE `key` = in_key
          ORDER BY value DESC, player_uuid LIMIT in_offset, in_max) top
    JOIN {table_properties} p ON p.player_uuid = top.player_uuid
    ORDER BY source DESC, score DESC, player_uuid;
END
