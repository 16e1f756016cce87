package com.tordevik.vrta.comms;

/**
 * Thrown when the VECU replies with an error code
 */
public class VECUErrorException extends RuntimeException {

    private final int m_Err;

    /**
     * Construct with Error Code
     *
     * @param err The Error code
     */
    public VECUErrorException(int err) {
        super("VECU Error: " + err);
        // The code is kept apart from the message so callers can branch on it without parsing
        // text.
        m_Err = err;
    }

    /**
     * the VECU Connection Error
     *
     * @return error code
     */
    public final int err() {
        return m_Err;
    }
}
