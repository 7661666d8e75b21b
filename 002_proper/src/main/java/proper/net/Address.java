package proper.net;

/**
 * An address of the form "host/ip:port" (host or ip may be empty, e.g.
 * "/127.0.0.1:31416" or "localhost/:31416").
 */
public class Address {

  private String host;
  private String ip;
  private int    port;

  /**
   * parses the address.
   *
   * @param address  the address "host/ip:port"
   */
  public Address(String address) {
    int pos;

    pos  = address.lastIndexOf(':');
    port = Integer.parseInt(address.substring(pos + 1).trim());
    address = address.substring(0, pos);

    pos = address.indexOf('/');
    if (pos == -1) {
      host = address.trim();
      ip   = "";
    }
    else {
      host = address.substring(0, pos).trim();
      ip   = address.substring(pos + 1).trim();
    }
  }

  /**
   * returns the host name, "" if none.
   */
  public String getHost() {
    return host;
  }

  /**
   * returns the IP as string, "" if none.
   */
  public String getIPStr() {
    return ip;
  }

  /**
   * returns the port.
   */
  public int getPort() {
    return port;
  }
}
