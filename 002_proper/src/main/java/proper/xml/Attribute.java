package proper.xml;

/**
 * a simple attribute object
 * 
 * 
 */
public class Attribute {
	// vars
	private String name;
	private String value;

	/**
	 * initializes the attribute with given name and no value
	 */
	public Attribute(String name) {
		this(name, "");
	}

	/**
	 * initializes the attribute with given name and value
	 */
	public Attribute(String name, String value) {
		this.name = name;
		// The value is stored in converted form; getValue converts it back, and toString writes
		// the stored form unchanged.
		this.value = Transformer.toXML(value); // transform to XML-conforming
												// syntax
	}

	/**
	 * Returns the name of the attribute
	 */
	public String getName() {
		return name;
	}

	/**
	 * sets the (new) value of the attribute
	 */
	public void setValue(String value) {
		this.value = Transformer.toXML(value);
	}

	/**
	 * Returns the value of the attribute
	 */
	public String getValue() {
		return Transformer.fromXML(this.value); // transform to normal Java
												// syntax
	}

	/**
	 * Returns the attribute as XML string
	 */
	public String toString() {
		// A null stored value prints only the bare name, with no quotes or equals sign.
		if (value == null)
			return name;
		else
			return (name + "=\"" + value + "\"");
	}

	public static void main(String[] args) {
		Attribute a;

		a = new Attribute("bla");
		System.out.println(a);

		a.setValue("whatever");
		System.out.println(a);

		a.setValue("i don't care");
		System.out.println(a);
		System.out.println(a.getValue());
	}
}
