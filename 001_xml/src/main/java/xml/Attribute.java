package xml;

/**************************************************************************
* Classe qui définit un attribut d'un noeud XMLTree : un couple (nom,valeur)
**************************************************************************/

public class Attribute
{
   public String name;
   public String val;

   public Attribute(String name, String val)
   {
      this.name = name;
      this.val = val;
   }
}
