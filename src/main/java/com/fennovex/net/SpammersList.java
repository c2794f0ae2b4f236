/*
 * Keeps a static black list of sender domains loaded from a file and tests a message's From domain
 * against it. Until readBlackList has run, checkMessage returns false. The domain is lowered and
 * cut to its last two labels, or three when the second-to-last label is short, before an exact
 * lookup in the list.
 */
package com.fennovex.net;

import com.fennovex.Message;
import com.fennovex.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Provides support for reading a spammers mail domains list
 *
 */
public class SpammersList {

    /**
     * checkMessage lowercases the domain it looks up, so an entry with capitals never matches.
     */
    private static Vector blackList = null;


    public static void readBlackList(String fileName) {

        int numEntries = 0;
        // The list is replaced before the file is opened; a missing file leaves it empty rather
        // than keeping old entries.
        blackList = new Vector(100, 10);

        try (BufferedReader listBuffer = new BufferedReader(new FileReader(fileName))) {
            String listEntry = null;

            while ((listEntry = listBuffer.readLine()) != null) {
                // Reading stops at the first empty line, so entries after it are ignored.
                if (listEntry.equals("")) break;
                blackList.addElement(listEntry);
                numEntries++;
            }
            Logger.info("Read " + numEntries + " entries in black list");

        } catch (IOException e) {
            Logger.error("Couldn't find the black list file!");
        }
    }

    public static synchronized boolean checkMessage(Message msg) {

        String domain = "";

        if ( msg == null ) return false;
		if ( blackList == null ) return false;

        String checkAddress = msg.from;

        if (checkAddress == null) return false;

        int beginSender;
        if ((beginSender = checkAddress.indexOf("<")) > 0) {
            // keep only the part starting at the angle bracket
            checkAddress = checkAddress.substring(beginSender);
        }

        StringTokenizer st = new StringTokenizer(checkAddress, "@");
        // Needs text on both sides of "@".
        if (st.countTokens() < 2) return false;

        String beforeAt = st.nextToken();
        String afterAt = st.nextToken();

        String sender = "";
        beginSender = beforeAt.lastIndexOf("<");
        if (beginSender < 0) {
            sender = beforeAt;
        } else {
            sender = beforeAt.substring(beginSender + 1).toLowerCase();
        }

        String completeDomain = "";
        int endDomain = afterAt.indexOf(">");
        if (endDomain < 0) {
            completeDomain = afterAt.toLowerCase();
        } else {
            completeDomain = afterAt.substring(0, endDomain).toLowerCase();
        }

        st = new StringTokenizer(completeDomain, ".");

        int maxTokens = st.countTokens();

        if (maxTokens < 2) return false;

        String lastToken = "";

        // Example: "mail.spam.co.uk" has 4 labels; at index 2 "co" has 3 or fewer characters, so
        // domain becomes "spam.co" and then "spam.co.uk"; for "news.example.com", "example" is
        // longer than 3, giving "example.com".
        for (int ii = 0; ii < maxTokens; ii++) {
            String token = st.nextToken();

            if (ii == (maxTokens - 2)) {
                // Two-label domains are used whole, whatever the label lengths.
                if (token.length() > 3 || maxTokens <= 2) {
                    domain = token;
                } else {
                    domain = lastToken + "." + token;
                }
            } else if (ii == (maxTokens - 1)) {
                domain += "." + token;
            } else {
                lastToken = token;
            }
        }

        Logger.debug("Checking " + domain + " against black list");
        return blackList.contains(domain);
    }
}
