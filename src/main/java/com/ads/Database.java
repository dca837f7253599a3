/*
 * SQL storage abstraction: statements and queries take positional arguments, results come back as
 * rows of column maps or as a single row, insert and update return a long, and three methods
 * bracket a transaction.
 */
package com.ads;

import java.util.List;
import java.util.Map;

public interface Database {
	void execute(String query, Object... args);

	List<Map<String, Object>> query(String query, Object... args);

	void beginTransaction();

	void commit();

	void endTransaction();

	long insert(String query, Object... args);

	long update(String query, Object... args);

	Map<String, Object> querySingle(String query, Object... args);
}
