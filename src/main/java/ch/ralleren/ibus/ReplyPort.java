package ch.ralleren.ibus;

import java.io.Serializable;

/**
 * Interface ReplyPort is used on receiver side
 * to send a reply to a request.
 **/
public interface ReplyPort
{

	/**
	 * Sending a reply.
	 * @param serializable the reply sent
	 * @throws AlreadyRepliedException
	 *  when two replies are sent on a same ReplyPort
	 * @throws CommunicationException
	 *  maybe when network connection fails.
	 **/
	public void reply(Serializable serializable) throws AlreadyRepliedException, CommunicationException;
	
	/**
	 * Answering a request without a reply object.
	 * @throws AlreadyRepliedException
	 *  when two replies are sent on a same ReplyPort
	 * @throws CommunicationException
	 *  maybe when network connection fails.
	 **/
	public void noReply() throws AlreadyRepliedException, CommunicationException;
	
	/**
	 * Tells if this ReplyPort has already been replied.
	 * @return <code>true</code> if this ReplyPort has already been replied,
	 *  otherwise <code>false</code>.
	 **/
	public boolean isReplied();
	
}
