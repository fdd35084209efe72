CALL {table}_update(?, ?)
