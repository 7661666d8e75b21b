package proper.remote.messages;

import java.io.Reader;
import java.util.Vector;

import proper.util.ProperVector;
import proper.xml.Attribute;
import proper.xml.Document;
import proper.xml.Element;

/**
 * A message between JobServer, JobClient and JobAdder. Its text form is an
 * XML document: the element "message" carries the type of the request and
 * the IP and listening port of the sender as attributes, the payload
 * (lines, filename, job) is held in child elements, e.g.
 * <pre>
 * &lt;message type="result" ip="127.0.0.1" port="31416"&gt;
 *    &lt;line&gt;...&lt;/line&gt;
 *    &lt;filename&gt;...&lt;/filename&gt;
 * &lt;/message&gt;
 * </pre>
 * A generic message read from text keeps the whole payload, so that the
 * subclasses built from it (e.g. <code>new DataMessage(msg)</code>) find it.
 */
public class Message {

  /** the name of the root element. */
  public static final String ROOT = "message";

  /** the attribute holding the type. */
  public static final String ATT_TYPE = "type";

  /** the attribute holding the IP. */
  public static final String ATT_IP = "ip";

  /** the attribute holding the port. */
  public static final String ATT_PORT = "port";

  /** the type of the message (the request). */
  private String type;

  /** the IP of the sender. */
  private String ip;

  /** the port the sender listens on. */
  private int port;

  /** the payload, a name/content pair (String[2]) per child element. */
  private Vector payload;

  /**
   * initializes an empty message without type and address.
   */
  public Message() {
    this("", null, 0);
  }

  /**
   * initializes a message with type and the sender's address.
   *
   * @param type  the type of the message
   * @param ip    the IP of the sender
   * @param port  the port the sender listens on
   */
  public Message(String type, String ip, int port) {
    this.type    = type;
    this.ip      = ip;
    this.port    = port;
    this.payload = new ProperVector();
  }

  /**
   * initializes the message with type, address and payload of the given one.
   *
   * @param msg  the message to copy
   */
  protected Message(Message msg) {
    this(msg.type, msg.ip, msg.port);
    payload.addAll(msg.payload);
  }

  /**
   * reads the message from its text form.
   *
   * @param reader      the text of the message
   * @throws Exception  if the text is no message
   */
  public Message(Reader reader) throws Exception {
    this();

    Document  doc;
    Element   root;
    Element   child;
    Attribute att;
    int       i;

    doc = new Document();
    if (!doc.read(reader))
      throw new Exception("Cannot read message: " + doc.getErrors());
    root = (Element) doc.getRoot().getChildAt(0);

    att = root.getAttribute(ATT_TYPE);
    if (att != null)
      type = att.getValue();
    att = root.getAttribute(ATT_IP);
    if (att != null)
      ip = att.getValue();
    att = root.getAttribute(ATT_PORT);
    if (att != null)
      port = Integer.parseInt(att.getValue());

    for (i = 0; i < root.getChildCount(); i++) {
      child = (Element) root.getChildAt(i);
      // an empty element has no content
      if (child.getContent() == null)
        payload.add(new String[]{child.getName(), ""});
      else
        payload.add(new String[]{child.getName(), child.getContent()});
    }
  }

  /**
   * returns the type of the message.
   */
  public String getType() {
    return type;
  }

  /**
   * sets the type of the message.
   *
   * @param type  the new type
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * returns the IP of the sender.
   */
  public String getIP() {
    return ip;
  }

  /**
   * returns the port the sender listens on (not the source port of the
   * connection).
   */
  public int getPort() {
    return port;
  }

  /**
   * returns the contents of all payload elements with the given name.
   *
   * @param name  the name of the elements
   * @return      the contents (String)
   */
  protected Vector getValues(String name) {
    Vector result;
    int    i;

    result = new ProperVector();
    for (i = 0; i < payload.size(); i++) {
      if (((String[]) payload.get(i))[0].equals(name))
        result.add(((String[]) payload.get(i))[1]);
    }

    return result;
  }

  /**
   * replaces the payload elements with the given name by one per value.
   *
   * @param name    the name of the elements
   * @param values  the contents
   */
  protected void setValues(String name, Vector values) {
    int i;

    i = 0;
    while (i < payload.size()) {
      if (((String[]) payload.get(i))[0].equals(name))
        payload.remove(i);
      else
        i++;
    }

    for (i = 0; i < values.size(); i++)
      payload.add(new String[]{name, String.valueOf(values.get(i))});
  }

  /**
   * returns the content of the first payload element with the given name.
   *
   * @param name  the name of the element
   * @return      the content, null if there is none
   */
  protected String getValue(String name) {
    Vector values = getValues(name);

    if (values.size() == 0)
      return null;
    else
      return (String) values.get(0);
  }

  /**
   * sets the content of the payload element with the given name.
   *
   * @param name   the name of the element
   * @param value  the content, null removes the element
   */
  protected void setValue(String name, String value) {
    Vector values = new ProperVector();

    if (value != null)
      values.add(value);
    setValues(name, values);
  }

  /**
   * returns the text form of the message.
   */
  public String toString() {
    Document doc;
    Element  root;
    int      i;

    root = new Element(ROOT);
    // a null attribute value is never written
    if (type != null)
      root.addAttribute(new Attribute(ATT_TYPE, type));
    if (ip != null)
      root.addAttribute(new Attribute(ATT_IP, ip));
    root.addAttribute(new Attribute(ATT_PORT, "" + port));

    for (i = 0; i < payload.size(); i++)
      root.add(new Element(((String[]) payload.get(i))[0], ((String[]) payload.get(i))[1]));

    doc = new Document();
    doc.getRoot().add(root);

    return doc.toString();
  }
}
