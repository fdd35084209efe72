DELETE FROM {table} WHERE player_uuid = ?
