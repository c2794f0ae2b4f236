package com.fennovex;

import com.fennovex.util.FormattedXMLElement;
import com.fennovex.util.Logger;

import nanoxml.XMLElement;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Class for Rule objects to be stored in RuleSet objects.
 */
public class Rule {
  /**
   * Event name for listeners to this rule's changes.
   */
  public static final String RULE_CHANGED = "RuleChanged";

  /**
   * Match types; xmlRepresentation writes each as its "match" attribute name, and the XML
   * constructor reads them back case-insensitively.
   */
  public static final int CONTAINS = 0;
  public static final int NO_CONTAINS = 1;
  public static final int USER_ADDR = 2;
  public static final int NO_USER_ADDR = 3;


  /** RE pattern compilation. */
  protected RE matchExp = null;
  /**
   * Text to look for. Plain-match strings are kept lowercase so they can be compared against
   * lowercased candidates.
   */
  public String matchStr = null;

  public boolean isRegExp = false;
  /** Which of the CONTAINS, USER-ADDR stuff to do here. */
  public int matchType = CONTAINS;

  public String headerName = "Any";



  /** Create a new (blank) Rule. */
  public Rule() {
    // The blank rule starts with a single space rather than null, so it never trips the
    // missing-content checks.
    matchStr = new String(" ");
  }


  /**
   * Make a new Rule object from an appropriate <code>&lt;rule&gt;</code>
   * XML element.  It is the responsibility of the caller to make sure
   * the XMLElement is actually a rule object.
   *
   * @param xmlRule XML element to more-or-less directly create Rule from
   */
  public Rule(XMLElement xmlRule) {
    // Each attribute that is absent or unrecognised leaves its field default: header "Any", no
    // regexp, CONTAINS.
    String attrValue;

    // Get header name, if any
    if ((attrValue = xmlRule.getStringAttribute("header")) != null)
      headerName = attrValue;

    // Check for regexp flag (real value set after checking "matchStr")
    if ((attrValue = xmlRule.getStringAttribute("regexp")) != null)
      isRegExp = attrValue.equalsIgnoreCase("YES");

    // Check for match type
    if ((attrValue = xmlRule.getStringAttribute("match")) != null) {
      // An unknown match value is ignored silently and the type stays CONTAINS.
      if (attrValue.equalsIgnoreCase("contains"))
	matchType = CONTAINS;
      else if (attrValue.equalsIgnoreCase("noContains"))
	matchType = NO_CONTAINS;
      else if (attrValue.equalsIgnoreCase("userAddress"))
	matchType = USER_ADDR;
      else if (attrValue.equalsIgnoreCase("noUserAddress"))
	matchType = NO_USER_ADDR;
    }

    // Grab content rule, if there is one
    if (((attrValue = xmlRule.getContent()) != null) &&
	(!attrValue.equals(""))) {
      // Empty content is treated the same as no content, so matchStr stays null.
      matchStr = attrValue;
      // Only plain strings are lowercased, because match() lowercases the candidate. Regular
      // expressions keep their case as written.
      if (!isRegExp)
	matchStr = matchStr.toLowerCase();
      // This must run after matchStr is set, since compiling needs the text. A bad pattern turns
      // isRegExp off here.
      checkRegExp();
    }

    // If userAddress, shouldn't be matchStr and no matchExp
    if (((matchType == USER_ADDR) || (matchType == NO_USER_ADDR)) &&
	((matchExp != null) || (matchStr != null)))
      Logger.warn("Rule " + xmlRule.toString() +
	    " has a content, but doesn't need it!");

    // Check for a match, just to make sure it exists when it is needed
    if (((matchType == CONTAINS) || (matchType == NO_CONTAINS)) &&
        ((matchExp == null) && (matchStr == null))) {
      // Only logged. The rule is still built, and with no content match() never finds it.
      Logger.error("Rule " + xmlRule.toString() +
                         " needs a content to check with!");
    }
  }


  /**
   * Check the regular expression, if it looks valid.
   * If it looks to be a bad expression, use the non-regexp string match.
   */
  public boolean checkRegExp() {
    // Returns false when the rule ends up as a plain match, either because there is no text or
    // because the pattern did not compile. Otherwise it returns true, including when isRegExp was
    // already off.
    boolean checkExp = true;
    // Create the compiled regular expression
    // If it doesn't test, convert to non-RegExp
    if (isRegExp) {
      try {
        if (matchStr != null)
          matchExp = new RE(matchStr);
        else {
          isRegExp = false;
          checkExp = false;
        }
      } catch (RESyntaxException e) {
        // A syntax error never propagates. The rule falls back to substring matching on the same
        // text, lowercased as plain strings are.
        Logger.error("Invalid regular expression: " + matchStr);
        Logger.info("Default to regular match");
        isRegExp = false;
        matchStr = matchStr.toLowerCase();
        checkExp = false;
      }
    }
    return checkExp;
  }


  /**
   * Check a match to see if this rule wants to make a score change.
   * (This should be called with the matching text from the object in question.)
   *
   * @param str Candidate string to check against
   * @return boolean <code>true</code> if rule matched
   */
  public boolean match(String str) {
    // Result before NO_CONTAINS inversion. An empty or absent pattern counts as "no match", so
    // NO_CONTAINS then matches everything.
    boolean result = false;

    // Deal with a null str (header did not exist).  It fails a pattern
    // match, so it only counts as a match for NO_CONTAINS.
    if (str == null)
      return matchType == NO_CONTAINS;

    // Check for regular expression
    if (isRegExp) {
      if (matchExp == null)
	result = false;
      else
	result = matchExp.match(str);
    }
    else // Otherwise use plain old match
      if ((matchStr == null) || (matchStr.equals("")))
	result = false;
      else
	result = (str.toLowerCase().indexOf(matchStr) >= 0);

    // Turn matching around for the NO_CONTAINS type
    return (matchType == NO_CONTAINS) ? !result : result;
  }


  /**
   * Return an XML representation of this Rule as a <code>&lt;rule&gt;</code> tag.
   *
   * @return FormattedXMLElement XML representation of this rule
   */
  public FormattedXMLElement xmlRepresentation() {
    FormattedXMLElement result = new FormattedXMLElement("rule");
    result.setAttribute("header", headerName);
    switch(matchType) {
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
    }
    result.setAttribute("regexp", (isRegExp) ? "YES" : "NO");
    // Content is matchStr as stored, so plain strings come back out lowercased.
    result.setContent(matchStr);
    return result;
  }
}
