package com.ibm.cloudoe.ace.server;

import com.ibm.cloudoe.ace.datacache.DataCacheClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginSessionsStatisticsManager {
	private static final Logger logger = LoggerFactory.getLogger(LoginSessionsStatisticsManager.class);
	private static DataCacheClient dataCacheClient = DataCacheClient.getInstance();

	private static LoginSessionsStatisticsManager theInstance = null;

	/**
	 * Returns null while no cache client exists. The first call that creates the instance also
	 * resets the shared "activeLoginSessions" value to "0".
	 */
	public static synchronized LoginSessionsStatisticsManager getInstance() {
		if (theInstance == null && dataCacheClient != null) {
			theInstance = new LoginSessionsStatisticsManager();
			dataCacheClient.postData("activeLoginSessions", "0");
		}

		return theInstance;
	}

	public void incrementNumberOfActviceLoginSessions() {
		adjustNumberOfActiveLoginSessions(true);
	}

	public void decrementNumberOfActviceLoginSessions() {
		adjustNumberOfActiveLoginSessions(false);
	}

	/**
	 * Returns 0 when there is no cache client or no stored value. A stored value that is not a
	 * decimal number makes Long.valueOf throw NumberFormatException.
	 */
	public long getNumberOfActiveLoginSessions() {
		long activeSessions = 0;

		if (dataCacheClient != null) {
			String numberOfActiveLoginSessions = (String) dataCacheClient.getData("activeLoginSessions");
			if (numberOfActiveLoginSessions != null) {
				activeSessions = Long.valueOf(numberOfActiveLoginSessions);
			}
		}

		return activeSessions;
	}

	/**
	 * The count is stored in the cache as a decimal string and read, changed and written back.
	 * When the key is absent it is written as "0" and the adjustment is not applied. One thread at
	 * a time does so, so that concurrent logins and logouts lose no update.
	 */
	private static synchronized void adjustNumberOfActiveLoginSessions(boolean isIncrement) {
		if (dataCacheClient != null) {
			String numberOfActiveLoginSessions = (String) dataCacheClient.getData("activeLoginSessions");

			if (numberOfActiveLoginSessions != null) {
				long activeSessions = Long.valueOf(numberOfActiveLoginSessions);
				if (isIncrement) {
					numberOfActiveLoginSessions = String.valueOf(++activeSessions);
				} else {
					// A decrement at 0 is logged and dropped, so the stored count never goes below
					// zero.
					if (activeSessions == 0) {
						logger.warn("Detected attempt that would result in negative number of sessions.  Skipping.");
						return;
					}
					numberOfActiveLoginSessions = String.valueOf(--activeSessions);
				}
			} else {
				numberOfActiveLoginSessions = "0";
			}

			dataCacheClient.postData("activeLoginSessions", numberOfActiveLoginSessions);
		}
	}
}
