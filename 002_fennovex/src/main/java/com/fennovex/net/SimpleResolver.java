/*
 * Resolves MX and A records by sending one hand-built DNS query over UDP and parsing the reply by
 * hand. The server address sits in a static field, so it is resolved once and shared by every
 * instance. makeQuery fills the shared data buffer with the request, the same buffer then receives
 * the reply, and length records how many bytes arrived. makeMXResponse and aRecordExists read only
 * from that buffer, so on one instance a query and its parsing must run in that order. readName
 * decodes names into the name field, and the parsed MX list and the index of its lowest preference
 * are kept so getPreferredMXRecord can answer without another query.
 */
package com.fennovex.net;

import com.fennovex.ArmorConsole;
import com.fennovex.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xbill.DNS.FindServer;

/**
 * The SimpleResolver class looks up MX and A records at the configured
 * DNS server.  This class performs queries via UDP only.
 *
 */
public class SimpleResolver {
    private static final int DNS_PORT = 53;
    private static final int UDP_LENGTH = 512;
    private static final int MX_TYPE = 15;
    private static final int A_TYPE = 1;
    /**
     * Shared by all instances; the first constructor to run fills it and later ones reuse it.
     */
    private static InetAddress dnsResolver = null;
    /**
     * Holds the outgoing query and is then overwritten by the reply; it is UDP_LENGTH bytes, so
     * receive cuts longer replies to 512 bytes.
     */
    private byte[] data;
    private short id;
    private int position;
    /**
     * Number of reply bytes received; every bounds check while parsing uses this rather than
     * data.length.
     */
    private int length;
    private Vector mxRecords = null;
    /**
     * Index into mxRecords of the record with the lowest preference value, set by makeMXResponse.
     */
    private int preferredValue = 0;
    /**
     * Accumulator that readName appends labels to; callers set it to "" before each name is read.
     */
    private String name;

    public SimpleResolver() throws UnknownHostException {
        if (dnsResolver == null) {
            String hostname = ArmorConsole.dnsResolver;
            // A missing or empty configured server falls back to the system default from
            // FindServer; the value "0" selects the local host's address.
            if (hostname == null || hostname.equals("") ) {
                hostname = FindServer.server();
            }

            if (hostname == null) {
                throw new UnknownHostException("Can't find a default resolver!");
            } else if (hostname.equals("0")) {
                dnsResolver = InetAddress.getLocalHost();
            } else {
                dnsResolver = InetAddress.getByName(hostname);
            }
            Logger.debug("Found DNS resolver " + dnsResolver.toString());
            // Seeds the query id from the low 16 bits of the current time; only the instance that
            // first resolves the server does this, so later instances count up from zero.
            id = (short) (new Date().getTime() & 0xFFFF);
        }
    }

    // Get a new UDP query id
    private int getNewId() {
      // Pre-increments the 16-bit id, which wraps from 32767 to -32768; makeQuery writes only its
      // low 16 bits, so the wire value runs on from 0x7FFF to 0x8000.
      return ++id;
    }

    public String getPreferredMXRecord(String host) {
        // Once any lookup has stored a list, that list is returned whatever host is passed; call
        // getMXRecords first to look up another domain.
        if (mxRecords != null) {
            return (String) mxRecords.elementAt(preferredValue);
        }
        return (String) getMXRecords(host).elementAt(preferredValue);
    }

    public Vector getMXRecords(String host) {

        // Cleared first so a failed lookup yields null, not the previous host's records; the
        // IOException is logged and not rethrown.
        mxRecords = null;
        try {
            mxRecords = getMXRecords(host, dnsResolver);
            Logger.debug("Found MX Records: " + mxRecords.toString());
        } catch (IOException exc) {
            Logger.println(exc);
        }

        return mxRecords;
    }

    public Vector getMXRecords(String host, InetAddress serverAddress) throws IOException {
        DatagramSocket dnsClient = new DatagramSocket();

        try {
            // a lost reply ends the wait after 10 seconds
            dnsClient.setSoTimeout(10000);
            // send DNS query
            makeQuery(getNewId(), host, MX_TYPE);
            // Sends the whole 512-byte buffer, the encoded question followed by its zero padding.
            dnsClient.send(new DatagramPacket(data, data.length, serverAddress, DNS_PORT));
            // The reply is received into the same data array, replacing the query.
            DatagramPacket dp = new DatagramPacket(data, UDP_LENGTH);

            // read DNS response to build up MX records
            try {
                dnsClient.receive(dp);
                // Recorded before the socket closes so the parser knows how many bytes are valid.
                length = dp.getLength();
            } catch (IOException e) {
                Logger.println(e);
                throw e;
            }
        } finally {
            dnsClient.close();
        }

        // Parsing happens after the socket is closed, using only data and length.
        return makeMXResponse();
    }

    public boolean aRecordExists(String host) throws IOException {
        DatagramSocket dnsClient = new DatagramSocket();

        try {
            // a lost reply ends the wait after 10 seconds
            dnsClient.setSoTimeout(10000);
            // send DNS query
            makeQuery(getNewId(), host, A_TYPE);
            dnsClient.send(new DatagramPacket(data, data.length, dnsResolver, DNS_PORT));
            DatagramPacket dp = new DatagramPacket(data, UDP_LENGTH);

            // read DNS response
            try {
                dnsClient.receive(dp);
                length = dp.getLength();
            } catch (IOException e) {
                Logger.println(e);
                throw e;
            }
        } finally {
            dnsClient.close();
        }

        // 12 bytes is the fixed DNS header; anything shorter has no counts to read.
        if (length < 12) {
            throw new IOException("truncated response");
        }

        // Answer count from header bytes 6 and 7, big-endian; the short cast makes counts above
        // 32767 negative, and those are rejected. Only the count is checked, not the types of the
        // answers.
        short aCount = (short) (((data[6] & 0xFF) << 8) | (data[7] & 0xFF));
        if (aCount < 0) {
            throw new IOException("invalid answer count");
        }
        return (aCount > 0);
    }

    /**
     * Builds a standard query in a fresh zeroed buffer and leaves position just past the question.
     */
    protected void makeQuery(int id, String name, int type) {
        data = new byte[UDP_LENGTH];
        for (int i = 0; i < data.length; i++)
            data[i] = 0;

        // header
        data[0] = (byte) (id >> 8);
        // Id in big-endian order: id 0x1234 gives data[0] = 0x12 and data[1] = 0x34.
        data[1] = (byte) (id & 0xFF);
        // Flags byte value 1 sets only the recursion-desired bit, asking the server to resolve the
        // name fully.
        data[2] = 1; // recursion desired
        data[3] = 0;
        data[4] = 0; // 1 questions
        data[5] = 1;
        data[6] = 0; // 0 answers
        data[7] = 0;
        data[8] = 0; // 0 authority records
        data[9] = 0;
        data[10] = 0; // no additional info
        data[11] = 0;

        // split name into labels
        StringTokenizer tokens = new StringTokenizer(name, ".");
               
        // build up the data buffer
        position = 12;
        // Each dot-separated label becomes a length byte and its ASCII bytes, so
        // "mail.example.org" becomes 4 mail 7 example 3 org and then a zero; StringTokenizer skips
        // empty labels, so "a..b" encodes like "a.b".
        while (tokens.hasMoreTokens()) {
            byte[] b = null;
            String label = tokens.nextToken();
            // The length byte keeps only the low 8 bits of the label length.
            data[position++] = (byte) (label.length() & 0xFF);
            try {
                b = label.getBytes("ASCII");
            } catch (UnsupportedEncodingException e) {
                Logger.error("This shouldn't happen! ASCII encoding not present");
            }
            for (int k = 0; k < b.length; k++)
                data[position++] = b[k];
        }

        data[position++] = 0; // no more labels

        data[position++] = 0;
        // QTYPE as two bytes with a zero high byte: 15 for MX, 1 for A.
        data[position++] = (byte) type; // type

        data[position++] = 0;
        // QCLASS 1, the Internet class.
        data[position++] = 1; // INET class
    }

    /**
     * Skips each question, then reads every answer as an MX record: owner name, 10 fixed bytes
     * (type, class, TTL, data length), a 2-byte preference and the exchange name.
     */
    protected Vector makeMXResponse() throws IOException {
        Vector mxRecords = new Vector();
        // Starts above any 16-bit preference so the first answer always becomes preferred; only a
        // strictly smaller value replaces it, so ties keep the earlier record.
        int preference = 999999;
        preferredValue = 0;
        if (length < 12) {
            throw new IOException("truncated response");
        }
        short qCount = (short) (((data[4] & 0xFF) << 8) | (data[5] & 0xFF));
        if (qCount < 0) {
            throw new IOException("invalid question count");
        }
        short aCount = (short) (((data[6] & 0xFF) << 8) | (data[7] & 0xFF));
        if (aCount < 0) {
            throw new IOException("invalid answer count");
        }
        
        // skip header
        position = 12;

        for (int i = 0; i < qCount; i++) {
            name = "";
            position = readName(position);
            // Each question ends with 4 bytes of type and class after its name.
            if (position < 0 || position + 4 > length) {
                throw new IOException("malformed question section");
            }
            position += 4; // skip qtype and qclass
        }
        for (int i = 0; i < aCount; i++) {
            name = "";
            position = readName(position);
            // 12 covers the 10 fixed bytes plus the 2-byte preference.
            if (position < 0 || position + 12 > length) {
                throw new IOException("malformed answer section");
            }
            position += 10;
            
            int pref = data[position++] << 8  | (data[position++] & 0xFF);
            
            // Example: preferences 20, 10, 10 give preferredValue 1, the first record with 10.
            if (pref < preference ) {
              preference = pref;
              preferredValue = i;
            }
            name = "";
            position = readName(position);
            if (position < 0) {
                throw new IOException("malformed answer name");
            }
            
            // Take the new name as a new MX record
            String mxRecord = new String(name);
            Logger.debug("Found MX Record: " + mxRecord);
            // Records are kept in answer order, so preferredValue indexes straight into this list.
            mxRecords.addElement(mxRecord);
        }
        
        return mxRecords;
    }

    /**
     * Appends the name at position to the name field and returns the offset just past it where it
     * was found, or -1 when it runs past length or a pointer does not point backwards.
     */
    private int readName(int position) {
        if (position < 0 || position >= length)
            return -1;
        int start = position;
        int len = data[position++] & 0xFF;
        if (len == 0)
            return position;
        while (true) {
            // Top two bits set mark a compression pointer: its low 6 bits and the next byte give
            // an offset, so 0xC0 0x0C points to offset 12; the name here ends after those 2 bytes.
            if ((len & 0xC0) == 0xC0) {
                if (position >= length)
                    return -1;
                int offset = ((len & 0x3F) << 8) | (data[position++] & 0xFF);
                // a compression pointer refers to a name earlier in the packet
                if (offset >= start)
                    return -1;
                // Because every followed pointer must lie before the name that used it, pointer
                // chains always end; the inner call's return offset is discarded, only its success
                // counts.
                if (readName(offset) < 0)
                    return -1;
                return position;
            }
            // Label bytes must lie inside the received length.
            if ((position + len) > length)
                return -1;
            try {
                name = name.concat(new String(data, position, len, "ASCII"));
            } catch (UnsupportedEncodingException e) {
                Logger.error("This shouldn't happen!!! ASCII encoding not present");
            }
            position += len;
            // A name must end with a zero length byte inside the packet; running out first counts
            // as malformed.
            if (position >= length)
                return -1;
            len = data[position++] & 0xFF;
            if (len == 0)
                break;
            // Dots go only between labels, so the name has no trailing dot; a pointer after labels
            // appends the rest after this dot.
            name = name.concat(".");
        }
        return position;
    }
}
