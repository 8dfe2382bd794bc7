package com.ibm.cloudoe.ace.rest.log;

import com.ibm.cloudoe.ace.qradar.QRadarLogEntry;
import com.ibm.cloudoe.ace.qradar.QRadarLogEntry.Level;
import com.ibm.cloudoe.ace.qradar.QRadarLogEntry.LogType;
import com.ibm.cloudoe.ace.qradar.QRadarLogger;
import com.ibm.cloudoe.ace.rest.HandlerBase;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this is the REST resource for handling logging calls from client
 */
@Path("log")
public class ClientLogHandler extends HandlerBase {
	private static final Logger logger = LoggerFactory.getLogger(ClientLogHandler.class);

	public static final String LOGGER_INFO = "I";
	public static final String LOGGER_WARN = "W";
	public static final String LOGGER_ERROR = "E";

	public static final String LOGGER_QRADAR_ONLY = "Q";
	public static final String LOGGER_ACE_ONLY = "A";
	public static final String LOGGER_BOTH = "B";

	public static final String LOGGER_QT_COMPLIANCE = "C";
	public static final String LOGGER_QT_AUTHN = "A";
	public static final String LOGGER_QT_AUTHN_TERMINATE = "T";
	public static final String LOGGER_QT_AUTHZ = "Z";
	public static final String LOGGER_QT_OTHER = "O";
	
	public static final String LOGGER_QT_MGMT_KEY = "M";

	/**
	 * this is the REST API to log a message sent by the client
	 * 
	 * there is no return from this API.
	 * 
	 * @param logPayload
	 *            a JSON object with information about the log
	 */
	@POST
	@Consumes("application/json")
	public void doLog(Map<String, Object> logPayload) {

		String msg = null;
		Object object;

		object = logPayload.get("message");
		if (!(object instanceof String)) {
			return; // required info for map: message
		}
		msg = (String) object;

		String whereToLog = LOGGER_ACE_ONLY;
		object = logPayload.get("whereToLog");
		if (object instanceof String) {
			whereToLog = (String) object;
		}

		boolean logQRadar = false;
		boolean logAce = false;
		if (whereToLog.equals(LOGGER_QRADAR_ONLY)) {
			logQRadar = true;
		} else if (whereToLog.equals(LOGGER_ACE_ONLY)) {
			logAce = true;
		} else if (whereToLog.equals(LOGGER_BOTH)) {
			logQRadar = true;
			logAce = true;
		} else {
			logAce = true; 
		}

		String level = LOGGER_WARN;
		object = logPayload.get("level");
		if (object instanceof String) {
			level = (String) object;
		}

		LogType qRadarLogType = LogType.OTHER;
		object = logPayload.get("qradarLogType");
		if (object instanceof String) {
			switch ((String) object) {
			case LOGGER_QT_COMPLIANCE:
				qRadarLogType = LogType.COMPLIANCE;
				break;
			case LOGGER_QT_AUTHN:
				qRadarLogType = LogType.AUTHN;
				break;
			case LOGGER_QT_AUTHN_TERMINATE:
				qRadarLogType = LogType.AUTHN_TERMINATE;
				break;
			case LOGGER_QT_AUTHZ:
				qRadarLogType = LogType.AUTHZ;
				break;
			case LOGGER_QT_MGMT_KEY:
				qRadarLogType = LogType.MGMT_KEY;
				break;
			case LOGGER_QT_OTHER:
			default:
				qRadarLogType = LogType.OTHER;
				break;
			}
		}

		// QRadar is the security audit log: its entry names the signed-in caller, never a user
		// that the payload claims, and a caller who is not signed in gets 401
		String userid = null;
		if (logQRadar) {
			userid = getClient().getUserID();
		}
		
		Level qRadarLevel;

		if (level.equals(LOGGER_INFO)) {
			if (logAce) {
				logger.info(msg);
			}
			qRadarLevel = Level.INFO;
		} else if (level.equals(LOGGER_ERROR)) {
			if (logAce) {
				logger.error(msg);
			}
			qRadarLevel = Level.ERROR;
		} else {  // WARN
			if (logAce) {
				logger.warn(msg);
			}
			qRadarLevel = Level.WARN;
		}

		if (logQRadar) {
			QRadarLogger.log(new QRadarLogEntry(msg, qRadarLevel, qRadarLogType, userid));
		}

		return;
	}
}
