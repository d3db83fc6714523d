package ch.ralleren.jms.selector;

/**
 *
 * Access to message properties for selector evaluation.
 *
 */
public interface MsgSelProperties {
    /**
     * Selector evaluation reads message properties only through these two methods.
     */
    public boolean propertyExists(String propertyName);
    public Object getObjectProperty(String propertyName)
            throws MessageSelectorException;
}
