// Stand-in for the modified dnsjava FindServer class that no served dnsjava holds:
// only server(), handing on to dnsjava's own ResolverConfig.
package org.xbill.DNS;

public class FindServer {
  /**
   * @return The first DNS server of the system, or null when there is none
   */
  public static String server() {
    ResolverConfig config = ResolverConfig.getCurrentConfig();
    return (config == null) ? null : config.server();
  }
}
