/*
 * Exercises the proper.xml classes. Document reads from files or readers and writes files, Path
 * selects Elements by expression, Element and Attribute build new nodes, and Transformer escapes
 * special characters. The main test writes a file, reads it, edits the tree, writes it again and
 * rereads it, so escaping has to hold in both directions.
 */
package proper.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlTest {
	/**
	 * TemporaryFolder gives each test a new directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Read a file, query it with Path, edit it, write it and read it back. */
	@Test
	public void readQueryEditWriteReadBack() throws Exception {
		File in = tmp.newFile("jobs.xml");
		FileWriter w = new FileWriter(in);
		w.write("<?xml version=\"1.0\"?>\n<jobs owner=\"Tom &amp; Jerry\">\n"
				+ "  <job id=\"1\">first</job>\n  <job id=\"2\"><name>second</name></job>\n</jobs>\n");
		w.close();

		Document doc = new Document();
		assertTrue(doc.read(in.getPath()));
		Path path = new Path();
		// "//job" matches at any depth; both jobs are found here.
		assertEquals(2, path.get(doc.getRoot(), "//job").size());
		// The index is one-based, so job[2] is the job with id 2.
		Vector names = path.get(doc.getRoot(), "/jobs/job[2]/name");
		assertEquals(1, names.size());
		assertEquals("second", ((Element) names.get(0)).getContent());

		Element jobs = (Element) path.get(doc.getRoot(), "/jobs").get(0);
		// The entity &amp; is decoded when the file is read.
		assertEquals("Tom & Jerry", jobs.getAttribute("owner").getValue());
		// The content contains all five special characters, so writing must escape each one.
		Element job = new Element("job", "a & <b> \"c\" 'd'");
		job.addAttribute(new Attribute("id", "3"));
		jobs.add(job);
		File out = new File(tmp.getRoot(), "out.xml");
		assertTrue(doc.write(out.getPath()));

		Document back = new Document();
		assertTrue(back.read(out.getPath()));
		// last() picks the appended job, the one with id 3.
		Vector found = path.get(back.getRoot(), "//job[last()]");
		assertEquals(1, found.size());
		assertEquals("a & <b> \"c\" 'd'", ((Element) found.get(0)).getContent());
		assertEquals("3", ((Element) found.get(0)).getAttribute("id").getValue());
		assertEquals(3, path.get(back.getRoot(), "//job").size());
	}

	/** Malformed or empty input reads as false with an error, not as a document or a throw. */
	@Test
	public void malformedReadsAsFalse() {
		Document doc = new Document();
		// The end tag does not match the open b.
		assertFalse(doc.read(new StringReader("<a><b></a>")));
		assertTrue(doc.hasErrors());
		// The same Document is reused; empty input also fails and records an error.
		assertFalse(doc.read(new StringReader("")));
		assertTrue(doc.hasErrors());
	}

	/** A document without an element writes its PI only. */
	@Test
	public void emptyDocumentWritesPI() {
		// A document with no element prints the declaration followed by two newlines.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n", new Document().toString());
	}

	@Test
	public void transformerRoundTrip() {
		String s = "& < > \" ' &amp; &lt;";
		// Text that is already escaped gets escaped again, so &amp; becomes &amp;amp;, and fromXML
		// undoes exactly one level.
		assertEquals("&amp; &lt; &gt; &quot; &apos; &amp;amp; &amp;lt;", Transformer.toXML(s));
		assertEquals(s, Transformer.fromXML(Transformer.toXML(s)));
		assertNull(Transformer.toXML(null));
		assertNull(Transformer.fromXML(null));
	}
}
