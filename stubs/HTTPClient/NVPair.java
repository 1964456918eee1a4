/*
 * Stand-in for HTTPClient.NVPair of the HTTPClient library that the jrad protocol classes
 * (com.dorrenex.jrad.protocol.Http*) were written against: a header name and its value.
 * Written from those callers; only the members they use.
 */
package HTTPClient;

public class NVPair {
  final String name;
  final String value;

  public NVPair(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
