package com.ibm.cloudoe.ace.qradar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One security event for QRadar, sent as a single syslog-style line.
 */
public class QRadarLogEntry {

	public enum Level {
		INFO, WARN, ERROR
	}

	public enum LogType {
		COMPLIANCE, AUTHN, AUTHN_TERMINATE, AUTHZ, MGMT_KEY, OTHER
	}

	private final String message;
	private final Level level;
	private final LogType type;
	private final String user;
	private final Date time = new Date();

	public QRadarLogEntry(String message, Level level, LogType type, String user) {
		this.message = message;
		this.level = level;
		this.type = type;
		this.user = user;
	}

	/**
	 * Example: "2026-12-17T10:20:30.000Z ACE level=ERROR type=AUTHZ user=jo msg=Denied". Line
	 * breaks in the message become spaces, so an entry is always one line.
	 */
	public String toLogLine() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(time) + " ACE level=" + level + " type=" + type + " user=" + user + " msg="
				+ String.valueOf(message).replaceAll("[\\r\\n]+", " ");
	}

	@Override
	public String toString() {
		return toLogLine();
	}
}
