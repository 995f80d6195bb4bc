/*
 * Caches the lists of parse rules that FeedRuleSet objects build, keyed by the rule set's class
 * and the two option flags.
 */
package com.mivorio.dev5.app197875;

import com.parser.xml.rules.ParseRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the parse rules of the feed formats for RssService. Rules asked for with register set
 * are kept, and the same format with the same options gets them again without a rebuild.
 */
final class ParserRegistry
{
 private final Map<String, List<ParseRule>> registered = new HashMap<String, List<ParseRule>>();

 /**
  * Appends the format's rules for these options to out.
  */
 final void addParsers(final ArrayList<ParseRule> out, final FeedRuleSet parser, final boolean mediaSupport, final boolean youTube, final boolean register)
 {
  // Example: a rule set of class X with media support and no YouTube gives the key "X/true/false",
  // so two instances of the same class share one entry.
  String key = parser.getClass().getName() + "/" + mediaSupport + "/" + youTube;
  List<ParseRule> rules = registered.get(key);
  if (null == rules)
  {
   rules = new ArrayList<ParseRule>();
   parser.addRules(rules, mediaSupport, youTube);
   // Without register, the newly built list is used once, and a later call builds it again.
   if (register)
   {
    registered.put(key, rules);
   }
  }
  // out receives the cached list's elements, so callers share the same ParseRule objects.
  out.addAll(rules);
 }
}
