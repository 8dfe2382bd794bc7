/*
 * Holds one client log entry as five string fields. They are filled either all at once by the full
 * constructor or one by one through setters on an empty instance.
 */
package com.ibm.cloudoe.api.ace;

/**
 * Body of a client log entry; the keys are those ClientLogHandler.doLog reads.
 */
public class LogPayload {

	private String message;
	private String level;
	private String whereToLog;
	private String qradarLogType;
	private String userid;

	public LogPayload() {
	}

	/**
	 * The arguments run in field order; all five are strings, so a swapped pair still compiles and
	 * lands in the wrong field.
	 */
	public LogPayload(String message, String level, String whereToLog, String qradarLogType, String userid) {
		this.message = message;
		this.level = level;
		this.whereToLog = whereToLog;
		this.qradarLogType = qradarLogType;
		this.userid = userid;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getWhereToLog() {
		return whereToLog;
	}

	public void setWhereToLog(String whereToLog) {
		this.whereToLog = whereToLog;
	}

	public String getQradarLogType() {
		return qradarLogType;
	}

	public void setQradarLogType(String qradarLogType) {
		this.qradarLogType = qradarLogType;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}
}
