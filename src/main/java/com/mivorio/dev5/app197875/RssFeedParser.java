/*
 * Builds the RSS 2.0 rule list: the channel/item entry rule, then title, pubDate and description.
 * The link becomes video_id unless youTube is set, in which case the YouTube rules are used
 * instead.
 */
package com.mivorio.dev5.app197875;

import com.parser.xml.rules.ParseRule;

import java.util.List;

/**
 * RSS 2.0: each channel/item is an entry. Its Media RSS rules follow the flag it was made with.
 */
final class RssFeedParser extends FeedRuleSet
{
 /**
  * Decides the Media RSS rules in place of the media argument of addRules.
  */
 private final boolean mediaSupport;

 RssFeedParser(final boolean mediaSupport)
 {
  this.mediaSupport = mediaSupport;
 }

 @Override
 final void addRules(final List<ParseRule> rules, final boolean media, final boolean youTube)
 {
  rules.add(new FeedRule("channel/item", null, null));
  rules.add(new FeedRule("item/title", "title", null));
  rules.add(new FeedRule("item/pubDate", "pubdate", null));
  if (youTube)
  {
   addYouTubeRules(rules, "item");
  }
  else
  {
   rules.add(new FeedRule("item/link", "video_id", null));
  }
  rules.add(new FeedRule("item/description", "description", null));
  if (mediaSupport)
  {
   addMediaRules(rules, "item");
  }
 }
}
