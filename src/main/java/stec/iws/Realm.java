package stec.iws;

import java.security.Principal;
import java.util.Hashtable;

import stec.lang.DString;

/**
 * Realm is a base class for implementing authentication and authorization
 * within this http server.
 */

abstract public class Realm {

    /**
     * Package-visible so subclasses in this package can read the parameters after init.
     */
    Hashtable init_parameters;

    /** Initialize the realm with its parameters. */
    public void init(Hashtable init_parameters) throws Exception {
        this.init_parameters = init_parameters;
    }

    /** Release resources held by the realm. */
    public void destroy() {
    }

    /**
     * Authenticate a user.
     * @param name User name.
     * @param password User password.
     * @param host Host name.
     * @param domain Domain name.
     * @return True if the user was authenticated, false otherwise.
     */
    abstract public boolean authenticateUser(String name, String password, String host, String domain) throws Exception;

    /**
     * Authenticate a computer.
     * @param username User name.
     * @param password User password.
     * @param host Host name.
     * @param domain Domain name.
     * @return Result of the authentication.
     */
    abstract public int authenticateComputer(String username, String password, String host, String domain) throws Exception;

    /**
     * Check a group.
     * @param username User name.
     * @param group Group name.
     * @return True if the user is in the group, false otherwise.
     */
    abstract public boolean checkGroup(String username, String group) throws Exception;

    /**
     * Get the client principal.
     * @param username User name.
     * @return Client principal.
     */
    abstract public Principal getPrincipal(String username);

    /**
     * Check whether the IP address occurs in a given IP address range.
     */

    public static boolean checkRange(String range, String address) throws Exception {
        // If this is a single IP address or it contains wildcards
        if (range.indexOf('-') == -1) {
            // Get the number of octets
            int addressOctets = DString.dcount(address, ".");
            // The dotted counts from DString.dcount must match, so "192.168.*" never matches a
            // four-octet address.
            int rangeOctets = DString.dcount(range, ".");
            // Check the number of octets
            if (rangeOctets != addressOctets) {
                return false;
            }
            // Check octets
            for (int o = 0; o < addressOctets; o++) {
                // Get the current octet in the range filter
                String oct = DString.extract(range, ".", o);
                // Skip wildcard
                if (oct.equals("*")) {
                    continue;
                }
                // Octets are compared as text: "*" matches anything, and "010" does not match
                // "10".
                if (! DString.extract(address, ".", o).equals(oct)) {
                    return false;
                }
            }
        }
        // Otherwise, it is a range
        else {
            // Get low range
            String low = DString.extract(range, "-", 0).trim();
            long vlow = 0L;
            String oct = DString.extract(low, ".", 0);
            try {
                vlow = Integer.parseInt(oct);
            }
            catch (NumberFormatException e) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_range", range));
            }
            // Using long keeps first octets of 128 and above positive. 192<<24 would overflow an
            // int.
            vlow <<= 24;
            oct = DString.extract(low, ".", 1);
            try {
                vlow += (long) Integer.parseInt(oct) << 16;
            }
            catch (NumberFormatException e) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_range", range));
            }
            oct = DString.extract(low, ".", 2);
            try {
                vlow += (long) Integer.parseInt(oct) << 8;
            }
            catch (NumberFormatException e) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_range", range));
            }
            oct = DString.extract(low, ".", 3);
            try {
                vlow += Integer.parseInt(oct);
            }
            catch (NumberFormatException e) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_range", range));
            }
            // Get high range
            String high = DString.extract(range, "-", 1).trim();
            long vhigh = 0L;
            oct = DString.extract(high, ".", 0);
            try {
                vhigh = Integer.parseInt(oct);
            }
            catch (NumberFormatException e) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_range", range));
            }
            vhigh <<= 24;
            oct = DString.extract(high, ".", 1);
            try {
                vhigh += (long) Integer.parseInt(oct) << 16;
            }
            catch (NumberFormatException e) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_range", range));
            }
            oct = DString.extract(high, ".", 2);
            try {
                vhigh += (long) Integer.parseInt(oct) << 8;
            }
            catch (NumberFormatException e) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_range", range));
            }
            oct = DString.extract(high, ".", 3);
            try {
                vhigh += Integer.parseInt(oct);
            }
            catch (NumberFormatException e) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_range", range));
            }
            // Check range values
            if (vlow > vhigh) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_range", range));
            }
            // Check address
            oct = DString.extract(address, ".", 0);
            long vaddress = 0L;
            try {
                vaddress = Integer.parseInt(oct);
            }
            catch (NumberFormatException e) {
                // A malformed address throws rather than returning false.
                throw new Exception(iws.local_strings.getLocalString("err.invalid_ip_address", address));
            }
            vaddress <<= 24;
            oct = DString.extract(address, ".", 1);
            try {
                vaddress += (long) Integer.parseInt(oct) << 16;
            }
            catch (NumberFormatException e) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_ip_address", address));
            }
            oct = DString.extract(address, ".", 2);
            try {
                vaddress += (long) Integer.parseInt(oct) << 8;
            }
            catch (NumberFormatException e) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_ip_address", address));
            }
            oct = DString.extract(address, ".", 3);
            try {
                vaddress += Integer.parseInt(oct);
            }
            catch (NumberFormatException e) {
                throw new Exception(iws.local_strings.getLocalString("err.invalid_ip_address", address));
            }

            // Finally, check is the address is in this range
            if (vaddress < vlow || vaddress > vhigh) {
                return false;
            }
        }
        return true;
    }

}
