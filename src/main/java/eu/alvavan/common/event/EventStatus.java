/*
 * Lists the work states of an event, each with an icon style class and a text key that also serves
 * as its label.
 */
package eu.alvavan.common.event;

import java.util.EnumSet;

public enum EventStatus {

	OPEN("zs-icon-workstatus-open", "openEventStatus"),
	INVESTIGATION("zs-icon-workstatus-investigation", "investigationEventStatus"),
	LEAK("zs-icon-workstatus-leak", "leakEventStatus"),
	NO_LEAK("zs-icon-workstatus-noleak", "noLeakEventStatus"),
	CLOSED("zs-icon-workstatus-close", "closedEventStatus");

	/**
	 * Every state but CLOSED counts as active, and the investigation states also leave out OPEN.
	 */
	public final static EnumSet<EventStatus> activeStatuses = EnumSet.of(OPEN, INVESTIGATION, LEAK, NO_LEAK);
	public final static EnumSet<EventStatus> investigationStatuses = EnumSet.of(INVESTIGATION, LEAK, NO_LEAK);
	/**
	 * Resolvable states leave out INVESTIGATION and CLOSED.
	 */
	public final static EnumSet<EventStatus> resolvableStatuses = EnumSet.of(OPEN, LEAK, NO_LEAK);

	private String icon;
	private String key;
	private String label;

	private EventStatus(String icon, String key) {
		this.icon = icon;
		this.key = key;
		this.label = key;
	}

	@Override
	public String toString() {
		return label;
	}

}
