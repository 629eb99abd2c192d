package unnamed;

/**
 * Identifies whether this is a user token renewal or
 * an encryption key renewal.
 */

public enum RenewalType
{
    /**
     * Periodic renewal of the user token.
     */
    TOKEN_RENEWAL,

    /**
     * Periodic renewal of the encryption keys.
     */
    ENCRYPTION_KEY_RENEWAL
}
