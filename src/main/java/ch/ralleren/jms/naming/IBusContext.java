/*
 * Serves JNDI lookups for the JMS provider from one flat table of bindings. Any unbound name is
 * treated as a topic. Each Name overload turns its argument into a string with toString and calls
 * the String form, so "a/b" is a single flat key. Listing and subcontexts throw
 * OperationNotSupportedException. The environment is a private copy that callers may read and
 * change.
 */
package ch.ralleren.jms.naming;

import ch.ralleren.jms.IBusTopic;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Flat naming context of the JMS provider. A name that is bound returns its
 * object; any other name is a topic and returns an IBusTopic of that name
 * (a topic name or a full "ibus:" URL).
 */
public class IBusContext implements Context {

  /**
   * A private copy of the environment; addToEnvironment and removeFromEnvironment change only this
   * copy, never the caller's table.
   */
  private Hashtable env_;
  /**
   * A Hashtable, so binding a null name or a null object throws NullPointerException.
   */
  private Hashtable bindings_ = new Hashtable();

  public IBusContext(Hashtable env) {
    // Cloning keeps later changes to the caller's table out of this context; a null environment
    // gives an empty one.
    env_ = env == null ? new Hashtable() : (Hashtable) env.clone();
  }

  public Object lookup(String name) throws NamingException {
    // An unbound name never fails: lookup("prices") returns a new IBusTopic("prices") on every
    // call. A null name throws NullPointerException from the table.
    Object o = bindings_.get(name);
    return o != null ? o : new IBusTopic(name);
  }

  public Object lookup(Name name) throws NamingException {
    return lookup(name.toString());
  }

  public void bind(String name, Object obj) throws NamingException {
    // Only bind refuses a name that is already bound; rebind overwrites it.
    if (bindings_.containsKey(name)) {
      throw new NameAlreadyBoundException(name);
    }
    bindings_.put(name, obj);
  }

  public void bind(Name name, Object obj) throws NamingException {
    bind(name.toString(), obj);
  }

  public void rebind(String name, Object obj) throws NamingException {
    bindings_.put(name, obj);
  }

  public void rebind(Name name, Object obj) throws NamingException {
    rebind(name.toString(), obj);
  }

  public void unbind(String name) throws NamingException {
    // Unbinding a name that is not bound does nothing.
    bindings_.remove(name);
  }

  public void unbind(Name name) throws NamingException {
    unbind(name.toString());
  }

  public void rename(String oldName, String newName) throws NamingException {
    Object o = bindings_.get(oldName);
    if (o == null) {
      throw new NameNotFoundException(oldName);
    }
    // Binding the new name first means that if it is already bound, NameAlreadyBoundException is
    // thrown while the old binding is still there. Renaming a name to itself therefore throws.
    bind(newName, o);
    bindings_.remove(oldName);
  }

  public void rename(Name oldName, Name newName) throws NamingException {
    rename(oldName.toString(), newName.toString());
  }

  public NamingEnumeration list(String name) throws NamingException {
    throw new OperationNotSupportedException("list");
  }

  public NamingEnumeration list(Name name) throws NamingException {
    return list(name.toString());
  }

  public NamingEnumeration listBindings(String name) throws NamingException {
    throw new OperationNotSupportedException("listBindings");
  }

  public NamingEnumeration listBindings(Name name) throws NamingException {
    return listBindings(name.toString());
  }

  public void destroySubcontext(String name) throws NamingException {
    throw new OperationNotSupportedException("destroySubcontext");
  }

  public void destroySubcontext(Name name) throws NamingException {
    destroySubcontext(name.toString());
  }

  public Context createSubcontext(String name) throws NamingException {
    throw new OperationNotSupportedException("createSubcontext");
  }

  public Context createSubcontext(Name name) throws NamingException {
    return createSubcontext(name.toString());
  }

  public Object lookupLink(String name) throws NamingException {
    // There are no links, so a link lookup is the same as a plain lookup.
    return lookup(name);
  }

  public Object lookupLink(Name name) throws NamingException {
    return lookup(name);
  }

  public NameParser getNameParser(String name) throws NamingException {
    // Each call returns a new parser that builds a CompositeName, which splits on "/".
    return new NameParser() {
      public Name parse(String n) throws NamingException {
        return new CompositeName(n);
      }
    };
  }

  public NameParser getNameParser(Name name) throws NamingException {
    return getNameParser(name.toString());
  }

  public String composeName(String name, String prefix) throws NamingException {
    // For example, composeName("t", "a") gives "a/t"; an empty prefix returns the name unchanged.
    return prefix.length() == 0 ? name : prefix + "/" + name;
  }

  public Name composeName(Name name, Name prefix) throws NamingException {
    // The clone keeps addAll from changing the caller's prefix.
    return ((Name) prefix.clone()).addAll(name);
  }

  public Object addToEnvironment(String propName, Object propVal) throws NamingException {
    return env_.put(propName, propVal);
  }

  public Object removeFromEnvironment(String propName) throws NamingException {
    return env_.remove(propName);
  }

  public Hashtable getEnvironment() throws NamingException {
    return (Hashtable) env_.clone();
  }

  public void close() throws NamingException {
    // Close clears the bindings but keeps the environment, so lookups afterwards still return
    // topics.
    bindings_.clear();
  }

  public String getNameInNamespace() throws NamingException {
    // The namespace is flat, so its full name is empty.
    return "";
  }
}
