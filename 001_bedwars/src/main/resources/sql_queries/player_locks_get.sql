SELECT server_name FROM {table} WHERE player_uuid = ?
