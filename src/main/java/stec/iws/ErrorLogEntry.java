package stec.iws;

/**
 * <p>ErrorLogEntry.java - This is the base class for the error
 * log entry.</p>
 */

public class ErrorLogEntry {

    private final static String COPYRIGHT =
	"Copyright (c) 1998-2001 Example Vendor. All rights reserved.";

    /**
     * timestamp - the time the error occurred.
     */
    public long timestamp;

    /**
     * error - the error object. ConsoleLogger prints this entry's stack trace, so the error
     * field must be set before the entry is logged.
     */
    public Throwable error;

    /**
     * message - the message associated with this error.
     */
    public String message;
}
