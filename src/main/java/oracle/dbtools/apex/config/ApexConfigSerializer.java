/*
 * Moves settings between ApexConfig and an XML file in the Java properties format. read streams
 * the file through a filter that puts each properties/entry key into the config. write builds a
 * new file beside the old one from groups of keys and then swaps it in.
 */
package oracle.dbtools.apex.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Calendar;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.util.Files;
import oracle.dbtools.rt.x3p.ElementFilter;
import oracle.dbtools.rt.x3p.X3PAttributes;
import oracle.dbtools.rt.x3p.X3PFactory;
import oracle.dbtools.rt.x3p.X3PFilter;
import oracle.dbtools.rt.x3p.X3PFilterChain;
import oracle.dbtools.rt.x3p.X3PPath;
import oracle.dbtools.rt.x3p.X3PReader;

@SuppressWarnings("deprecation")
class ApexConfigSerializer {

	public ApexConfigSerializer() {
	}

	X3PReader xmlReader(ApexConfig config) throws IOException {
		File f = config.getFile();
		Reader r = null;
		X3PReader xml = null;
		r = new BufferedReader(Files.reader(f));
		xml = X3PFactory.newReader(new StreamSource(r));
		return xml;
	}
     
	void read(ApexConfig config) throws IOException {
		X3PReader xml = null;
		try {
			xml = xmlReader(config);
			X3PFilterChain chain = X3PFactory.chain(new EntryFilter(config));
			xml = chain.filter(X3PFactory.compose(xml));
			// The loop body is empty because pulling events through the chain is what makes
			// EntryFilter run.
			while (xml.next()) {
			}
		} finally {
			Closeables.close(xml);
		}
	}
	void write(ApexConfig config, String[] ...preferredOrder) throws IOException {
		// Write to a temporary file, then replace the existing one
		File existing = config.getFile();
		// Decided before anything is written, so the comment says Created only when no file
		// existed.
		String updateType = existing.exists()?"Updated":"Created"; 
		File tmp = null;
		Writer out = null;
		try {
			// The folder may not exist yet when the location was chosen without creating it.
			config.getFolder().mkdirs();
			tmp = Files.createTempFile("apex-config", "xml", config.getFolder());
			out = new BufferedWriter(Files.writer(tmp));
			out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			out.append("<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n");
			out.append("<properties>\n\n");
			out.append("<comment>").append(" ").append(updateType + ": ").append(Calendar.getInstance().getTime().toString()).append("  Version: ").append(config.version()).append(" ").append("</comment>").append("\n\n");
			// Only keys named in some group are written, each group followed by a blank line; null
			// values are skipped, so settings never listed are left out of the file.
			for (String[] list:preferredOrder) {
			    formatEntry(config, out, list);
			}
			out.append("</properties>\n");
		} finally {
			Closeables.close(out);
		}
		// The old file is removed first because renameTo may be refused on some platforms when the
		// target already exists.
		existing.delete();
		tmp.renameTo(existing);
	}

	private void formatEntry(ApexConfig config,Writer cfgProp, String[] configList) throws IOException{
		for (String key:configList) {
			String value = config.get(key);
			if (value != null) {
				cfgProp.append("<entry key=\"").append(escape(key)).append("\">").append(escape(value)).append("</entry>\n");
			}
		}
		cfgProp.append("\n");		
	}

	// Escapes XML special characters in keys and values
	private static String escape(String text) {
		if (text == null)
			return null;
		// & must be replaced first; otherwise the entities produced later would be escaped again.
		// For example, < becomes &lt; and not &amp;lt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	
	private static class EntryFilter extends ElementFilter {

		@Override
		protected void element(X3PPath path, X3PAttributes atts, String text, X3PFilter.Mutator mutator) {
			// Entries without a key attribute are ignored; the element text becomes the value.
			String key = atts.get(KEY);
			if (key != null)
				config.put(key, text);
		}

		EntryFilter(ApexConfig config) {
			super(ENTRY_PATH);
			this.config = config;
		}

		private final ApexConfig config;

	}

	private static final String KEY = "key";

	private static final X3PPath ENTRY_PATH = X3PPath.path(new QName("properties"), new QName("entry"));

}
