package com.fennovex;

import com.fennovex.util.FormattedXMLElement;
import com.fennovex.util.Logger;

import java.util.Enumeration;
import java.util.Vector;

import nanoxml.XMLElement;

/**
 * Class for sets of rules.
 * Each set contains a number of rules that are checked
 * against to find out how many spam points are added to the message.
 */
public class RuleSet {
  public static final int OR = 0;
  public static final int AND = 1;
  public static final int ADD = 2;

  /** The name of the Rule (title shown in lists, etc.). */
  public String setName = null;
  /** Amount to add if these rules match something. */
  public int weight = 0;
  /** How the rule results are combined: OR, AND or ADD. */
  public int relation = OR;
  /** Should this set of rules be used? */
  public boolean enabled = true;
  /** The set of sub-rules that must match (or not) to affect the score. */
  public Vector rules = null;


  // Constructors ////////////////////////////////////////////

  /** Create an "empty" RuleSet. */
  public RuleSet() {
    setName = new String("");
    rules = new Vector();
  }


  /**
   * Create a new (actual) RuleSet out of an XMLElement.
   * It is assumed the caller has checked the XMLElement to make sure
   * it is a ruleset.
   *
   * @param xmlRuleSet XML element that has the data for this RuleSet
   */
  public RuleSet(XMLElement xmlRuleSet) {
    // A missing name leaves setName null. A missing enabled attribute leaves the set enabled.
    String attrValue = null;

    // Get name attribute, if any
    if ((attrValue = xmlRuleSet.getStringAttribute("name")) != null)
      setName = attrValue;

    // Get weight attribute, if any
    if ((attrValue = xmlRuleSet.getStringAttribute("weight")) != null)
      weight = Integer.parseInt(attrValue);

    // Get relation attribute, if any
    if ((attrValue = xmlRuleSet.getStringAttribute("relation")) != null) {
      // An unrecognised relation leaves OR in place.
      if (attrValue.equalsIgnoreCase("OR"))
        relation = OR;
      else if (attrValue.equalsIgnoreCase("AND"))
        relation = AND;
      else if (attrValue.equalsIgnoreCase("ADD"))
        relation = ADD;
    }

    // Get enabled attribute, if any
    if ((attrValue = xmlRuleSet.getStringAttribute("enabled")) != null)
      enabled = attrValue.equalsIgnoreCase("YES");

    // Read in the Rules
    readRules(xmlRuleSet);
  }


  /** Read in the rules from the XMLElement object, adding them to the vector. */
  protected void readRules(XMLElement xmlRuleSet) {
    // Every <ruleset> child is visited. Non-rule tags are only warned about, so unexpected
    // elements do not abort loading.
    Enumeration enumRules = xmlRuleSet.enumerateChildren();
    int numKids = xmlRuleSet.countChildren();

    // Sizes the vector to the child count, which may overcount if some children are not rules.
    if (numKids > 0) // quick way to allocate enough space for rules in vector
      rules = new Vector(numKids);
    else // no children to size the vector for
      rules = new Vector();

    // Go through children, adding <rule>s
    XMLElement rule = null;
    while (enumRules.hasMoreElements()) {
      rule = (XMLElement)enumRules.nextElement();
      // Only process "rule" elements, rather than enforcing a strict tree structure
      if (rule.getName().equalsIgnoreCase("rule"))
        rules.addElement(new Rule(rule));
      else
        Logger.warn("Invalid tag in RuleSet: <" + rule.getName() + ">");
    }
  }


  /**
   * XMLRepresentation method.
   * Return an XML representation of this RuleSet.
   *
   * @return FormattedXMLElement of this RuleSet
   */
  public FormattedXMLElement xmlRepresentation() {
    FormattedXMLElement result = new FormattedXMLElement("ruleset");
    Enumeration enumRules = rules.elements();

    result.setAttribute("name", setName);
    result.setIntAttribute("weight", weight);
    switch (relation) {
      case OR:
        result.setAttribute("relation", "OR");
        break;
      case AND:
        result.setAttribute("relation", "AND");
        break;
      case ADD:
        result.setAttribute("relation", "ADD");
        break;
    }
    result.setAttribute("enabled", (enabled ? "YES" : "NO"));

    while (enumRules.hasMoreElements())
      result.addChild(((Rule)enumRules.nextElement()).xmlRepresentation());

    return result;
  }


  /**
   * Evaluate a whole message with all the rules in this ruleset.
   *
   * @param msg FennoVex Message instance to evaluate
   * @return int score for how many spam points are indicated by this RuleSet.
   */
  public int evaluateMessage(Message msg) {
    int result = 0;
    int count = 0;
    Rule rule = null;

    // Loop through vector of Rule objects
    Enumeration enumRules = rules.elements();
    if (!enabled) {
      // Maybe we should log when we don't use a particular set?
    } else {
      while (enumRules.hasMoreElements()) {
        rule = (Rule)enumRules.nextElement();
        // Relations differ: OR takes the first hit, AND needs every rule to hit, and ADD adds
        // weight once per hit. For example, 3 hits at weight 5 give 15.
        if (msg.checkAgainstRule(rule)) // Check for headerName, matchExp
          if (relation == OR) {
            // If this rule is OR, we can divorce it from other rules; trust it
            msg.rules.addElement(setName + ":" + weight);
            // The early return skips the remaining rules. The set is recorded here, because the
            // record step below is never reached.
            return weight;
          } else if (relation == AND)
            count++;
          else if (relation == ADD)
            result += weight;
      }
      // With no rules at all, count 0 equals size 0, so an AND set scores its full weight.
      if ((relation == AND) && (count == rules.size()))
        result = weight;
    }

    // Only nonzero scores are recorded as "name:score". A disabled set or a miss leaves msg.rules
    // untouched.
    if (result != 0)
      msg.rules.addElement(setName + ":" + result);
    return result;
  }
}
