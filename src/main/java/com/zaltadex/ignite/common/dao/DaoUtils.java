/*
 * Checks the per-statement counts a JDBC batch returns and yields how many statements ran. It
 * throws Spring's IncorrectUpdateSemanticsDataAccessException when the count or any entry is off.
 */
package com.zaltadex.ignite.common.dao;

import java.sql.Statement;

import org.springframework.dao.IncorrectUpdateSemanticsDataAccessException;

public class DaoUtils {

	public static int verifyBatchInsertResults(int[] affectedRows, int expectedRowCount) {
		int rowCount = affectedRows.length;
		boolean correctCount = rowCount == expectedRowCount;

		for (int i = 0; i < affectedRows.length; i++) {
			if (!correctCount) {
				throw new IncorrectUpdateSemanticsDataAccessException(
						"Batch insert failed, inserted [" + rowCount + "], expected [" + expectedRowCount + "]");
			} else {
				// An entry passes when it is 1 or more, or when it is Statement.SUCCESS_NO_INFO; 0
				// or Statement.EXECUTE_FAILED throws.
				if (affectedRows[i] < 1 && affectedRows[i] != Statement.SUCCESS_NO_INFO) {
					throw new IncorrectUpdateSemanticsDataAccessException(
							"One of the items in the Batch insert or Batch update failed.");
				}
			}
		}

		return rowCount;
	}

}
