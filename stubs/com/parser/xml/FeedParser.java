package com.parser.xml;

import android.util.Xml;

import com.parser.xml.rules.ParseRule;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the com.parser.xml library's parser (no registry serves it): own code written from
 * its callers. It pulls the document through Android's XmlPullParser, without namespace
 * processing, and hands each element to the rules whose path it ends. cancel() may be called from
 * another thread; the parse then stops at the next event.
 */
public class FeedParser<T>
{
 private final ParseRule<? super T>[] rules;
 private volatile boolean cancelled = false;

 public FeedParser(final ParseRule<? super T>[] rules)
 {
  this.rules = rules;
 }

 public void cancel()
 {
  cancelled = true;
 }

 /**
  * @throws ParseException when the stream is not well-formed XML or has no root element.
  */
 public void parse(final InputStream in, final T handler) throws ParseException, IOException
 {
  List<String> open = new ArrayList<String>();
  List<List<ParseRule<? super T>>> matched = new ArrayList<List<ParseRule<? super T>>>();
  List<StringBuilder> texts = new ArrayList<StringBuilder>();
  boolean rootSeen = false;
  try
  {
   XmlPullParser parser = Xml.newPullParser();
   parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
   parser.setInput(in, null);
   for (int event = parser.next(); XmlPullParser.END_DOCUMENT != event; event = parser.next())
   {
    if (cancelled)
    {
     return;
    }
    if (XmlPullParser.START_TAG == event)
    {
     rootSeen = true;
     open.add(parser.getName());
     List<ParseRule<? super T>> hits = new ArrayList<ParseRule<? super T>>();
     for (ParseRule<? super T> rule : rules)
     {
      if (rule.matches(open))
      {
       hits.add(rule);
       rule.start(parser, handler);
      }
     }
     matched.add(hits);
     texts.add(new StringBuilder());
    }
    else if (XmlPullParser.TEXT == event && !texts.isEmpty())
    {
     texts.get(texts.size() - 1).append(parser.getText());
    }
    else if (XmlPullParser.END_TAG == event)
    {
     int last = open.size() - 1;
     String text = texts.remove(last).toString();
     for (ParseRule<? super T> rule : matched.remove(last))
     {
      rule.end(text, handler);
     }
     open.remove(last);
    }
   }
  }
  catch (XmlPullParserException e)
  {
   throw new ParseException(e.getMessage(), e);
  }
  if (!rootSeen)
  {
   throw new ParseException("no root element", null);
  }
 }
}
