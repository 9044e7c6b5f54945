// Stand-in for the XML database's XMLType: an XML document value read from a column.
package oracle.xdb;

public class XMLType {
	private final String xml;

	public XMLType(String xml) {
		this.xml = xml;
	}

	public String getStringVal() {
		return xml;
	}
}
