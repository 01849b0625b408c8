package com.obrenor.raapi.result;

/**
 * Holder for Sql scripts operation results.
 */
public class SqlResult extends OperationResult {

	private String sqlRecordsIndex;

	private String sqlRecordsCount;

	private String sqlScriptRuntime;

	/**
	 * @return: the result of records count
	 */
	public String getSqlRecordsCount() {
		return sqlRecordsCount;
	}

	public void setSqlRecordsCount(String sqlRecordsCount) {
		this.sqlRecordsCount = sqlRecordsCount;
	}

	/**
	 * @return found records in table
	 */
	public String getSqlRecordsIndex() {
		return sqlRecordsIndex;
	}

	public void setSqlRecordsIndex(String sqlRecordsIndex) {
		this.sqlRecordsIndex = sqlRecordsIndex;
	}

	/**
	 * @return the run time of sql
	 */
	public String getSqlScriptRuntime() {
		return sqlScriptRuntime;
	}

	public void setSqlScriptRuntime(String sqlScriptRuntime) {
		this.sqlScriptRuntime = sqlScriptRuntime;
	}

}
