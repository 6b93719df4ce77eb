/*
 * Checked exception for file-handling failures; its four constructors pass the message and cause
 * unchanged to Exception.
 */
package org.fenrenex.file;

/**
 * Exception to indicate problems with file handling.
 */
public class FileException extends Exception
{
   private static final long serialVersionUID = -6374033642436437117L;

   public FileException()
   {
      super();
   }

   public FileException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public FileException(String message)
   {
      super(message);
   }

   public FileException(Throwable cause)
   {
      super(cause);
   }

}
