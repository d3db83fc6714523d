package ch.ralleren.ibus;

import java.io.Serializable;

/**
 * Marks a reply that carries no data. There is one instance, also after deserialization.
 */
public class NoReply implements Serializable {
    private static final NoReply instance_ = new NoReply();

    private NoReply() {
    }

    public static NoReply getInstance() {
        return instance_;
    }

    /**
     * Deserialization creates a new object; returning the single instance keeps identity checks
     * against getInstance() true.
     */
    private Object readResolve() {
        return instance_;
    }
}
