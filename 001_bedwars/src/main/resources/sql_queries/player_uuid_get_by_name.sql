SELECT player_uuid AS uuid FROM {table} WHERE username = ? LIMIT 1
