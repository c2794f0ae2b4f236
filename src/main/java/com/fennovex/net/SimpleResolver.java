package com.fennovex.net;

import com.fennovex.ArmorConsole;
import com.fennovex.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xbill.DNS.FindServer;

/////////////////////////////////////////////////////////////////
//                                                             //
//                    -= SimpleResolver =-                     //
//                                                             //
// A simple DNS resolver class, used by SpamCopReporter class  //
//                                                             //
/////////////////////////////////////////////////////////////////
public class SimpleResolver {

// Constants
private final static int DNS_PORT  = 53 ;
/**
 * Replies are read into a buffer of this size, so anything past 512 bytes is cut off and the
 * parsers check offsets against it.
 */
private final static int UDP_LENGTH = 512 ;
private final static int MX_TYPE = 15 ;        // MX host address RR type
private final static int A_TYPE = 1;

// Variables
private static InetAddress dnsResolver = null;
private static final java.security.SecureRandom random = new java.security.SecureRandom();
/**
 * Every query call replaces this buffer, and the reply is received into that same array, so the
 * request bytes are overwritten.
 */
private byte[] data ;       /* Buffer used to communicate with server. */
private short id ;          /* The ID of the request */
private int position;       /* Offset within the buffer of the data */
private int length;         /* The length of the data in the buffer */
/**
 * Cached by getMXRecords and read back by getPreferredMXRecord for the same host only; a later
 * lookup for a different host replaces it.
 */
private Vector mxRecords = null;
private String mxHost = null;
private int preferredValue = 0;
private String name;


// Constructors
//////////////////////////////////////////////////////////////////
public SimpleResolver()
                throws UnknownHostException {
    // The resolver address is static and looked up once per JVM, so later instances skip this
    // whole block.
    if (dnsResolver == null ) {
        String hostname;

        if ((hostname = ArmorConsole.dnsResolver) == null ||
            hostname.equals("")) {
           // An empty or unset console setting falls back to the system default name server.
           hostname = FindServer.server();

        }
        // No name server found
        if (hostname == null) {
           throw new UnknownHostException("Can't find a default resolver!");
        }

        // The setting "0" means use the local host as the resolver.
        if (hostname.equals("0"))
           dnsResolver = InetAddress.getLocalHost();
        else
           dnsResolver = InetAddress.getByName(hostname);

        Logger.debug("Found DNS resolver " + dnsResolver.toString());
    }
}


// Methods
//////////////////////////////////////////////////////////////////
private int getNewId() {
   // Each query takes a random 16-bit ID, so a reply cannot be forged by guessing the next one.
   id = (short)random.nextInt(0x10000);
   return id;
}


//////////////////////////////////////////////////////////////////
public String getPreferredMXRecord( String host ) {
   // The cached list is reused only for the host it was looked up for.
   if (mxRecords == null || !host.equals(mxHost))
      getMXRecords(host);

   // A failed lookup or a reply without records gives null.
   if (mxRecords == null || mxRecords.isEmpty())
      return null;
   return (String)mxRecords.elementAt(preferredValue);
}

//////////////////////////////////////////////////////////////////
public Vector getMXRecords( String host ) {
   mxRecords = null;
   mxHost = host;
   // A failed lookup is logged and returns null rather than throwing, so callers must test for
   // null.
   try {
      mxRecords = getMXRecords( host , dnsResolver );
      Logger.debug("Found MX Records: " + mxRecords.toString());
   } catch (IOException exc) {
      Logger.println(exc);
   }

   return mxRecords;
}


//////////////////////////////////////////////////////////////////
public Vector getMXRecords( String host , InetAddress serverAddress )
                            throws IOException {
   DatagramSocket dnsClient = new DatagramSocket();
   try {
      // Receive blocks for at most 10 seconds before throwing SocketTimeoutException.
      dnsClient.setSoTimeout( 10000 );
      // Make the request
      makeQuery( getNewId() , host, MX_TYPE );
      // Send the request
      dnsClient.send( new DatagramPacket( data ,
         position, serverAddress , DNS_PORT ));
      // Form the response
      DatagramPacket dp = new DatagramPacket( data , UDP_LENGTH );
      try {
         // Only a datagram from the server carrying the request's ID is taken as the answer.
         receiveReply( dnsClient, dp, serverAddress );
      } catch (IOException exc) {
         Logger.println(exc);
         throw exc;
      }
   } finally {
      dnsClient.close();
   }

   // The received length is ignored and the full 512-byte buffer is parsed, so offsets past the
   // real reply read leftover bytes.
   length = data.length;
   // Parse the response and return it
   return makeMXResponse( ) ;
}


//////////////////////////////////////////////////////////////////
public boolean aRecordExists( String host )
                              throws IOException {
   DatagramSocket dnsClient = new DatagramSocket();
   try {
      dnsClient.setSoTimeout( 10000 );
      // Make the request
      makeQuery( getNewId() , host, A_TYPE );
      // Send the request
      dnsClient.send( new DatagramPacket( data ,
         position, dnsResolver , DNS_PORT ));
      // Form the response
      DatagramPacket dp = new DatagramPacket( data , UDP_LENGTH );
      try {
         receiveReply( dnsClient, dp, dnsResolver );
      } catch (IOException exc) {
         Logger.println(exc);
         throw exc;
      }
   } finally {
      dnsClient.close();
   }

   length = data.length;
   // Only the header answer count is checked, so an answer of any type counts as the name
   // existing.
   int aCount;

   // Get the answer count
   aCount = (short) ( ( ( data [ 6 ] & 0xff ) << 8 ) | ( data [7] & 0xff ) ) ;
   // The cast to short makes counts of 0x8000 and above negative, and those are rejected.
   if ( aCount < 0 ) throw new IOException( "invalid answer count" );

   return aCount > 0;
}


//////////////////////////////////////////////////////////////////
private void receiveReply( DatagramSocket dnsClient, DatagramPacket dp, InetAddress serverAddress )
                           throws IOException {
   // Datagrams from elsewhere or with another ID are dropped; the socket timeout still ends the
   // wait.
   do {
      dp.setLength( UDP_LENGTH );
      dnsClient.receive( dp );
   } while ( !dp.getAddress().equals( serverAddress ) || dp.getPort() != DNS_PORT ||
             dp.getLength() < 2 || ( ( ( data [ 0 ] & 0xff ) << 8 ) | ( data [ 1 ] & 0xff ) ) != ( id & 0xffff ) );
}


//////////////////////////////////////////////////////////////////
protected void makeQuery( int id, String name, int type ) {
   // The buffer is reallocated and zeroed; position ends just past the encoded query, which is
   // all that is sent.
   data = new byte [ UDP_LENGTH ] ;
   int j;
   // Initialize the DNS simple header
   for ( j=0 ; j<UDP_LENGTH ; j++ ) data [ j ] = 0 ;
   // Host: 16-bits pseudo handle
   data [ 0 ] = ( byte ) ( id >> 8 ) ;
   data [ 1 ] = ( byte ) ( id & 0xFF ) ;
   // Remote: QUERY/QCOUNT/RD bits
   data [ 2 ] = 1 ;
   data [ 3 ] = 0 ;
   data [ 4 ] = 0 ;
   data [ 5 ] = 1 ;
   data [ 6 ] = 0 ;
   data [ 7 ] = 0 ;
   data [ 8 ] = 0 ;
   data [ 9 ] = 0 ;
   data [ 10 ] = 0 ;
   data [ 11 ] = 0 ;
   // Marshall the host name to a series of labels
   StringTokenizer st = new StringTokenizer( name , "." ) ;
   byte b [] = null ;
   // Each dot-separated part becomes a length byte followed by its bytes. For example,
   // "mx.example.com" encodes as 2 m x 7 e x a m p l e 3 c o m 0. StringTokenizer drops empty
   // parts, so "a..b" encodes as a.b.
   for ( position = 12 ; st.hasMoreTokens() ; )
   {
      String s = st.nextToken() ;
      // Labels are not checked against the 63-byte limit or the buffer size, so a long name
      // overflows or breaks the encoding.
      data [ position ++ ] = ( byte ) ( s.length() & 0xFF );
      try {
         b = s.getBytes("ASCII");
      }
      catch (UnsupportedEncodingException e) {
        Logger.error("This shouldn't happen! ASCII encoding not present");
      }
      for ( int k = 0 ; k < b.length ; k++ )
          data [ position ++ ] = b [ k ] ;
   }
   // Append the end-of-name
   data [ position ++ ] = 0 ;
   // Append the query types and class
   data [ position ++ ] = 0 ;
   // QTYPE is 16 bits and the high byte stays 0, so only types up to 255 fit. The following bytes
   // set QCLASS to 1 (IN).
   data [ position ++ ] = ( byte ) ( type );
   data [ position ++ ] = 0 ;
   data [ position ++ ] = 1 ;
}


//////////////////////////////////////////////////////////////////
protected Vector makeMXResponse( ) throws IOException {
   int aCount, i, pref;
   // Starts above any 16-bit preference, so the first answer always becomes the preferred one.
   int preference = 999999 ;
   Vector mxRecords = new Vector();

   // Get the question count
   short qCount = (short)(((data [ 4 ] & 0xff) << 8 ) | ( data [ 5 ] & 0xff ));
   if ( qCount < 0 ) throw new IOException( "invalid question count" );
   // Get the answer count
   aCount = (short) ( ( ( data [ 6 ] & 0xff ) << 8 ) | ( data [ 7 ] & 0xff ) ) ;
   if ( aCount < 0 ) throw new IOException( "invalid answer count" );
   // The answer section begins right after the fixed 12-byte header.
   position = 12 ;
   // Traverse questions
   for ( i = 0 ; i < qCount ; i++ ) {
      name = "" ;
      // Skip the host name
      position = proc( position ) ;
      if ( position < 0 ) throw new IOException( "invalid question name" );
      // Skips QTYPE and QCLASS, 2 bytes each.
      position += 4 ;
   }
   // Parse the host records
   for ( i = 0 ; i < aCount ; i++ ) {
      // Skip over the host name
      name = "" ;
      position = proc( position ) ;
      if ( position < 0 ) throw new IOException( "invalid answer name" );
      // Skip type, class, TTL and data length
      position += 10 ;
      if ( position + 2 > length ) throw new IOException( "truncated answer record" );
      // Preference
      pref=((data[position++]) << 8) | (data[position++] & 0xff);
      if ( pref < preference ) {
        // Stores the record's index within this reply. getPreferredMXRecord reads it against the
        // cached list.
        preferredValue =  i;
        preference = pref;
      }
      // Name
      name = "";
      position = proc( position ) ;
      if ( position < 0 ) throw new IOException( "invalid MX host name" );

      String mxRecord = new String(name);

      Logger.debug("Found MX Record: " + mxRecord);

      mxRecords.addElement(mxRecord);
   }

   return mxRecords;
}


//////////////////////////////////////////////////////////////////
private int proc( int position ) {
   // Returns -1 for any out-of-range or malformed name, otherwise the offset just past the name in
   // place. Labels are appended to the name field.
   if ( position < 0 || position >= length ) return -1 ;
   int start = position ;
   int i, len = ( data [ position ++ ] & 0xff ) ;
   if ( len == 0 ) return position ;
   for ( ; ; )
   {
      // Compression byte detected
      if ( ( len & 0xc0 ) == 0xc0 )
      {
         if ( position >= length ) return -1 ;
         i = ( ( len & 0x3f ) << 8 ) | ( data [ position ++ ] & 0xff ) ;
         // A pointer must refer to a name stored earlier in the message
         if ( i >= start ) return -1 ;
         if ( proc ( i ) < 0 ) return -1 ;
         // After a pointer, parsing continues two bytes past the pointer, not after the name it
         // points to.
         return position ;
      }
      if ( position + len > length) return -1 ;
      try {
         name = name.concat( new String( data , position , len, "ASCII"));
      }
      catch (UnsupportedEncodingException e) {
        Logger.error("This shouldn't happen!!! ASCII encoding not present");
      }
      // A label ending exactly at the buffer end is rejected, because a length or terminator byte
      // must still follow.
      if ( ( position += len ) >= length ) return -1 ;
      // Another label to come, or the end of the name
      if (( len = ( data [ position ++ ] ) & 0xff ) != 0 ) name = name.concat( "." ) ;
      else break ;
   }
   return position ;
}


}
