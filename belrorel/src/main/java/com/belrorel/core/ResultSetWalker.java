package com.belrorel.core;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface to walk through a result set
 */
public interface ResultSetWalker {

	/**
	 * Walks on a result set
	 * 
	 * @param rsQuery the result set to walk through
	 * 
	 * @throws SQLException any kind of error
	 */
	public void walk(ResultSet rsQuery) throws SQLException;
}
