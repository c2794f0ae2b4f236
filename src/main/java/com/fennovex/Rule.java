/*
 * Holds one filter rule read from an XML rule element. The constructor reads the header, regexp
 * and match attributes and the element content, then compiles the pattern through checkRegExp.
 * match tests a text either by regular expression or by a case-insensitive comparison chosen by
 * matchType, and NO_CONTAINS inverts the outcome. xmlRepresentation writes the same attributes and
 * content back, so a rule can round-trip through XML. The fields are public shared state, so after
 * changing matchStr or isRegExp directly, checkRegExp must run again for matchExp to follow.
 */
package com.fennovex;

import com.fennovex.util.FormattedXMLElement;
import com.fennovex.util.Logger;

import nanoxml.XMLElement;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * A rule. Actually an XML representation of one.
 */
public class Rule {

    /** User has changed the rule. */
    public final static String RULE_CHANGED = "RuleChanged";

    /** contains. */
    public final static int CONTAINS = 0;

    /** noContains. */
    public final static int NO_CONTAINS = 1;

    /** userAddress. */
    public final static int USER_ADDR = 2;

    /** noUserAddress. */
    public final static int NO_USER_ADDR = 3;

    /** startsWith. */
    public final static int STARTS_WITH = 4;

    /** endsWith. */
    public final static int ENDS_WITH = 5;

    /**
     * Compiled form of matchStr, set only by checkRegExp while isRegExp is true; match reads it
     * instead of matchStr in that case.
     */
    protected RE matchExp = null;
    /**
     * Kept lowercased when isRegExp is false, because match lowercases the text and then compares
     * it with this string as is.
     */
    public String matchStr = null;
    public boolean isRegExp = false;
    /**
     * One of the six constants above; an unrecognised match attribute leaves this default of
     * CONTAINS.
     */
    public int matchType = CONTAINS;
    public String headerName = "Any";

    public Rule() {
        // A single space, so in CONTAINS mode a default rule matches any text holding a space.
        matchStr = new String(" ");
    }

    /**
     * Create a new rule from xmlElement.
     * 
     * @param xmlRule
     *            the xml rule
     */
    public Rule(final XMLElement xmlRule) {
        String content;

        content = xmlRule.getStringAttribute("header");
        if (content != null) {
            headerName = content;
        }

        content = xmlRule.getStringAttribute("regexp");
        if (content != null) {
            // Any value other than YES, in any letter case, leaves regular expressions off.
            isRegExp = content.equalsIgnoreCase("YES");
        }

        content = xmlRule.getStringAttribute("match");
        if (content != null) {
            if (content.equalsIgnoreCase("contains")) {
                matchType = CONTAINS;
            } else if (content.equalsIgnoreCase("noContains")) {
                matchType = NO_CONTAINS;
            } else if (content.equalsIgnoreCase("userAddress")) {
                matchType = USER_ADDR;
            } else if (content.equalsIgnoreCase("noUserAddress")) {
                matchType = NO_USER_ADDR;
            } else if (content.equalsIgnoreCase("startsWith")) {
                matchType = STARTS_WITH;
            } else if (content.equalsIgnoreCase("endsWith")) {
                matchType = ENDS_WITH;
            }
        }

        content = xmlRule.getContent();
        // Missing or empty content leaves matchStr null in this constructor, which the checks
        // below report.
        if ((content != null) && (!content.equals(""))) {
            matchStr = content;
            if (!isRegExp) {
                matchStr = matchStr.toLowerCase();
            }
            // This runs after isRegExp has been read from the attributes. If the pattern is
            // invalid, the rule falls back to a plain match on the lowercased text.
            checkRegExp();
        }
        if ((matchType == USER_ADDR || matchType == NO_USER_ADDR)
                && (matchExp != null || matchStr != null)) {
            Logger.warn("Rule " + xmlRule.toString()
                    + " has a content, but doesn't need it!");
        }
        if ((matchType == CONTAINS || matchType == NO_CONTAINS
                || matchType == STARTS_WITH || matchType == ENDS_WITH)
                && (matchExp == null && matchStr == null)) {
            Logger.error("Rule " + xmlRule.toString()
                    + " needs a content to check with!");
        }

    }

    /**
     * Convert the matchStr to a regular expression.
     * 
     * @return true if the regular expression is valid
     */
    public boolean checkRegExp() {
        boolean result = true;

        if (isRegExp) {
            try {

                if (matchStr != null) {
                    matchExp = new RE(matchStr);
                } else {
                    // With no pattern there is nothing to compile, so the rule drops to plain
                    // matching and reports failure.
                    isRegExp = false;
                    result = false;
                }
            } catch (RESyntaxException e) {
                Logger.error("Invalid regular expression: " + matchStr);
                Logger.info("Default to regular match");
                isRegExp = false;
                // A plain match compares with lowercased text
                matchStr = matchStr.toLowerCase();
                result = false;
            }
        }
        return result;
    }

    /**
     * Matches rule to text.
     * 
     * @param text
     *            text to match
     * @return true if matches
     */
    public boolean match(final String text) {
        boolean result = false;

        // A missing text counts as containing nothing, so only NO_CONTAINS is satisfied.
        if (text == null) {
            return (matchType == NO_CONTAINS);
        }
        // The regular expression is applied to the text as given, without lowercasing, and of the
        // match types only NO_CONTAINS changes its result below.
        if (isRegExp) {
            if (matchExp == null) {
                result = false;
            } else {
                result = matchExp.match(text);
            }
        } else {
            if (matchStr != null && !matchStr.equals("")) {
                switch (matchType) {
                case CONTAINS:
                case NO_CONTAINS:
                    result = (text.toLowerCase().indexOf(matchStr) >= 0);
                    break;
                case STARTS_WITH:
                    result = (text.toLowerCase().startsWith(matchStr));
                    break;
                case ENDS_WITH:
                    result = (text.toLowerCase().endsWith(matchStr));
                    break;
                // USER_ADDR and NO_USER_ADDR compare nothing here and leave result false.
                default:
                    break;
                }
            } else {
                result = false;
            }
        }
        // Example: NO_CONTAINS with matchStr spam and text Buy SPAM now finds spam at index 4, so
        // result is true and the rule returns false.
        return (matchType == NO_CONTAINS) ? !result : result;
    }

    /**
     * Converts rule to a formatted XMLElement.
     * 
     * @return Returns an XMLElement
     */
    public FormattedXMLElement xmlRepresentation() {
        FormattedXMLElement rule = new FormattedXMLElement("rule");

        rule.setAttribute("header", headerName);
        switch (matchType) {
        case Rule.CONTAINS:
            rule.setAttribute("match", "contains");
            break;
        case Rule.NO_CONTAINS:
            rule.setAttribute("match", "noContains");
            break;
        case Rule.USER_ADDR:
            rule.setAttribute("match", "userAddress");
            break;
        case Rule.NO_USER_ADDR:
            rule.setAttribute("match", "noUserAddress");
            break;
        case Rule.STARTS_WITH:
            rule.setAttribute("match", "startsWith");
            break;
        case Rule.ENDS_WITH:
            rule.setAttribute("match", "endsWith");
            break;
        // An unknown matchType writes no match attribute, which the XML constructor then reads as
        // contains.
        default:
            break;
        }
        rule.setAttribute("regexp", isRegExp ? "YES" : "NO");
        // Content is matchStr as stored, already lowercased for plain rules, so reading it back
        // yields the same matchStr.
        rule.setContent(matchStr);
        return rule;
    }
}
