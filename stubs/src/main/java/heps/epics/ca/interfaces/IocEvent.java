/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.interfaces;

/**
 * A change of an IOC, sent to its listeners
 */
public class IocEvent {

	public enum EventType {
		IOC_CONFIGURATION_INFO, IOC_GENERATE_ERROR, IOC_GENERATE_INFO, IOC_GENERATE_WARNING, IOC_RUN_ERROR, IOC_RUN_INFO,
		IOC_STOP_ERROR, IOC_STOP_INFO, IOC_UPDATE_DEBUG, IOC_UPDATE_ERROR, IOC_UPDATE_INFO, IOC_UPDATE_WARNING,
		PLC_FILE_INFO, PLC_FILE_WARNING, RECORD_ADD, RECORD_DATA_UPDATE, RECORD_DELETE, RECORD_FIELD_ADD,
		RECORD_FIELD_REMOVE, RECORD_FIELD_UPDATE, RECORD_NAME_PREFIX_UPDATE, RECORD_NAME_UPDATE;

		public boolean isAnErrorType() {
			return name().endsWith("_ERROR");
		}

		public boolean isAWarningType() {
			return name().endsWith("_WARNING");
		}

		public boolean isADebugType() {
			return name().endsWith("_DEBUG");
		}
	}

	private final Object source;
	private final EventType eventType;
	private final String message;

	public IocEvent(Object source, EventType eventType, String message) {
		this.source = source;
		this.eventType = eventType;
		this.message = message;
	}

	public Object getSource() {
		return source;
	}

	public EventType getEventType() {
		return eventType;
	}

	public String getMessage() {
		return message;
	}
}
