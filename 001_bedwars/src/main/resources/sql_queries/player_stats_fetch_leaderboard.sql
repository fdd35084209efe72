CALL {table}_fetch_leaderboard(?, ?, ?)
