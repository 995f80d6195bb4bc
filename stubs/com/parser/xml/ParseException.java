package com.parser.xml;

/**
 * Stand-in for the com.parser.xml library's error (no registry serves it): the document could
 * not be read as XML.
 */
public class ParseException extends Exception
{
 public ParseException(final String message, final Throwable cause)
 {
  super(message, cause);
 }
}
