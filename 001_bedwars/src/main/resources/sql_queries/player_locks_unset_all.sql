DELETE FROM {table} WHERE server_name = ?
