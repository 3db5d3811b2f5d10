package xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**************************************************************************
* Classe qui lit un document XML dans un arbre XMLTree : la racine du
* document remplit l'arbre donné, chaque élément imbriqué en devient un fils.
* Elle relit tout ce qu'écrit XMLTree.writeTree, DTD et entités comprises.
**************************************************************************/

public class Parser_XML
{
   private InputStream in;
   private PrintStream out;         /* flux des messages d'erreur */
   private XMLTree base;            /* arbre à remplir */

   public Parser_XML(InputStream entree, PrintStream messages, XMLTree arbre)
   {
      in = entree;
      out = messages;
      base = arbre;
   }

   /* Lit le document ; niveau est celui de l'arbre donné (0 : la racine) */
   public void parse(int niveau) throws IOException
   {
      // lecture en octets : ISO-8859-1 les garde tous tels quels
      String doc = new String(in.readAllBytes(), "ISO-8859-1");

      // la DTD de writeTree (son fichier .dtd n'est pas livré) est retirée, et
      // les entités qu'elle déclare sont remplacées par leur référence décimale
      doc = doc.replaceFirst("(?s)<!DOCTYPE[^\\[>]*(\\[.*?\\])?\\s*>", "");
      // With the DTD gone, the parser knows only the five predefined XML entities, so any other
      // named reference left in doc, such as &ecirc; in a map typed by hand, would be a fatal
      // error.
      for (int i=0; i<XMLTree.const_ent.length; i++)
         doc = doc.replace("&"+XMLTree.const_ent[i][0]+";", XMLTree.const_ent[i][2]);

      // Re-encoding in ISO-8859-1 gives back the bytes as read, apart from the edits above, so the
      // parser still decodes them by the document's own XML declaration.
      try {
         SAXParserFactory.newInstance().newSAXParser().parse(
            new ByteArrayInputStream(doc.getBytes("ISO-8859-1")), new DefaultHandler()
         {
            XMLTree courant = null;        /* noeud en cours de lecture */

            public void startElement(String uri, String nom, String tag, Attributes atts)
            {
               Vector v = new Vector();
               for (int i=0; i<atts.getLength(); i++)
                  v.addElement(new Attribute(atts.getQName(i), atts.getValue(i)));

               // The first element is the root. It fills the given tree in place, so the caller's
               // reference holds the result.
               if (courant == null) {
                  base.tag = tag;
                  base.attr = v;
                  courant = base;
               }
               else
                  courant = courant.addChild(tag, v, null);
               // Starting from "" lets characters append. From null, += would begin the text with
               // "null".
               courant.val = "";
            }

            public void characters(char[] ch, int debut, int longueur)
            {
               // Text can arrive in several calls, and text around a child also lands in its
               // parent.
               courant.val += new String(ch, debut, longueur);
            }

            public void endElement(String uri, String nom, String tag)
            {
               // Trimming drops the line breaks that writeTree puts between elements.
               courant.val = courant.val.trim();
               courant = courant.father;
            }
         });
      }
      catch (SAXException | ParserConfigurationException e) {
         out.println("Parser_XML : document XML mal formé : "+e.getMessage());
         throw new IOException(e.getMessage());
      }
   }
}
