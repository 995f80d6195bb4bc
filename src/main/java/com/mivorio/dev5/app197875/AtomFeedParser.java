/*
 * Registers ParseRules that map Atom elements to an entry's fields. These cover the title and the
 * date, then a link or the YouTube rules, then the description, with media rules added only when
 * asked.
 */
package com.mivorio.dev5.app197875;

import com.parser.xml.rules.ParseRule;

import java.util.List;

/**
 * Atom: each feed/entry is an entry.
 */
final class AtomFeedParser extends FeedRuleSet
{
 @Override
 final void addRules(final List<ParseRule> rules, final boolean mediaSupport, final boolean youTube)
 {
  rules.add(new FeedRule("feed/entry", null, null));
  rules.add(new FeedRule("entry/title", "title", null));
  rules.add(new FeedRule("entry/published", "pubdate", null));
  // Both published and updated fill pubdate.
  rules.add(new FeedRule("entry/updated", "pubdate", null));
  if (youTube)
  {
   addYouTubeRules(rules, "entry");
  }
  else
  {
   // Without YouTube rules, the link's href attribute is stored as video_id.
   rules.add(new FeedRule("entry/link", "video_id", "href"));
  }
  rules.add(new FeedRule("entry/summary", "description", null));
  // Both summary and content fill description.
  rules.add(new FeedRule("entry/content", "description", null));
  if (mediaSupport)
  {
   addMediaRules(rules, "entry");
  }
 }
}
