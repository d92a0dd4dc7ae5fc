/*
 * Counts down whole seconds to a deadline fixed at construction; a value of -1 means no deadline
 * and is returned as it is.
 */
package stec.iws;

/**
 * <p>Delay.java - This class keeps track of how many seconds remain
 * until a deadline.</p>
 */

public class Delay {

    private final static String COPYRIGHT =
	"Copyright (c) 1998-2001 Example Vendor. All rights reserved.";

    long start_time;
    int seconds;
    long end_time;

    public Delay(int secs) {
	seconds = secs;
	if (seconds != -1) {
	    start_time = System.currentTimeMillis();
	    end_time = start_time + seconds * Constants.SECOND;
	}
    }

    public int getSecondsRemaining() {
	if (seconds == -1) {
	    return -1;
        }
	// Integer division truncates, so 1999 ms left gives 1, and any time past the deadline is
	// clamped to 0.
	int secs = (int)((end_time - System.currentTimeMillis()) /
            Constants.SECOND);
	if (secs > 0) {
	    return secs;
        }
	else {
	    return 0;
        }
    }
}
