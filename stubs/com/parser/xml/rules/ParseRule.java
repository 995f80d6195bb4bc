package com.parser.xml.rules;

import org.xmlpull.v1.XmlPullParser;

import java.util.List;

/**
 * Stand-in for the rule type of the com.parser.xml library, which no registry serves: own code
 * written from its callers. A rule names an element by the last steps of its path ("item/title",
 * names as written in the document, prefixes included) and is told when such an element starts
 * (its attributes are readable from the parser then) and ends (with the element's own text).
 */
public abstract class ParseRule<T>
{
 private final String[] steps;

 protected ParseRule(final String path)
 {
  steps = path.split("/");
 }

 /**
  * @return true when the open elements, outermost first, end with this rule's path.
  */
 public final boolean matches(final List<String> open)
 {
  int offset = open.size() - steps.length;
  if (offset < 0)
  {
   return false;
  }
  for (int i = 0; i < steps.length; i++)
  {
   if (!steps[i].equals(open.get(offset + i)))
   {
    return false;
   }
  }
  return true;
 }

 public void start(final XmlPullParser parser, final T handler)
 {
 }

 public void end(final String text, final T handler)
 {
 }
}
