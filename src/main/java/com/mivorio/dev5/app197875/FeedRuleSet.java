/*
 * Each subclass adds its format's FeedRule objects to a shared list. The static helpers add rule
 * groups under a given item path: for item "entry", a rule path is "entry/media:thumbnail".
 */
package com.mivorio.dev5.app197875;

import com.parser.xml.rules.ParseRule;

import java.util.List;

/**
 * The parse rules of one feed format (the parsers ParserRegistry takes). Rules are stateless: the
 * entry being read lives in FeedItemHandler.
 */
abstract class FeedRuleSet
{
 abstract void addRules(final List<ParseRule> rules, final boolean mediaSupport, final boolean youTube);

 /**
  * Media RSS thumbnails of an entry, on their own or in a media:group.
  */
 static void addMediaRules(final List<ParseRule> rules, final String item)
 {
  // Both thumbnail rules take the url attribute when the element opens; the first to fire fills
  // thumb and later ones are ignored.
  rules.add(new FeedRule(item + "/media:thumbnail", "thumb", "url"));
  rules.add(new FeedRule(item + "/media:group/media:thumbnail", "thumb", "url"));
 }

 /**
  * A YouTube entry: its video id, and the description and thumbnail of its media:group.
  */
 static void addYouTubeRules(final List<ParseRule> rules, final String item)
 {
  rules.add(new FeedRule(item + "/yt:videoId", "video_id", null));
  rules.add(new FeedRule(item + "/media:group/media:description", "description", null));
  // This path also appears in addMediaRules, so the YouTube rules alone still give an entry a
  // thumbnail.
  rules.add(new FeedRule(item + "/media:group/media:thumbnail", "thumb", "url"));
 }
}
