package stec.iws;

/**
 * <p>EventLogEntry.java - This is the base class of the event log entry.</p>
 */

public class EventLogEntry {

    private final static String COPYRIGHT =
	"Copyright (c) 1998-2001 Example Vendor. All rights reserved.";

    /**
     * timestamp - the time the event occurred. ConsoleLogger reads timestamp as epoch
     * milliseconds when it builds a Date.
     */
    public long timestamp;

    /**
     * message - the message describing the event.
     */
    public String message;
}
