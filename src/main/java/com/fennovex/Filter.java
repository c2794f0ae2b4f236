/*
 * Holds the rule sets parsed from a filters element, in file order. It can write them back as XML
 * and scores a message by summing the result of each rule set's evaluateMessage.
 */
package com.fennovex;

import com.fennovex.util.FormattedXMLElement;
import com.fennovex.util.Logger;

import java.util.Enumeration;
import java.util.Vector;

import nanoxml.XMLElement;

public class Filter {

   public Vector ruleSets = null;

   public Filter( XMLElement xmlFilter ) {
      readRuleSets( xmlFilter );
   }

   protected void readRuleSets(XMLElement xmlFilter) {
      Enumeration enumRules = xmlFilter.enumerateChildren();
      int numKids = xmlFilter.countChildren();
      // Presizes the vector to the child count; the no-argument constructor is used for an element
      // with no children.
      if (numKids > 0)
         ruleSets = new Vector(numKids);
      else
         ruleSets = new Vector();

      while (enumRules.hasMoreElements()) {
         XMLElement xmlRuleSet = (XMLElement) enumRules.nextElement();
         // Children not named "ruleset" are only logged, so they are dropped when the filter is
         // written back.
         if (xmlRuleSet.getName().equalsIgnoreCase("ruleset")) {
            RuleSet ruleSet = new RuleSet(xmlRuleSet);
            Logger.info("Parsed RuleSet \"" + ruleSet.setName + "\"");
            ruleSets.addElement(ruleSet);
            continue;
         }
         Logger.warn("Invalid tag in Filter: <" + xmlRuleSet.getName() + ">");
      }
   }

   public FormattedXMLElement xmlRepresentation() {
      FormattedXMLElement result = new FormattedXMLElement("filters");
      Enumeration enumSets = ruleSets.elements();
      while (enumSets.hasMoreElements()) {
         RuleSet set = (RuleSet) enumSets.nextElement();
         result.addChild(set.xmlRepresentation());
      }
      return result;
   }

   /**
    * Rule sets are evaluated in file order and their scores added. With sets returning 3 and 7 the
    * result is 10, and with no rule sets it is 0.
    */
   public int evaluateMessage( Message msg ) {
      Enumeration enumSets = ruleSets.elements();
      int result = 0;
      while (enumSets.hasMoreElements()) {
         RuleSet set = (RuleSet) enumSets.nextElement();
         result += set.evaluateMessage(msg);
      }
      return result;
   }
}
