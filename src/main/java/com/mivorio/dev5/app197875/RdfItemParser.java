/*
 * Maps an RDF item's title, link, description and dc:date to the feed fields title, video_id,
 * description and pubdate. The shared Media RSS rules are added only when mediaSupport is set, and
 * youTube is ignored.
 */
package com.mivorio.dev5.app197875;

import com.parser.xml.rules.ParseRule;

import java.util.List;

/**
 * RSS 1.0 (RDF), the fields of an item.
 */
final class RdfItemParser extends FeedRuleSet
{
 @Override
 final void addRules(final List<ParseRule> rules, final boolean mediaSupport, final boolean youTube)
 {
  rules.add(new FeedRule("item/title", "title", null));
  rules.add(new FeedRule("item/link", "video_id", null));
  rules.add(new FeedRule("item/description", "description", null));
  rules.add(new FeedRule("item/dc:date", "pubdate", null));
  if (mediaSupport)
  {
   addMediaRules(rules, "item");
  }
 }
}
