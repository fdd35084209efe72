-- zero values are not stored: a player with other stats but no row for the set counts as 0
SELECT player_uuid FROM (
    SELECT player_uuid, value FROM {table} WHERE `key` = ?
    UNION ALL
    SELECT DISTINCT player_uuid, 0 FROM {table}
    WHERE player_uuid NOT IN (SELECT player_uuid FROM {table} WHERE `key` = ?)
)
ORDER BY value DESC, player_uuid
LIMIT {max} - {min} OFFSET {min}
