INSERT INTO {table_names} (player_uuid, username)
SELECT player_uuid, value FROM {table} WHERE id = 'bedwars:username'
