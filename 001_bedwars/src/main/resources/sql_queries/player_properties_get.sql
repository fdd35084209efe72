SELECT id, value FROM {table} WHERE player_uuid = ?
