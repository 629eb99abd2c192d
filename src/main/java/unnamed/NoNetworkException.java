/*
 * Checked exception with a fixed message for a failed network connection.
 */
package unnamed;

/**
 * Indicates that the Client could not access the network.
 */

public final class NoNetworkException extends Exception
{
    public NoNetworkException() {
        super("Could not connect to network");
    }
}
