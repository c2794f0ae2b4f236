package com.fennovex;

import com.fennovex.util.FormattedXMLElement;
import com.fennovex.util.Logger;

import java.util.Enumeration;
import java.util.Vector;

import nanoxml.XMLElement;

/** This class represents a RuleSet of different match rules, and has its own
 * weight in the messagebase. A RuleSet may have rules related with ADD, AND
 * or OR. With OR the check stops at the first matching rule; with AND and ADD
 * every rule in the RuleSet is checked.
 *
 * @see com.fennovex.Rule
 */
public class RuleSet {
    /** Weight given to msg if any rule matches */
    public static final int 		OR 			= 0;
    /** Weight given to msg if ALL rules match */
    public static final int 		AND 		= 1;
    /** Weight added to msg for each matching rule */
    public static final int 		ADD 		= 2;

    /** Score given by this RuleSet on a match */
    public int 		weight			= 0;
    /** describes what to do in case of match (check OR, AND and ADD constants)*/
    public int 		relation		= OR;
    /** RuleSet name (for UI purposes) */
    public String 	setName			= null;
    /** Enabled ruleset? */
    public boolean 	enabled 		= true;
    /** Rules that belong to this set */
    public Vector 	rules			= null;

    // ================================================================
    // =    Construction, destruction                                  =
    // ================================================================

    /** Creates an empty RuleSet */
    public RuleSet() {
	setName	= new String("");
	rules	= new Vector();
    }

    /**
     * Loads the RuleSet from persistent storage
     * @param xmlRuleSet the &lt;ruleset&gt; XML tag
     */
    public RuleSet(XMLElement xmlRuleSet) {
	String attrValue;

	if ((attrValue = xmlRuleSet.getStringAttribute("name")) != null)
	    setName = attrValue;

	// A non-numeric weight makes Integer.parseInt throw NumberFormatException out of the
	// constructor.
	if ((attrValue = xmlRuleSet.getStringAttribute("weight")) != null)
	    weight = Integer.parseInt(attrValue);

	// An unknown relation keeps the default OR.
	if ((attrValue = xmlRuleSet.getStringAttribute("relation")) != null) {
	    if (attrValue.equalsIgnoreCase("OR"))
		relation = OR;
	    else if (attrValue.equalsIgnoreCase("AND"))
		relation = AND;
	    else if (attrValue.equalsIgnoreCase("ADD"))
		relation = ADD;
	}

	if ((attrValue = xmlRuleSet.getStringAttribute("enabled")) != null)
	    enabled = attrValue.equalsIgnoreCase("YES");

	readRules(xmlRuleSet);

    }

    // ================================================================
    // =    Reading of data                                           =
    // ================================================================

    /**
     * Reads rules from the storage XML element
     *
     * @param xmlRuleSet the &lt;ruleset&gt; XML DOM tag
     */
    protected void readRules(XMLElement xmlRuleSet) {
	Enumeration 	enumRules = xmlRuleSet.enumerateChildren();
	XMLElement 		rule;
	int 					numKids = xmlRuleSet.countChildren();

	if (numKids > 0)		// exact size given: optimize
	    rules = new Vector(numKids);
	else					// no kids, use the default size
	    rules = new Vector();

	while (enumRules.hasMoreElements()) {
	    rule = ((XMLElement) enumRules.nextElement());

	    // Children that are not <rule> are logged and skipped, so rules.size() can be smaller than
	    // numKids.
	    if (!rule.getName().equalsIgnoreCase("rule"))
		Logger.warn("Invalid tag in RuleSet: <"+rule.getName()+">");
	    else
		rules.addElement(new Rule(rule));
	}
    }


    // ================================================================
    // =    Conversions / serialization                               =
    // ================================================================

    /**
     * Creates the XML representation used for storage
     *
     * @return the created &lt;ruleset&gt; XML tag
     */
    public FormattedXMLElement xmlRepresentation() {
	FormattedXMLElement result = new FormattedXMLElement("ruleset");
	Enumeration 	enumRules	= rules.elements();
	Rule 			rule;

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

	result.setAttribute("enabled", enabled ? "YES" : "NO");

	for (;enumRules.hasMoreElements();) {
	    rule = (Rule) enumRules.nextElement();
	    result.addChild(rule.xmlRepresentation());
	}

	return result;
    }


    // ================================================================
    // =    Matching of messages                                      =
    // ================================================================

    /**
     * Checks if the RuleSet block for a message, if it does, the message gets scored
     *
     * @param msg the mail data (headers and from lines used)
     * @return the score given to the message
     */
    public int evaluateMessage(Message msg) {
	Enumeration 		enumRules 		= rules.elements();
	Rule 			rule;
	String 			headerName;
	int 					result			= 0;				// default score
	int 					count			= 0;				// count of RULES that match
	StringBuffer	variousHeaders	= new StringBuffer();	// list of headers that matched

	if (enabled) {

	    while (enumRules.hasMoreElements()) {

		rule 		= (Rule) enumRules.nextElement();

		if ((headerName = msg.checkAgainstRule(rule)) != null) {

		    // OR records its own entry and returns the weight on the first match; later rules are
		    // not checked.
		    if (relation == OR) { 								// In case of OR, set appropriate score
			msg.rules.addElement(setName+": "+headerName+"/"+weight);
			return weight;
		    }

		    else if (relation == AND)
			count++;

		    else if (relation == ADD)
			result += weight;


		    if (variousHeaders.length() != 0) variousHeaders.append('-');
		    variousHeaders.append(headerName);							// with ADD and AND also append header name
		}
	    }

	    // AND scores only when every rule matched; an enabled AND set with no rules also scores,
	    // since 0 == 0.
	    if ((relation == AND) && (count == rules.size()))
		result = weight;

	}

	// add the name of this ruleset to the list of ones that match
	if (result != 0)
	    msg.rules.addElement(setName+": "+variousHeaders+"/"+result);

	return result;

    }

}
