package com.zaltadex.idc.wizard.domain;

/**
 * An Exception to be thrown when a SQL script execution fails.
 */
public class SQLScriptException extends Exception {
	private static final long serialVersionUID = 2284078000305239869L;
	private String filePath;
	
	/**
	 * Records which script file failed, next to the message and cause.
	 */
	public SQLScriptException(String filePath,String message, Throwable cause) {
		super(message,cause);
		this.filePath = filePath;
	}
	public String getFilePath() {
		return filePath;
	}
	
	
}
