package ch.ralleren.ibus.protocol;

import ch.ralleren.ibus.BaseException;

/**
 * Thrown by {@link ProtocolObject#dnNormalize} when a channel URL cannot be normalized.
 */
public class NormalizationException extends BaseException {
    public NormalizationException(String message) {
        super(message);
    }
}
