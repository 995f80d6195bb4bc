/*
 * The parser calls start when a rule's path opens and end with the element's text when it closes.
 * Each rule acts in only one of the two, chosen by which of column and attribute are set.
 */
package com.mivorio.dev5.app197875;

import com.parser.xml.rules.ParseRule;

import org.xmlpull.v1.XmlPullParser;

/**
 * One rule of the feed formats. Without a column it marks an entry: the handler starts one when
 * the element opens and stores it when the element closes. With a column it gives the entry's
 * column a value: the element's text or, when an attribute is named, that attribute.
 */
final class FeedRule extends ParseRule<FeedItemHandler>
{
 private final String column;
 private final String attribute;

 FeedRule(final String path, final String column, final String attribute)
 {
  super(path);
  this.column = column;
  this.attribute = attribute;
 }

 @Override
 public final void start(final XmlPullParser parser, final FeedItemHandler handler)
 {
  if (null == column)
  {
   handler.startItem();
  }
  else if (null != attribute)
  {
   // Attribute values are read at start, while the parser sits on the opening tag; a missing
   // attribute gives null, which setField ignores.
   handler.setField(column, parser.getAttributeValue(null, attribute));
  }
 }

 @Override
 public final void end(final String text, final FeedItemHandler handler)
 {
  if (null == column)
  {
   handler.endItem();
  }
  else if (null == attribute)
  {
   // The element's text is used only when no attribute is named.
   handler.setField(column, text);
  }
 }
}
