/*
 * Empty marker type that lets provider objects satisfy the JMS Destination interface.
 */
package ch.ralleren.jms;

import javax.jms.Destination;

public class IBusDestination implements Destination {
}
