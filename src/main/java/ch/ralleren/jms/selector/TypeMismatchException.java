package ch.ralleren.jms.selector;

/** <code>TypeMismatchException</code> is thrown for signalling an
 *  incompatible type of the operands of an operator.
 */
public class TypeMismatchException extends MessageSelectorException
{
  /**
   * The message is passed unchanged to MessageSelectorException.
   */
  public TypeMismatchException(String msg)
    {
      super(msg);
    }
}
