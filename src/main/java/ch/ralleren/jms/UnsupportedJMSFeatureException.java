/*
 * Reports an unsupported JMS feature by throwing. throwOne first builds
 * java.lang.UnsupportedOperationException by reflection with the text "<feature> is not
 * implemented in iBus" and throws it unchecked. Only if a reflection step fails, with the error
 * printed to standard output, does it throw this checked exception instead. Despite its
 * JMSException return type, it never returns normally.
 */
package ch.ralleren.jms;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.jms.JMSException;

public class UnsupportedJMSFeatureException extends IBusJMSException {

    public static JMSException throwOne(String featureSet) throws UnsupportedJMSFeatureException {
        // Throws java.lang.UnsupportedOperationException via reflection; if that
        // fails, falls back to throwing this checked exception.
        try {
            @SuppressWarnings("unchecked")
            Class exceptionClass = Class.forName("java.lang.UnsupportedOperationException");
            @SuppressWarnings("unchecked") Class [] argTypes = new Class[1];
            argTypes[0] = String.class;
            @SuppressWarnings("unchecked") Constructor ctor = exceptionClass.getConstructor(argTypes);
            Object [] args = new Object[1];
            args[0] = featureSet + " is not implemented in iBus";
            System.out.println("Creating new exception instance");
            // The thrown RuntimeException matches none of the catch clauses below, so it leaves
            // the method directly.
            throw (RuntimeException) ctor.newInstance(args);
        }
        catch (ClassNotFoundException e) {
            System.out.println("Exception " + e);
        } catch (NoSuchMethodException e) {
            System.out.println("Exception " + e);
        } catch (InstantiationException e) {
            System.out.println("Exception " + e);
        } catch (InvocationTargetException e) {
            System.out.println("Exception " + e);
        } catch (IllegalAccessException e) {
            System.out.println("Exception " + e);
        }
        throw new UnsupportedJMSFeatureException(featureSet);
    }

    /**
     * The message becomes the feature text followed by " is not implemented in iBus//JMS".
     */
    public UnsupportedJMSFeatureException(String featureSet) {
        super(featureSet + " is not implemented in iBus//JMS");
    }
}
