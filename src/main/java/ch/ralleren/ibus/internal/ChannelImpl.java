package ch.ralleren.ibus.internal;

import ch.ralleren.ibus.ChannelLostMessageListener;
import ch.ralleren.ibus.ChannelURL;
import ch.ralleren.ibus.ChannelViewChangeListener;
import ch.ralleren.ibus.CommunicationException;
import ch.ralleren.ibus.NotRegisteredException;
import ch.ralleren.ibus.ProtocolStackManager;
import ch.ralleren.ibus.PublishEvent;
import ch.ralleren.ibus.RequestEvent;
import ch.ralleren.ibus.SignalListener;
import ch.ralleren.ibus.config.Config;
import ch.ralleren.ibus.protocol.ProtocolStack;
import ch.ralleren.ibus.util.Log;
import ch.ralleren.ibus.util.StacktraceHelper;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of Channel interface
 */

public class ChannelImpl implements Deliver
{
   public static final Log  log_ =
                                         new Log("ChannelImpl");

   // Application must only see only one facade for each channel URL.
   static Hashtable         singleton_ =
                                         new Hashtable();
   static int               countRef;

   protected long countReferences_;

   // Note: attribute "subscriber_" : subscriber= consumer= Client.
   DeliverObjectHelper      subscriber_;
   DeliverRequestHelper     replyer_;

   ChannelViewChangeHelper  channelViewChangeHelper_;
   ChannelLostMessageHelper channelLostMessageHelper_;
   SignalHelper             signalHelper_;
   int producers_;                                        // Producer= Supplier.
   ProtocolStack            protocolStack_;
   ChannelURL               url_;
   ChannelURL               normalizedURL_; // used as production topic

   protected transient Dictionary    talkerProp_; // Message properties to be used
                                                  // when sending events
   protected transient Dictionary    listenerProp_; // Described below

   // Initialize the object and register it int the hash using the URL as Key.

   private ChannelImpl(ChannelURL url)
      throws MalformedURLException
   {
      // Depending on the order of the contents of the getExpandedQOS
      // Hashtable, the same producer could create two or more ChannelImpl
      // objects -- one for each different ordering.
      String key = url.getExpandedQOS()+url.getTopic();

      protocolStack_ =
                     ProtocolStackManager.createProtocolStack(url.getQOS());
      url_ = url;
      normalizedURL_ = protocolStack_.normalizeURL(url);

      // createChannelImpl checks the key first, so a non-null previous entry here means two
      // instances for one key.
      if (singleton_.put(key, this) != null) {
         log_.panic("ChannelImpl.ChannelImpl: second object for same URL: ",
                    key);
      }

      countRef++;
   }

   /**
    * Synchronized on the class so two threads cannot both miss the cache and build two instances
    * for one key.
    */
   public static synchronized ChannelImpl createChannelImpl(
         ChannelURL url) throws MalformedURLException
   {
      // The key must be built exactly as in the constructor and in dec, or lookups and removals
      // miss the cached instance.
      String key = url.getExpandedQOS() + url.getTopic();
      ChannelImpl _channelImpl = (ChannelImpl)singleton_.get(key);

      if (_channelImpl == null) {
         _channelImpl = new ChannelImpl(url);
         log_.junk("ChannelImpl.createChannelImpl: New ChannelImpl: ", key);
      }
      else {
         log_.junk("ChannelImpl.createChannelImpl: ChannelImpl from: ", key);
      }

      return _channelImpl;
   }

   /**
    * countRef counts live instances; a non-empty cache once it reaches zero is only logged.
    */
   protected void finalize() throws Throwable {
      super.finalize();

      countRef--;

      if (countRef == 0) {
         if (singleton_.size() != 0) {
            log_.junk("ChannelImpl.finalize: singleton: "+singleton_.size());
         }
      }
   }

   /**
    * Identity equality: any two distinct instances compare unequal.
    */
   public boolean equals(Object obj) {
      return this == obj;
   }
   //-------------------------------------------------------------------------
   // implementation of Deliver interface.
   // Methods for dealing with 'Consumer'/'Subscriber'.
   //-------------------------------------------------------------------------
   // register / unregister for subscriptions

   public synchronized void register(DeliverObject deliTo)
         throws CommunicationException
   {
      if (subscriber_ == null) {
         subscriber_ = new DeliverObjectHelper();
      }

      // The listener is registered with the protocol stack only when the combined count of
      // subscribers and replyers becomes 1, so it stays shared by both kinds.
      int number = subscriber_.add(deliTo);

      if (replyer_ != null) {
         number += replyer_.getSize();
      }

      log_.junk("ChannelImpl.register(DeliverObject): ",
                "Number consumer(s) = "+number+"; '",
                normalizedURL_, "'");
      if (number == 1) {
         try {
            protocolStack_.registerListener(
                  normalizedURL_, listenerProp_, this);
         }
         catch (CommunicationException e) {
            // Revert registration of the deliver object.
            subscriber_.remove(deliTo);

            log_.warn("ChannelImpl.register(DeliverObject): "+
                      "registerConsumer failed. Registration reverted: " + e);

            throw e;
         }
      }
   }

   public synchronized void unregister(DeliverObject deliTo)
         throws CommunicationException
   {
      if (subscriber_ == null) {
         log_.panic("ChannelImpl.unregister: subscriber_ is null.");
      }

      // Only when both subscribers and replyers reach zero is the stack listener unregistered.
      int number = subscriber_.remove(deliTo);

      if (number == 0) {
         subscriber_ = null;
      }

      if (replyer_ != null) {
         number += replyer_.getSize();
      } 

      log_.junk("ChannelImpl.unregister(DeliverObject): ",
                "Number consumer(s) = "+number+"; '",
                normalizedURL_, "'");
      if (number == 0) {
         try {
            protocolStack_.unregisterListener(normalizedURL_);
         }
         catch (CommunicationException e) {
            log_.warn("ChannelImpl.unregister(DeliverObject): ",
                      "unregisterConsumer failed: ", e);

            throw e;
         }
      }
   }

   public synchronized void register(DeliverRequest deliFro)
         throws CommunicationException
   {
      if (replyer_ == null) {
         replyer_ = new DeliverRequestHelper();
      }

      int number = replyer_.add(deliFro);

      if (subscriber_ != null) {
         number += subscriber_.getSize();
      }

      log_.junk("ChannelImpl.register(DeliverRequest): ",
                "Number consumer(s) = "+number+"; '",
                normalizedURL_, "'");
      if (number == 1) {
         try {
            protocolStack_.registerListener(
                  normalizedURL_, listenerProp_, this);
         }
         catch (CommunicationException e) {
            // Revert registration of the deliver request, as the DeliverObject path does.
            replyer_.remove(deliFro);

            log_.warn("ChannelImpl.register(DeliverRequest): ",
                      "registerConsumer failed: ", e);

            throw e;
         }
      }
   }


   public synchronized void unregister(DeliverRequest deliTo)
         throws CommunicationException
   {
      if (replyer_ == null) {
         log_.panic("ChannelImpl.unregister: subscriber_ is null.");
      }

      int number = replyer_.remove(deliTo);

      if (number == 0) {
         replyer_ = null;
      }

      if (subscriber_ != null) {
         number += subscriber_.getSize();
      } 

      log_.junk("ChannelImpl.unregister(DeliverRequest): ",
                "Number consumer(s) = "+number+"; '",
                normalizedURL_, "'");
      // A failed unregistration here is only logged, not rethrown as in the DeliverObject variant.
      if (number == 0) {
         try {
            protocolStack_.unregisterListener(normalizedURL_);
         }
         catch (CommunicationException e) {
            log_.warn("ChannelImpl.unregister(DeliverObject): ",
                      "unregisterConsumer failed :" + e);
         }
      }
   }

   /** Registers a talker; the first talker is registered with the
    * protocol stack.
    */
   public synchronized void register()
         throws CommunicationException
   {
      // producers_ counts talkers; only the 0 to 1 step calls registerTalker, after which it is
      // incremented. If registerTalker throws, the count stays 0.
      if (producers_ < 0) {
         log_.warn("ChannelImpl.register: producers_ ",
                   "is negative! ("+producers_+")");
      }

      // Should we try to handle the case where
      // registerTalker is not (1) properly logically paired with
      // a corresponding unregisterTalker call; or
      // (2) not executed by the thread that called register()?
      if (producers_==0) {
         protocolStack_.registerTalker(normalizedURL_, talkerProp_);
      }
      ++producers_;
   }

   public synchronized void unregister()
         throws CommunicationException
   {
      // The decrement happens before the check, so the talker is unregistered on the 1 to 0 step.
      if (--producers_ < 0) {
         log_.warn("ChannelImpl.unregister: producers_ " +
                   "is negative! ("+producers_+")");
      }
      if (producers_ == 0) {
         log_.junk("ChannelImpl.unregister: unregisterProducer: ",
                   normalizedURL_);
         protocolStack_.unregisterTalker(normalizedURL_);
      }
   }

   //-------------------------------------------------------------------------
   // implementation of Deliver interface.
   // Methods for dealing with 'Producer'/'Supplier'.
   //-------------------------------------------------------------------------
   public void publish(Serializable serializable, Dictionary messageProperties)
         throws CommunicationException, NotRegisteredException
   {
      // A null protocolStack_ after dec disposed the channel surfaces as NullPointerException; the
      // stack is checked only to log it, then the exception is rethrown.
      try {
         protocolStack_.publish(normalizedURL_, serializable,
                                messageProperties);
      }
      catch (NullPointerException exception) {
         if (protocolStack_ == null) {
            log_.panic("ChannelImpl.publish: No protocol stack for ",
                       "ChannelURL '", normalizedURL_, "'");
         }

         // Reforward the exception:
         throw exception;
      }
   }

   /** This implements the request method in the Deliver interface for
    * channels: request will return a Vector in which each entry will contain the
    * reply from each consumer.
    */
   public Vector request(Serializable data, Dictionary messageProperties)
                         throws CommunicationException, NotRegisteredException
   {
      try {
         return protocolStack_.request(normalizedURL_, data, messageProperties);
      }
      catch (NullPointerException exception) {
         if (protocolStack_ == null) {
            log_.panic("ChannelImpl.publish: No protocol stack for ",
                       "ChannelURL '", normalizedURL_, "'");
         }
         // Reforward the exception:
         throw exception;
      }
   }

   public void deliverObject(PublishEvent ev) {
      try {
         ev.setChannelURL(normalizedURL_);
         // subscriber_ is null when no subscriber is registered; the NullPointerException is
         // caught and logged instead of reaching the protocol stack.
         subscriber_.deliverObject(ev);
      }
      catch (NullPointerException exception) {
         log_.info ("deliverObject: got event but no subscriber. ",
                    "protocolStack_ = ", protocolStack_);
      }
   }

   public void deliverRequest(RequestEvent ev) {
      try {
         ev.setChannelURL(normalizedURL_);
         replyer_.deliverRequest(ev);
      }
      catch (NullPointerException exception) {
         log_.info ("deliverRequest: got event but no subscriber. ",
                    "protocolStack_ = ", protocolStack_);
      }
   }

   /** Number of registered subscribers and replyers of this channel.
    */
   final synchronized long getReceiverNumber() {
      // Sum of both helper sizes, for example 2 subscribers plus 1 replyer gives 3.
      int n = 0;

      if (subscriber_ != null) {
         n += subscriber_.getSize();
      }

      if (replyer_ != null) {
         n += replyer_.getSize();
      }

      return n;
   }

   synchronized public void addChannelViewChangeListener(
	ChannelViewChangeListener l) {
	  // One helper per channel is registered with the stack on first use; later listeners are only
	  // added to it.
	  if (channelViewChangeHelper_ == null) {
		  channelViewChangeHelper_ = new ChannelViewChangeHelper(null);
		  protocolStack_.registerChannelViewChangeListener(
			normalizedURL_, channelViewChangeHelper_);
	  }
	  channelViewChangeHelper_.addChannelViewChangeListener(l);
   }

   synchronized public void removeChannelViewChangeListener(
				    ChannelViewChangeListener l) {
	   channelViewChangeHelper_.removeChannelViewChangeListener(l);
	   // The helper is unregistered and dropped when its last listener goes, so the next add
	   // registers a fresh one.
	   if (channelViewChangeHelper_.getSize() == 0) {
		   protocolStack_.unregisterChannelViewChangeListener(
			normalizedURL_, channelViewChangeHelper_);
		   channelViewChangeHelper_ = null;
	   }
   }

   synchronized public void addChannelLostMessageListener(
	ChannelLostMessageListener l) {
	  if (channelLostMessageHelper_ == null) {
		  channelLostMessageHelper_ = new ChannelLostMessageHelper(null);
		  protocolStack_.registerChannelLostMessageListener(
			normalizedURL_, channelLostMessageHelper_);
	  }
	  channelLostMessageHelper_.addChannelLostMessageListener(l);
   }

   synchronized public void removeChannelLostMessageListener(
				    ChannelLostMessageListener l) {
	   channelLostMessageHelper_.removeChannelLostMessageListener(l);
	   if (channelLostMessageHelper_.getSize() == 0) {
		   protocolStack_.unregisterChannelLostMessageListener(
			normalizedURL_, channelLostMessageHelper_);
		   channelLostMessageHelper_ = null;
	   }
   }

   synchronized public void addSignalListener(SignalListener l) {
	  if (signalHelper_ == null) {
		  signalHelper_ = new SignalHelper(null);
		  protocolStack_.registerSignalListener(normalizedURL_, signalHelper_);
	  }
	  signalHelper_.addSignalListener(l);
   }

   synchronized public void removeSignalListener(SignalListener l) {
	   signalHelper_.removeSignalListener(l);
	   if (signalHelper_.getSize() == 0) {
		   protocolStack_.unregisterSignalListener(normalizedURL_, signalHelper_);
           // Don't leave dead references to our stuff lying around:
		   signalHelper_ = null;
	   }
   }

   public ChannelURL getChannelURL() {
      return normalizedURL_;
   }          
   
  /** For the benefit of those managing the protocol stack. 
   */
  public ProtocolStack getProtocolStack() {
      return protocolStack_;
  }
  
   final long getSenderNumber() {
      return producers_;
   }

   synchronized public void setTalkerProperties(Dictionary p) {
      talkerProp_ = p;
   }

   synchronized public Dictionary getTalkerProperties() {
      return talkerProp_;
   }

   synchronized public void setListenerProperties(Dictionary p) {
      listenerProp_ = p;
   }

   /** To discuss later:
    * When a new listener arrives on the wire, who is responsible for
    * matching correct access control info to the listener/protocolstack?
    * It could be managed farther down in the protocol stack, or
    * managed here. I will assume the former.
    */
   synchronized public Dictionary getListenerProperties() {
      return listenerProp_;
   }

   /**
    * countReferences_ counts facades holding this channel; it is separate from the receiver and
    * producer counts. Callers of inc() and dec() hold the class lock, as createChannelImpl does.
    */
   public void inc() {
      if (countReferences_ < 0L) {
         log_.panic("ChannelImpl.inc: "+
                    "countReferences_ is negative! "+countReferences_);
      }

      countReferences_++;

      log_.junk("ChannelImpl.inc: "+countReferences_+" '",
                normalizedURL_, "'");
   }

   public void dec() {
      --countReferences_;

      log_.junk("ChannelImpl.dec: "+countReferences_+" '",
                normalizedURL_, "'");

      if (countReferences_ < 0L) {
         log_.info("ChannelImpl.dec: "+
                    "countReferences_ is negative! "+countReferences_+" '",
                     normalizedURL_, "'");
      }

      // At zero references the channel is torn down: talkers are unregistered, the cache entry
      // removed and the stack told to dispose the URL.
      if (countReferences_ == 0L) {
         // Remove this ChannelImpl object from the cache of channels:
         String key = url_.getExpandedQOS()+url_.getTopic();

         if (subscriber_ != null) {
            log_.info("ChannelImpl.dec: " +
                      "subscriber_ is not null. '",
                      normalizedURL_, "'");
         }
         if (replyer_ != null) {
            log_.info("ChannelImpl.dec: " +
                      "replyer_ is not null. '",
                      normalizedURL_, "'");
         }

         // Loops while producers_ is positive; unregister decrements before it can throw, so each
         // pass lowers the count and the loop ends.
         while (producers_ > 0) {
            try {
               unregister();
            }
            catch (CommunicationException exceptionUnreg) {
               log_.warn("Unregistration for " + normalizedURL_
                         + " failed: " 
                         + Config.LINE_SEPARATOR
                         + exceptionUnreg.toString()
                         + Config.LINE_SEPARATOR
                         + StacktraceHelper.printStacktrace(exceptionUnreg));
            }
            log_.junk("ChannelImpl.dec: " +
                      "producers_ is not zero. ("+producers_+") '",
                      normalizedURL_, "'");
         }

         if (singleton_.remove(key) ==  null) {
            log_.warn("dec: cannot find ChannelImpl for key ", key);
         }

         // help the garbage collector
         protocolStack_.disposeChannel (normalizedURL_);
         // After these are cleared, publish, request and the deliver methods fall into their
         // NullPointerException handling.
         protocolStack_ = null;
         url_ = null;
         normalizedURL_ = null;
      }
   }
}
