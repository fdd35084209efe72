REPLACE INTO {table} (player_uuid, server_name) VALUES (?, ?)
