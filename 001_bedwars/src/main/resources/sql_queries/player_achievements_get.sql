SELECT id, earn_date FROM {table} WHERE player_uuid = ?
