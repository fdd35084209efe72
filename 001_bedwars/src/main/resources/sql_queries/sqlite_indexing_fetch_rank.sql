-- same entries as the leaderboard; no row when the player has no stats at all
SELECT (
    SELECT COUNT(*) FROM (
        SELECT player_uuid, value FROM {table} WHERE `key` = ?
        UNION ALL
        SELECT DISTINCT player_uuid, 0 FROM {table}
        WHERE player_uuid NOT IN (SELECT player_uuid FROM {table} WHERE `key` = ?)
    ) AS entries
    WHERE entries.value > player.value
) + 1
FROM (
    SELECT IFNULL(MAX(CASE WHEN `key` = ? THEN value END), 0) AS value
    FROM {table} WHERE player_uuid = ?
    GROUP BY player_uuid
) AS player
