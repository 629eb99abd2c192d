package unnamed;

/**
 * Indicates where the renewal time should be retrieved.
 */

public enum RenewalSource
{
    /**
     * Retrieve values from account database.
     */
    FROM_USER_DATA,

    /**
     * Compute the renewal time from the configured renewal interval.
     */
    FROM_PROPERTIES_RENEWAL,

    /**
     * Compute the renewal time from the configured token renewal retry interval.
     */
    FROM_PROPERTIES_RETRY
}
