SELECT COUNT(*) FROM (
    SELECT player_uuid FROM {table_stats}
    UNION
    SELECT player_uuid FROM {table_properties}
    UNION
    SELECT player_uuid FROM {table_achievements}
) AS uuids
