package com.fennovex;

import com.fennovex.util.FormattedXMLElement;
import com.fennovex.util.Logger;

import nanoxml.XMLElement;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/** This class represents a match rule, with data that has to be matched
 * by the rule to apply.<br>
 * Plain checks are case insensitive, regular expressions are used as given.
 */
public class Rule {
    /* Conditions available */
    /** Sent when a rule is modified */
    public static final String RULE_CHANGED		= "RuleChanged";

    /** Line contains */
    public static final int CONTAINS		= 0;
    /** Line does not contain */
    public static final int NO_CONTAINS		= 1;
    /** Header match main user address (simple contains) */
    public static final int USER_ADDR		= 2;
    /** Header not match main user address (simple contains) */
    public static final int NO_USER_ADDR	= 3;
    /** Header starts with */
    public static final int STARTS_WITH		= 4;
    /** Header ends with */
    public static final int ENDS_WITH		= 5;

    /**
     * Set only by checkRegExp(); stays null for plain rules.
     */
    protected RE		matchExp		= null;		// compiled expression
    /** Pattern to be matched */
    public String	matchStr		= null;		// pattern itself
    /** Is the pattern a regular expression? */
    public boolean	isRegExp 		= false;
    /** What kind of match to perform (contains, not contains, startsWith etc) */
    public int		matchType		= CONTAINS;
    /** Name of the header to look into ("Any" stands for all headers) */
    public String	headerName		= "Any";

    // ================================================================
    // =    Constructors                                              =
    // ================================================================

    /**
     * Creates an empty rule. Values are set later.
     */
    public Rule() {
	// The default pattern is a single space, so an unedited plain CONTAINS rule matches any value
	// containing a space.
	matchStr	= new String(" ");
    }

    /**
     * Loads the rule from a &lt;rule&gt; XML tag
     * @param xmlRule the &lt;rule&gt; XML tag
     */
    public Rule(XMLElement xmlRule) {
	String attrValue;

	if ((attrValue = xmlRule.getStringAttribute("header")) != null)
	    headerName		=	attrValue;

	if ((attrValue = xmlRule.getStringAttribute("regexp")) != null)
	    isRegExp = attrValue.equalsIgnoreCase("YES");

	if ((attrValue = xmlRule.getStringAttribute("match")) != null) {
	    if (attrValue.equalsIgnoreCase("contains"))
		matchType	=	CONTAINS;
	    else if (attrValue.equalsIgnoreCase("noContains"))
		matchType	=	NO_CONTAINS;
	    else if (attrValue.equalsIgnoreCase("userAddress"))
		matchType	=	USER_ADDR;
	    else if (attrValue.equalsIgnoreCase("noUserAddress"))
		matchType	=	NO_USER_ADDR;
	    else if (attrValue.equalsIgnoreCase("startsWith"))
		matchType	=	STARTS_WITH;
	    else if (attrValue.equalsIgnoreCase("endsWith"))
		matchType	=	ENDS_WITH;
	}

	// Empty content is stored as null, which match() treats as never matching (always matching for
	// NO_CONTAINS).
	if (((attrValue = xmlRule.getContent()) == null) || (attrValue.equals("")))
	    matchStr = null;
	else {
	    matchStr = attrValue;

	    // Plain patterns are lower-cased because match() lower-cases the input; regular
	    // expressions keep their case.
	    if (!isRegExp)
		matchStr = matchStr.toLowerCase();

	    checkRegExp();
	}

	if ((matchType == USER_ADDR) || (matchType == NO_USER_ADDR)) {

	    if ((matchExp != null) || (matchStr != null))
		Logger.warn("Rule "+xmlRule.toString()+" has a content, but doesn\'t need it!");

	} else if ((matchType == CONTAINS) || (matchType == NO_CONTAINS) ||
		   (matchType == STARTS_WITH) || (matchType == ENDS_WITH)) {

	    if ((matchExp == null) && (matchStr == null))
		Logger.error("Rule "+xmlRule.toString()+" needs a content to check with!");

	}

    }


    // ================================================================
    // =    Regular expressions                                       =
    // ================================================================

    /**
     * Pre-compiles a regular expression, for optimizing purposes
     * and checking for general syntax errors
     *
     * @return true if everything went evaluated to true, false on error
     *         (the rule then falls back to a plain match)
     */
    public boolean checkRegExp() {
	boolean checkExp = true;

	// On a bad or missing expression, isRegExp is cleared, so the rule is later matched and saved
	// as a plain rule.
	if (isRegExp) {
	    try {
		if (matchStr != null) {
		    matchExp = new RE(matchStr);
		} else {
		    isRegExp = false;
		    checkExp = false;
		}

	    } catch (RESyntaxException exc) {
		Logger.error("Invalid regular expression: "+matchStr);
		Logger.info("Default to regular match");

		isRegExp = false;
		// A plain match compares with lowercased text
		matchStr = matchStr.toLowerCase();
		checkExp = false;
	    }
	}

	return checkExp;

    }


    // ================================================================
    // =    Rule matching                                             =
    // ================================================================

    /**
     * Tests a string against the matchStr value, returns true
     * or false if the test is correct or invalid
     *
     * @param str the string to match
     * @return if str matches the rule
     */
    public boolean match(String str) {
	boolean result = false;

	// An absent value counts as "does not contain", so only NO_CONTAINS is true here.
	if (str == null)
	    return matchType == NO_CONTAINS;

	// For regular expressions matchType is ignored, apart from the NO_CONTAINS inversion below;
	// STARTS_WITH and ENDS_WITH act like CONTAINS.
	if (isRegExp) {					// For Regular Expressions

	    if (matchExp == null) {
		result = false;
	    } else
		result = matchExp.match(str);

	} else {					// Otherwise use plain string matching

	    // USER_ADDR and NO_USER_ADDR have no case here and give false; Message.checkAgainstRule
	    // handles them before calling this.
	    if ((matchStr != null) && (!matchStr.equals("")))
		switch (matchType) {
		case CONTAINS:
		case NO_CONTAINS:
		    result = str.toLowerCase().indexOf(matchStr) >= 0;
		    break;
		case STARTS_WITH:
		    result = str.toLowerCase().startsWith(matchStr);
		    break;
		case ENDS_WITH:
		    result = str.toLowerCase().endsWith(matchStr);
		    break;
		}
	    else
		result = false;
	}

	// The inversion also applies to the empty-pattern and null-expression cases, which therefore
	// match every string.
	if (matchType == NO_CONTAINS)
	    result = !result;

	return result;

    }


    // ================================================================
    // =    XML                                                       =
    // ================================================================

    /**
     * Forms the &lt;rule&gt; XML tag (for storage)
     *
     * @return the &lt;rule&gt; XML tag
     */
    public FormattedXMLElement xmlRepresentation() {
	FormattedXMLElement result = new FormattedXMLElement("rule");

	result.setAttribute("header", headerName);

	switch (matchType) {
	case CONTAINS:
	    result.setAttribute("match", "contains");
	    break;
	case NO_CONTAINS:
	    result.setAttribute("match", "noContains");
	    break;
	case USER_ADDR:
	    result.setAttribute("match", "userAddress");
	    break;
	case NO_USER_ADDR:
	    result.setAttribute("match", "noUserAddress");
	    break;
	case STARTS_WITH:
	    result.setAttribute("match", "startsWith");
	    break;
	case ENDS_WITH:
	    result.setAttribute("match", "endsWith");
	    break;
	}

	result.setAttribute("regexp", isRegExp ? "YES" : "NO");
	// For plain rules this writes the lower-cased pattern, not the text originally loaded.
	result.setContent(matchStr);

	return result;
    }

}
