SELECT COUNT(o.player_uuid) + 1 AS `rank`
FROM {table} m
LEFT JOIN {table} o ON o.`key` = m.`key` AND o.value > m.value
WHERE m.`key` = ? AND m.player_uuid = ?
GROUP BY m.player_uuid
