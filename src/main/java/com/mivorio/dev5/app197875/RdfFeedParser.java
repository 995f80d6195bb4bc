/*
 * Adds a single rule that makes each item directly under rdf:RDF an entry. The media and YouTube
 * arguments do not change it.
 */
package com.mivorio.dev5.app197875;

import com.parser.xml.rules.ParseRule;

import java.util.List;

/**
 * RSS 1.0 (RDF), its structure: the items are children of rdf:RDF, beside the channel. The
 * fields of an item are RdfItemParser's.
 */
final class RdfFeedParser extends FeedRuleSet
{
 @Override
 final void addRules(final List<ParseRule> rules, final boolean mediaSupport, final boolean youTube)
 {
  rules.add(new FeedRule("rdf:RDF/item", null, null));
 }
}
