CALL {table}_get_by_uuid(?, ?)
