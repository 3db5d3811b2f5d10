package xml;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**************************************************************************
* Classe qui définit une grande arborescence d'éléments, et quelques 
* opérations sur ces arbres.
**************************************************************************/

public class XMLTree
{
   public String tag;
   public Vector attr;              /* liste des attributs du noeud */
   public String val;               /* valeur du noeud (PCDATA) */
   public XMLTree first_child;
   public XMLTree next_brother;
   public XMLTree father;
   
   // Tableau référençant les entités pré-définies sous la forme :
   // {"mnémonique","caractère","décimal"} :
   
   static final String[][] const_ent = { 
	{ "amp", "&", "&#38;"   }, 
	{ "lt" , "<", "&#60;"   }, 
	{ "gt" , ">", "&#62;"   }, 
	{ "quot", "\"", "&#34;" }, 
	{ "apos", "'", "&#39;"  },   
	{ "agrave", "à", "&#224;" }, 
	{ "acirc", "â", "&#226;" },   
	{ "ccedil", "ç", "&#231;" },  
	{ "egrave", "è", "&#232;" },  
	{ "eacute", "é", "&#233;" },  
	{ "ecirc", "ê", "&#234;"  },  
	{ "icirc", "î", "&#238;"  }  
   };
   
   public XMLTree(XMLTree pere, String nom, Vector attributs, String valeur)
   {
      tag = nom;
      attr = attributs;
      val = valeur;
      first_child = null;
      next_brother = null;
      // Only the parent link is set; the node is not added to pere's children.
      father = pere;
   }
   
   /*************************************************************************
   * Méthodes pour l'ajout d'arborescence : Noeud, noeud + éléments...
   *************************************************************************/
   
   /* Ajoute un noeud fils de XMLTree */
   public void addChild(XMLTree no)
   {
      if (first_child == null) {
	first_child = no;
      }
      else {
	// Appends at the end of the list, walking all existing children. Any siblings already chained
	// after no come along with it.
	XMLTree last_child = first_child;
	while (last_child.next_brother != null) {
	  last_child = last_child.next_brother;
         } 
	last_child.next_brother = no;
      }
      // Needed so that removeChildAt(0) can reach this node through father.
      no.father = this;
   }
   
   /* Ajoute un couple (tag,Attributes) ce noeud */
   public XMLTree addChild(String tag, Vector attr, String val)
   {
      XMLTree child = new XMLTree(this,tag,attr,val);
      addChild(child);
      return(child);
   }
   
   /* Ajoute un noeud au même niveau hierachique que ce noeud */
   public void addBrother(XMLTree no)
   {
      if (this.next_brother == null)
         this.next_brother = no;
      else {
	// Inserts right after this node, not at the end of the sibling list.
	no.next_brother = this.next_brother;
	this.next_brother = no;
      }
      no.father = father;
   }
   
  /* Ajoute un couple (tag,Attributes) au même niveau hierachique que ce noeud */
   public XMLTree addBrother(String tag, Vector attr, String val) {
      XMLTree brother = new XMLTree(this.father,tag,attr,val);
      addBrother(brother);
      return(brother);
   }
   
   /*************************************************************************
   * Méthodes pour l'accés à un noeud de l'arbre :
   *************************************************************************/
   
   /* Retourne le noeud correspondant à l'étiquette spécifiée */
   public XMLTree getNode(String nodeName) {
       // Searches direct children only and returns the first match, or null.
       XMLTree first = first_child;
       while (first != null) {
           if (first.tag.equals(nodeName)) break;
           else first = first.next_brother;
       }
       return(first);
   }
   
   /* Retourne le ieme fils du noeud courant */
   public XMLTree getChildAt(int i) {
       XMLTree curnode = first_child;
       int index = 0;
       // Returns null when i is at or beyond the child count; a negative i yields the first child.
       while (curnode!= null && index < i) {
           curnode = curnode.next_brother;
           index++;
       }
       return(curnode);
   }
   
   /* Supprime le ieme fils du noeud courant */
   public void removeChildAt(int i) {
       // Throws NullPointerException when there is no child at i. The removed node keeps its
       // father and next_brother links.
       if ( i == 0 ) {
           XMLTree curnode = getChildAt(i);
           curnode.father.first_child = curnode.next_brother;
       }
       else {
           XMLTree curnode = getChildAt(i-1);
           curnode.next_brother = getChildAt(i).next_brother;
       }
   }
   
   /* Retourne le nombre de noeuds fils du noeud courant */
   public int getChildrenCount() {
       XMLTree curnode = first_child;
       int count = 0;
       while (curnode != null) {
           count++;
           curnode = curnode.next_brother;
       }
       return(count);
   }
   
   /* Retourne le nombre de noeuds feuilles des noeuds fils du noeud courant */
   public int getLeavesCount() {
       XMLTree curnode = first_child;
       int count = 0;
       while (curnode != null) {
           // Counts descendants with no children, e.g. a child holding two leaves plus one leaf
           // child gives 3.
           if (curnode.first_child != null) count+=curnode.getLeavesCount();
           else count++;
           curnode = curnode.next_brother;
       }
       return(count);
   }
   
   /*************************************************************************
   * Méthodes pour l'accés aux attributs d'un noeud :
   *************************************************************************/
   
   /* Retourne la valeur de l'attribut {att_name} */
   public String getAttVal(String att_name) {
       int i;
       if (attr != null) {
           // The first attribute with that name wins; null if none or no attribute list.
           for (i=0 ; i < attr.size() ; i++) {
              if (((Attribute)attr.elementAt(i)).name.equals(att_name)) 
		        return(((Attribute)attr.elementAt(i)).val);
           }
       }
       return(null);
   }
   
   /* Renseigne la valeur de l'attribut {att_name} ou l'ajoute le cas échéant  */
   
   public void setAttVal(String att_name, String att_val) {
      int i;
      boolean att_exists = false;
      if (attr != null) {
           for (i=0 ; i < attr.size() ; i++) {
              if (((Attribute)attr.elementAt(i)).name.equals(att_name)) 
		{
                   ((Attribute)attr.elementAt(i)).val = att_val;
                   att_exists = true;
                   break;
                } 
           }
           if (!att_exists) attr.addElement(new Attribute(att_name, att_val));
      }
      else {
           // The attribute list is created on first use.
           attr = new Vector();
           attr.addElement(new Attribute(att_name, att_val));
      }
   }
   
   /*************************************************************************
   * Méthodes pour l'écriture du contenu d'une arborescence dans un fichier :
   *************************************************************************/
   
   /* Ecriture de l'arborescence avec les balises du noeud courant 
      dans un flux de type OutputStream. 
   */
   public void writeTree(OutputStream out, String dtd_name) {
      PrintWriter output;
      
      try {
         // The writer's encoding must match the one declared in the header line below.
         output = new PrintWriter(new OutputStreamWriter(out,"ISO-8859-1"));
      }
      catch (java.io.UnsupportedEncodingException e) {
             System.err.println
                 (e.getClass().getName()+" : "+e.getMessage());
             // If the encoding is refused, nothing at all is written to the stream.
             return;
         }
      output.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
      if (dtd_name != null)
      {   
          // The internal subset declares every table entity, so a parser reading the output can
          // resolve them all.
          output.println("<!DOCTYPE "+dtd_name+" SYSTEM \""+dtd_name+".dtd\" [");
          for (int i=0; i<const_ent.length; i++)
              output.println("        <!ENTITY " + const_ent[i][0] + 
			"    \"" + const_ent[i][2] + "\">");
          output.println("] >");
      }
      writeTree(output);
      // Flushed, not closed: the caller's stream stays open.
      output.flush();
   }
   
   /* Ecriture de l'arborescence avec les balises du noeud courant 
      dans un flux de type PrintWriter. 
      Utilisée par la routine de même signature
   */
   private void writeTree(PrintWriter output) {
      // Text is written only for a node without children, inline so the closing tag follows it on
      // the same line; a node with children gets its own line and its text is not written.
      output.print("<"+tag);
      if (attr != null) {
           // Ajouter les attributs indiqués pour cette balise :
           for (int i=0 ; i < attr.size() ; i++)
               output.print(" "+((Attribute)attr.elementAt(i)).name+"=\"" + 
		substEntities(((Attribute)attr.elementAt(i)).val) + "\"");
      }
      if (val != null && !val.equals("") && first_child == null) {
          output.print(">" + substEntities(val));
      }
      else if (val != null && !val.equals("") || first_child != null) {
          output.println(">");
      }
      else output.println("/>");
      // Must match the two branches above: a self-closed tag (no text, no children) gets no
      // closing tag.
      if (val != null && !val.equals("") || first_child != null) {
         XMLTree c = first_child;
         // Ajout des fils au contenu de la sortie :
         while (c != null) {
             c.writeTree(output);
             c = c.next_brother;
         }
         output.println("</"+tag+">");
      }
   }
   
   /* substitue chaque caractère de {s} correspondant à une entité 
      pré-définie, ou hors de ISO-8859-1, par sa reférence décimale */
   private String substEntities(String s)
   {
	String s1 = new String("");
	for (int i=0; i<s.length(); i++) 
	{
		char c = s.charAt(i);
		boolean found = false;
		for(int j=0; j<const_ent.length && !found; j++)
		{
                  // if the current symbol correspond to a predefined ent.
		  if(const_ent[j][1].charAt(0) == c)         
			{	found=true;
				s1 += const_ent[j][2];
			}
		}
		// Characters above 0xFF cannot be encoded in ISO-8859-1, so they become decimal
		// references, e.g. '€' gives "&#8364;". Surrogate halves are copied unchanged rather than
		// referenced one by one.
		if(!found && c > 0xFF && !Character.isSurrogate(c))
			s1 += "&#"+(int)c+";";
		else if(!found)
			s1 += c;
	}
	return(s1);
   }
}
