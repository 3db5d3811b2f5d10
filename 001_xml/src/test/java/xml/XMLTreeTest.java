/*
 * The tests check that XMLTree.writeTree and Parser_XML agree. A small tree is written and
 * compared with an exact expected text. It is then written with and without a DTD name, accepted
 * by a plain SAX parser, read back by Parser_XML and compared node by node. A last test feeds an
 * unclosed element and expects an IOException along with a message.
 */
package xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.helpers.DefaultHandler;

public class XMLTreeTest
{
   /* l'arbre que l'éditeur enregistre : attributs, entités, éléments vides */
   private XMLTree carte()
   {
      XMLTree carte = new XMLTree(null, "CARTE", null, "");
      carte.setAttVal("image", "a.png");
      XMLTree zone = carte.addChild("ZONE", null, "");
      // The second setAttVal uses the same name, and the expected output holds a single texte
      // attribute with the later value.
      zone.setAttVal("texte", "ancien");
      // The value mixes &, quotes, angle brackets, an apostrophe and accented letters to exercise
      // the escaping in both directions.
      zone.setAttVal("texte", "Forêt & \"près\" <l'eau>");
      zone.addChild("SOUSZONE", null, "").setAttVal("forme", "cercle");
      // œ is not an ISO-8859-1 character, so the expected output writes it as &#339;.
      carte.addChild("NOTE", null, "déjà côté, cœur");
      return carte;
   }

   @Test
   public void writeTreeEcritEntitesEtElementsVides() throws Exception
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      carte().writeTree(out, null);
      // In the expected text, an element with neither children nor value is self-closing, and a
      // value-only element such as NOTE is written on one line.
      assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
         + "<CARTE image=\"a.png\">\n"
         + "<ZONE texte=\"For&#234;t &#38; &#34;pr&#232;s&#34; &#60;l&#39;eau&#62;\">\n"
         + "<SOUSZONE forme=\"cercle\"/>\n"
         + "</ZONE>\n"
         + "<NOTE>d&#233;j&#224; c\u00f4t&#233;, c&#339;ur</NOTE>\n"
         + "</CARTE>\n", out.toString("ISO-8859-1"));
   }

   @Test
   public void parserRelitCeQueWriteTreeEcrit() throws Exception
   {
      // null writes no DOCTYPE, while "CARTE" writes one, which Parser_XML strips before parsing.
      for (String dtd : new String[] { null, "CARTE" }) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         carte().writeTree(out, dtd);
         // un parseur ordinaire l'accepte aussi
         SAXParserFactory f = SAXParserFactory.newInstance();
         // This Xerces feature keeps the JDK parser from loading the external DTD named in the
         // DOCTYPE, so it only checks well-formedness.
         f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         f.newSAXParser().parse(new ByteArrayInputStream(out.toByteArray()), new DefaultHandler());
         XMLTree lu = new XMLTree(null, "", null, "");
         ByteArrayOutputStream messages = new ByteArrayOutputStream();
         new Parser_XML(new ByteArrayInputStream(out.toByteArray()), new PrintStream(messages), lu).parse(0);
         // Parser_XML prints only when SAX fails, so any message here means the round trip broke.
         assertEquals("", messages.toString());
         assertMemeArbre(carte(), lu);
      }
   }

   @Test
   public void parserSignaleUnDocumentMalForme()
   {
      ByteArrayOutputStream messages = new ByteArrayOutputStream();
      // ZONE is never closed, so SAX throws, and Parser_XML prints a message and rethrows it as an
      // IOException.
      byte[] doc = "<CARTE><ZONE></CARTE>".getBytes();
      try {
         new Parser_XML(new ByteArrayInputStream(doc), new PrintStream(messages), new XMLTree(null, "", null, "")).parse(0);
         fail("IOException attendue");
      }
      catch (IOException e) {
         assertTrue(messages.toString().startsWith("Parser_XML"));
      }
   }

   private void assertMemeArbre(XMLTree attendu, XMLTree lu)
   {
      assertEquals(attendu.tag, lu.tag);
      assertEquals(attendu.val, lu.val);
      // attr may be null in a built tree, but Parser_XML always gives a read node a Vector, even
      // an empty one.
      int n = attendu.attr == null ? 0 : attendu.attr.size();
      assertEquals(n, lu.attr.size());
      for (int i=0; i<n; i++) {
         // Attributes are compared by name through getAttVal, so their order is not checked.
         String nom = ((Attribute)attendu.attr.elementAt(i)).name;
         assertEquals(attendu.getAttVal(nom), lu.getAttVal(nom));
      }
      assertEquals(attendu.getChildrenCount(), lu.getChildrenCount());
      for (int i=0; i<attendu.getChildrenCount(); i++) {
         // endElement climbs through father, so each read child must point back to the read
         // parent.
         assertEquals(lu, lu.getChildAt(i).father);
         assertMemeArbre(attendu.getChildAt(i), lu.getChildAt(i));
      }
   }
}
