package com.fennovex;

import com.fennovex.util.FormattedXMLElement;
import com.fennovex.util.Logger;
import com.fennovex.util.MailDate;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nanoxml.XMLElement;

/**
 * Local cache of results from Remote DNS BL Servers.
 *
 */

public class BlackListCache {
  /** One week in milliseconds - since that's how long to cache results */
  protected static final long ONE_WEEK = 7l * 86400l * 1000l;
  /** Used to read and write dates in cache file. */
  protected static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
  /** Pathname of BL cache XML file. */
  protected static String cacheName;
  /** Local cache of results. */
  public static Hashtable cache = null;
  /** ALl RDBL servers we have to query. */
  public static Vector blServers = null;
  /** True if cache have to be stored */
  private static boolean dirty;
  
  
  /**
   * Entry in BL cache. Same RDBL has same vote for same sender for a week.
   * 
   */
   private static class BlackListItem {
    /** IP address of sender machine and cache key */
    public String address;
    /** DNS name of RDBL. */
    public String rdbl;
    /** Date of check */
    public Date checkDate;
    /** True if sender is black listed. */
    public boolean exists = false;
    
    /**
     * Instantiates a Local cache entry.
     * 
     * @param addr IP address of sender machine.
     * @param service DNS name of RDBL.
     * @param date Date of check.
     * @param flag True if sender is black listed
     */
    public BlackListItem(String addr, String service, Date date, boolean flag) {
      address = addr;
      rdbl = service;
      checkDate = date;
      exists = flag;
    } // BlackListItem()
    
    /**
     * Instantiates a local cache entry from a formatted XML element.
     * 
     * @param xmlItem The XML element containing the cache entry.
     */
    public BlackListItem(XMLElement xmlItem) {
      String attrValue;
      address = xmlItem.getStringAttribute("address");
      // A missing rdbl becomes "Unknown"; a missing date leaves checkDate null.
      rdbl = xmlItem.getStringAttribute("rdbl", "Unknown");
      if((attrValue = xmlItem.getStringAttribute("date")) != null) {
        try {
          // Dates are stored to the day only, so a reloaded entry's age counts from midnight of
          // its check day.
          checkDate = new MailDate(df.parse(attrValue).getTime());
        } catch(ParseException exc) {
          // An unparsable date counts as checked now, which gives the entry a fresh week.
          checkDate = new MailDate();
        }
      }
      // Only "YES", in any case, means listed; any other value or no attribute means not listed.
      if((attrValue = xmlItem.getStringAttribute("exists")) != null)
        exists = attrValue.equalsIgnoreCase("YES");
    } // BlackListItem()
    
    /**
     * Converts this entry to a formatted XML element.
     * 
     * @return The XML representation.
     */
    public FormattedXMLElement xmlRepresentation() {
      FormattedXMLElement result = new FormattedXMLElement("blitem");
      result.setAttribute("address",address);
      result.setAttribute("rdbl",rdbl);
      // Only the day is kept; the time of the check is lost on save.
      result.setAttribute("date",df.format(checkDate));
      result.setAttribute("exists",exists?"YES":"NO");
      return result;
    } // xmlRepresentation()
  } // BlackListItem
  
  
  /**
   * Initializes static BL Cache: reads XML file and RDBL servers list.
   * 
   * <p>Triggered by the first constructor call.</p>
   */
  public static synchronized void initialize() {
    // cacheName is reset on every call, even when nothing is reloaded, so it follows the current
    // confDir.
    cacheName = ArmorConsole.confDir + ArmorConsole.slash + "blacklist.xml";
    File cacheFile = new File(cacheName);
    Logger.debug("Initializing BL cache");
    // Loads only once; later calls keep the existing in-memory cache.
    if((cache == null) && (blServers == null)) {
      cache = new Hashtable();
      blServers = new Vector();
      if(cacheFile.exists()) {
        XMLElement xml = new XMLElement();
        Logger.debug("Reading " + cacheName);
        try (java.io.FileReader reader = new java.io.FileReader(cacheFile)) {
          xml.parseFromReader(reader);
          Logger.info("Parsed BL cache " + cacheName);
          Enumeration enumAddrs = xml.enumerateChildren();
          while(enumAddrs.hasMoreElements()) {
            XMLElement senderAddr = (XMLElement)enumAddrs.nextElement();
            if(senderAddr.getName().equalsIgnoreCase("blitem")) {
              BlackListItem item = new BlackListItem(senderAddr);
              // Keyed by address alone, so a later item for the same sender replaces an earlier
              // one whatever its rdbl.
              cache.put(item.address,item);
            } else if (senderAddr.getName().equalsIgnoreCase("blserver")) {
              Logger.debug("Reading " + senderAddr + " BL Servers");
              blServers.add(senderAddr.getContent());
            } else {
              Logger.warn("Invalid tag in BlackList: <" + senderAddr.getName() + ">");
            }
          }
        } catch(Exception exc) {
          // A read error keeps whatever was parsed before it.
          Logger.error("Can't read from file " + cacheName + "!");
          Logger.println(exc);
        }
      }
    }
    // The defaults are used when the file is missing, unreadable or lists no servers; adding them
    // does not set dirty.
    if(blServers.isEmpty()) {
      Logger.debug("Adding default BL Servers");
      blServers.add("dnsbl.njabl.org");
      blServers.add("cbl.abuseat.org");
      blServers.add("bl.spamcop.net");
      blServers.add("sbl.spamhaus.org");
      blServers.add("relays.ordb.org");
    }
  } // initialize()
  
  
  /**
   * Cleans up cache of expired entries.
   * 
   * <p>Called by save() prior to storing cache in XML format.</p>
   */
  public static void purge() {
    if(cache == null)
      return;
      
    // the class lock is already held when called by save()
    Enumeration enumItems = cache.elements();
    Date now  = new Date();
    while(enumItems.hasMoreElements()) {
      BlackListItem item = (BlackListItem)enumItems.nextElement();
      // ONE_WEEK is 7 × 86400 × 1000 = 604800000 ms; only entries strictly older than that are
      // dropped.
      if(now.getTime() - item.checkDate.getTime() > ONE_WEEK) {
        Logger.debug("Item " + item.address + " has expired: removing from cache");
        cache.remove(item.address);
        // Setting dirty makes save rewrite the file without the expired entries.
        dirty = true;
      }
    }
  } // purge()
  
  
  /**
   * Synchronizes local black list cache on disk.
   * 
   * <p>Writes the memory copy of the cache to disk if it has changed.</p>
   */
  public static synchronized void save() {
    if(cache == null)
      return;

    // Purging first lets expiry alone trigger a write.
    purge();

    if(!dirty) {
      return;
    }

    // The writer is closed on an error too.
    try (FileWriter out = new FileWriter(cacheName)) {
      FormattedXMLElement xml = new FormattedXMLElement("blacklist");
      // Servers are written before items; initialize accepts the two in any order.
      Enumeration enumItems = blServers.elements();
      while(enumItems.hasMoreElements()) {
        FormattedXMLElement blServer = new FormattedXMLElement("blserver");
        blServer.setContent((String)enumItems.nextElement());
        xml.addChild(blServer);
      }
      enumItems = cache.elements();
      while(enumItems.hasMoreElements()) {
        BlackListItem item = (BlackListItem)enumItems.nextElement();
        xml.addChild(item.xmlRepresentation());
      }
      out.write("<?xml version=\"1.0\"?>" + System.getProperty("line.separator"));
      xml.formattedWrite(out);
      out.flush();
      out.close();
      // dirty is cleared only after a complete write, so a failed save is retried the next time.
      dirty = false;
    } catch(IOException exc) {
      Logger.error("Can't save blacklist in " + cacheName + "!");
      Logger.println(exc);
    }
  } //save()
 
  
  /**
   * Creates a new BL cache access object.
   */
  public BlackListCache() {
    // The first instance triggers loading of the shared static cache.
    if(cache == null)
      initialize();
  } // BlackListCache()
 
 
  /**
   * Adds a new entry to cache.
   * 
   * <p>Use together with isInCache to determine any RDBL entry for some sender.</p>
   * 
   * @param address IP address of sender machine.
   * @param service DNS name of RDBL.
   * @param flag True if sender is black listed.
   */
  public void addToCache(String address, String service, boolean flag) {
    // Holds the class lock that save() holds, so an entry added during a save keeps dirty set.
    synchronized(BlackListCache.class) {
      // Replaces any earlier entry for this address and restarts its week from now.
      cache.put(address, new BlackListItem(address, service, new MailDate(), flag));
      dirty = true;
    }
  } // addToCache()
 
 
  /**
   * Checks whether a sender machine is black listed in cache.
   * 
   * <p>Private and local addresses are never considered black listed.</p>
   * 
   * @param address IP address of sender machine.
   * @return 0 if not black listed, 1 if is black listed, -1 if can't
   * tell: cache has no entry.
   */
  public int isInCache(String address) {
 
    // Private, loopback and link-local addresses return 0 without consulting the cache.
    if(address.startsWith("10.") ||
      address.startsWith("192.168.") ||
      address.startsWith("127.0.0.") ||
      address.startsWith("169.254.")) {
      return 0;
    } else if(address.startsWith("172")) {
      StringTokenizer st = new StringTokenizer(address, ".");
      // Treats the first two octets as one number: 172.16 gives 172×256+16 = 44048 and 172.32
      // gives 44064, so the range is 172.16 to 172.31.
      int addressValue = Integer.parseInt(st.nextToken()) * 256 + Integer.parseInt(st.nextToken());
      // 172.16.0.0 - 172.31.255.255
      if(addressValue >= 44048 && addressValue < 44064) {
        return 0;
      }
    }
    
    // Entries are not checked for age here; an expired one keeps answering until purge removes it
    // at the next save.
    BlackListItem item = (BlackListItem)cache.get(address);
    if(item == null) {
      return -1;
    } else {
      return item.exists?1:0;
    }
  } // isInCache()
 
} // BlackListCache
