OPTIMIZE TABLE {table_stats}
