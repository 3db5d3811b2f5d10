/*
 * Runs an AWT editor that lets the user draw clickable zones over an image and save them as an XML
 * "carte" file. A CARTE tree (xcarte) holds ZONE children, each holding SOUSZONE children with
 * "forme" and "coords" attributes. The array zones mirrors those children index for index, keeping
 * parsed shapes and a cached highlighted image per zone. ImageCanvas captures shapes with XOR
 * drawing and serialises them through getCoords. ajouterForme appends the result to both the tree
 * and the Zone, and HighlightFilter tints the pixels the selected zone covers.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.awt.image.ReplicateScaleFilter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Vector;

import xml.Attribute;
import xml.Parser_XML;
import xml.XMLTree;

/**
 * Main window and sole listener for its menu items, buttons, checkboxes and lists; miseEnPage
 * rebuilds all of its components each time a file is opened.
 */
public class Cartographe extends Frame
  implements ActionListener, ItemListener {

  /**
   * Read by ImageCanvas.paint: when true, images larger than 300 pixels on a side are scaled down
   * to fit within 300x300.
   */
  boolean bRedimensionner = false;

  /**
   * Tool codes shared with ImageCanvas, which compares its outil field against these instance
   * values.
   */
  int RECTANGLE = 1;
  int CERCLE = 2;
  int POLYGONE = 3;

  MenuBar mb;

  /**
   * Base image file; enregistrer does nothing while it is null, and miseEnPage builds a canvas
   * only when it is set.
   */
  File fimage = null;
  Image image1;
  
  File fcarte;
  
  ImageCanvas ic;
  List lZones;
  List lFormes;

  Checkbox chkrect;
  Checkbox chkcercle;
  Checkbox chkpoly;
  CheckboxGroup cbg;

  TextArea taZone;

  /**
   * In-memory XML document; the index of each ZONE child is also its row in lZones and its slot in
   * zones.
   */
  XMLTree xcarte;

  /**
   * Selected zone and shape indexes, -1 meaning none; remplirFormes and the shape operations
   * assume zsel is a valid index into xcarte's children.
   */
  int zsel = -1;
  int fsel = -1;

  /**
   * Kept parallel to xcarte's ZONE children, so every add or remove on the tree must be mirrored
   * here at the same index.
   */
  Zone [] zones;

  /**
   * nouveau opens a file dialog before the window is laid out; miseEnPage then builds and shows
   * the frame.
   */
  public static void main(String args []) {
    Cartographe c = new Cartographe();
    c.nouveau();
  }

  /**
   * Tears down and recreates the menu, panels, lists and canvas, so lZones, lFormes and taZone
   * come back empty and must be refilled by the caller (ouvrirFichier calls remplirZones
   * afterwards).
   */
  public void miseEnPage() {

    ////////// menu
    this.removeAll();
    // Each item's label doubles as its action command, which is how actionPerformed tells the menu
    // entries apart.
    mb = new MenuBar();
    Menu mFichier = new Menu("Fichier");
    MenuItem miFNouveau = new MenuItem("Nouveau");
    miFNouveau.setShortcut( new MenuShortcut(KeyEvent.VK_N) );
    miFNouveau.addActionListener(this);
    mFichier.add(miFNouveau);
    MenuItem miFOuvrir = new MenuItem("Ouvrir");
    miFOuvrir.setShortcut( new MenuShortcut(KeyEvent.VK_O) );
    miFOuvrir.addActionListener(this);
    mFichier.add(miFOuvrir);
    MenuItem miFEnregistrer = new MenuItem("Enregistrer");
    miFEnregistrer.setShortcut( new MenuShortcut(KeyEvent.VK_S) );
    miFEnregistrer.addActionListener(this);
    mFichier.add(miFEnregistrer);
    MenuItem miFQuitter = new MenuItem("Quitter");
    miFQuitter.setShortcut( new MenuShortcut(KeyEvent.VK_Q) );
    miFQuitter.addActionListener(this);
    mFichier.add(miFQuitter);
    mb.add(mFichier);

    setMenuBar(mb);

    ////////// mise en page
    addWindowListener(new CartographeClosure(this));

    setLayout(new BorderLayout());

    Container cContenu = new Panel(new BorderLayout());
    this.add(cContenu, BorderLayout.CENTER);

    Container cDroite = new Panel(new BorderLayout());
    this.add(cDroite, BorderLayout.EAST);

    Container cBas = new Panel(new BorderLayout());
    this.add(cBas, BorderLayout.SOUTH);

    Container cZones = new Panel(new BorderLayout());
    cDroite.add(cZones, BorderLayout.NORTH);

    Container cPropriete = new Panel(new BorderLayout());
    cDroite.add(cPropriete, BorderLayout.CENTER);

    Container cFormes = new Panel(new BorderLayout());
    cBas.add(cFormes, BorderLayout.CENTER);

    Container cNouvelle = new Panel(new FlowLayout());
    cBas.add(cNouvelle, BorderLayout.EAST);

    ////////// contenu
    
    // l'image
    if (fimage!=null) {
      // The canvas starts at a 300x300 preferred size and resizes itself on first paint once the
      // image's real size is known.
      image1 = Toolkit.getDefaultToolkit().getImage(fimage.getAbsolutePath());
      if (image1==null)
        System.err.println("erreur au chargement de l'image: "+fimage.getPath());
      else {
        ic = new ImageCanvas(this,image1, this, 300,300);
        cContenu.add(ic, BorderLayout.CENTER);
      }
    }

    // contour des zones
    cZones.add(new Label("Zones:"), BorderLayout.NORTH);
    lZones = new List(6, false);
    lZones.addItemListener(this);
    cZones.add(lZones, BorderLayout.CENTER);
    Container cZonesBtns = new Panel(new FlowLayout());
    Button btnZProp = new Button("ajouter");
    btnZProp.setActionCommand("AjouterZone");
    btnZProp.addActionListener(this);
    cZonesBtns.add(btnZProp);
    Button btnZSupr = new Button("supprimer");
    btnZSupr.setActionCommand("SupprimerZone");
    btnZSupr.addActionListener(this);
    cZonesBtns.add(btnZSupr);
    cZones.add(cZonesBtns, BorderLayout.SOUTH);

    // liste des formes
    cFormes.add(new Label("Formes de la zone:"), BorderLayout.NORTH);
    lFormes = new List(6, false);
    lFormes.addItemListener(this);
    cFormes.add(lFormes, BorderLayout.CENTER);
    Button btnFSupr = new Button("supprimer");
    btnFSupr.setActionCommand("SupprimerForme");
    btnFSupr.addActionListener(this);
    cFormes.add(btnFSupr, BorderLayout.SOUTH);

    // forme proposee
    cNouvelle.add(new Label("Nouvelle forme:"));
    Container cOutils = new Panel(new GridLayout(3,1));
    cbg = new CheckboxGroup();

    chkrect = new Checkbox("rectangle", cbg, true);
    chkrect.addItemListener(this);
    cOutils.add(chkrect);
    chkcercle = new Checkbox("cercle", cbg, false);
    cOutils.add(chkcercle);
    chkcercle.addItemListener(this);
    chkpoly = new Checkbox("polygone", cbg, false);
    cOutils.add(chkpoly);
    chkpoly.addItemListener(this);

    // Keeps the canvas tool in step with the rectangle checkbox, which is preselected in the
    // group.
    if (ic!=null)
      ic.setOutil(RECTANGLE);

    cNouvelle.add(cOutils);

    Button btnFAjout = new Button("ajouter");
    btnFAjout.setActionCommand("AjouterForme");
    btnFAjout.addActionListener(this);
    cNouvelle.add(btnFAjout);

    // zone de texte
    GridBagLayout gblCPS = new GridBagLayout();
    GridBagConstraints gbcCPS = new GridBagConstraints();
    cPropriete.setLayout(gblCPS);

    gbcCPS.fill = GridBagConstraints.BOTH;
    gbcCPS.gridwidth = GridBagConstraints.REMAINDER;

    Label lZone = new Label("Texte de la zone:");
    gblCPS.setConstraints(lZone, gbcCPS);
    cPropriete.add(lZone);

    taZone = new TextArea("", 3, 35, TextArea.SCROLLBARS_NONE);
    gblCPS.setConstraints(taZone, gbcCPS);
    cPropriete.add(taZone);

    Button btnZPSet = new Button("changer");
    btnZPSet.setActionCommand("EnregistrerTexte");
    btnZPSet.addActionListener(this);
    gbcCPS.fill = GridBagConstraints.NONE;
    gbcCPS.gridwidth = 1;
    gblCPS.setConstraints(btnZPSet, gbcCPS);
    cPropriete.add(btnZPSet);

    ////////// affichage
      
    this.pack();
    this.validate();
    setResizable(false);
    this.show();
    
    // Focus goes to the canvas so arrow and +/- keys reach its KeyListener.
    if (ic!=null)
      ic.requestFocus();
  }

  ////////// ActionListener

  public void actionPerformed(ActionEvent ae) {
    // Button commands are set explicitly with setActionCommand; menu commands are their labels.
    String s = ae.getActionCommand();

    // menu Fichier
    if ("Nouveau".equals(s))
      nouveau();
    else if ("Ouvrir".equals(s))
      ouvrir();
    else if ("Enregistrer".equals(s))
      enregistrer();
    else if ("Quitter".equals(s))
      quitter();

    // liste des zones
    else if ("AjouterZone".equals(s))
      ajouterZone();
    else if ("SupprimerZone".equals(s))
      supprimerZone();

    // liste des formes de la zone selectionnee
    else if ("AjouterForme".equals(s))
      ajouterForme();
    else if ("SupprimerForme".equals(s))
      supprimerForme();

   // zone de texte
    else if ("EnregistrerTexte".equals(s))
      enregistrerTexte();
  }

  ////////// menu Fichier

  public void nouveau() {
    // One dialog accepts either a saved map or a raw image: a cancelled choice still lays out the
    // window, a name ending ".carte" is opened as a map, and anything else starts a new map on
    // that image.
    FileDialog fd = new FileDialog(this, "Ouvrir le fichier image ou carte");
    fd.show();
    String filename = fd.getFile();
    if (filename==null) {
      miseEnPage();
      return;
    }

    // fichier XCarte choisi
    if (filename.endsWith(".carte")) {
      // If ouvrirFichier returns early (missing file, I/O error, wrong root), the window may not
      // yet be shown, so it is laid out here anyway.
      File f = new File(fd.getDirectory(), filename);
      ouvrirFichier(f);
      if (!isShowing())
        miseEnPage();
      return;
    }

    // fichier image 
    fimage = new File(fd.getDirectory(), filename);
    // Clearing fcarte makes the next save derive a file name from the image.
    fcarte = null;
    zsel = -1;
    fsel = -1;
    miseEnPage();

    // The new root records only the image file name, without its directory; ouvrirFichier resolves
    // it against the map file's directory.
    Vector atts = new Vector();
    atts.addElement(new Attribute("image", fimage.getName()));
    xcarte = new XMLTree(null, "CARTE", atts, "");
    setTitle("Nouvelle carte");
  }

  public void ouvrir() {
    FileDialog fd = new FileDialog(this, "Ouvrir le fichier carte");
    fd.setFilenameFilter(new ExtFilter("carte"));
    fd.show();
    String filename = fd.getFile();
    if (filename!=null) {
      File f = new File(fd.getDirectory(), filename);
      ouvrirFichier(f);
    }
  }

  /**
   * Parses into a local tree first, so the current document is replaced only when parsing succeeds
   * and the root is CARTE (case-insensitive); after that it rebuilds zones, the layout and the
   * zone list.
   */
  public void ouvrirFichier(File f) {
    if (!f.exists())
      return;

    // lecture du document XML dans une structure d'arbre
    XMLTree xcarte = new XMLTree(null, "", null, "");
    try {
      FileInputStream fis = new FileInputStream(f);
      Parser_XML parser = new Parser_XML(fis, System.out, xcarte);
      parser.parse(0);
    }
    catch(IOException e) {
      System.err.println("IOException: "+e.getMessage());
      return;
    }

    if (!"CARTE".equalsIgnoreCase( xcarte.tag )) {
      System.err.println("Mauvais fichier XML (la racine est "+xcarte.tag+" au lieu de CARTE)");
      return;
    }
    this.xcarte = xcarte;
    fcarte = f;
    zsel = -1;
    fsel = -1;

    // remplissage des zones et des formes
    String rep = f.getParent();
    String filename = xcarte.getAttVal("image");
    fimage = new File(rep, filename);
    // One Zone per ZONE child, in tree order, so zones[i] matches xcarte.getChildAt(i).
    zones = new Zone[ xcarte.getChildrenCount() ];
    int i=0;
    for (XMLTree zone=xcarte.first_child; zone!=null; zone=zone.next_brother,i++)
      zones[i] = new Zone(zone);
    miseEnPage();
    remplirZones();
    setTitle(f.getName());
  }

  /**
   * Saves beside the image when no map file is known yet, e.g. "/maps/plan.gif" becomes
   * "/maps/plan.carte", and "/maps/plan" becomes "/maps/plan.carte".
   */
  public void enregistrer() {
    if (fimage==null)
      return;
    if (fcarte==null) { // pas encore enregistre

      // remplacement de l'extension de l'image par ".carte"
      String filename;
      // The dot test looks only at the file name, so a dot in a directory name does not trigger
      // the substring branch.
      if (fimage.getName().indexOf('.')!=-1)
        filename = fimage.getPath().substring(0, fimage.getPath().lastIndexOf('.'))+".carte";
      else
        filename = fimage.getPath()+".carte";
      fcarte = new File(filename);
    }
    enregistrerFichier();
  }

  /**
   * Writes the tree to fcarte, which must already be set, and relies on ic existing because the
   * canvas size is saved as attributes.
   */
  public void enregistrerFichier() {
    // memorisation de la taille du canvas
    xcarte.setAttVal("largeur", ""+ic.w);
    // Values come from the canvas after its first paint, which is the real (or scaled) image size
    // rather than the initial 300x300.
    xcarte.setAttVal("hauteur", ""+ic.h);

    // enregistrement dans le fichier
    try {
      xcarte.writeTree( new FileOutputStream(fcarte), null );
    }
    catch (FileNotFoundException e) {
      System.err.println("FileNotFoundException: "+e.getMessage());
      return;
    }
    
    setTitle(fcarte.getName());
  }

  /**
   * Zone rows are labelled by position only, so labels shift after a deletion.
   */
  public void remplirZones() {
    lZones.removeAll();
    int i=0;
    for (XMLTree zone=xcarte.first_child; zone!=null; zone=zone.next_brother,i++)
      lZones.add("Zone "+i);
    lZones.validate();
  }
  /**
   * Lists the shapes of zone zsel as "Forme i (type)" and loads that zone's "texte" attribute into
   * the text area; zsel must be a valid index.
   */
  public void remplirFormes() {
    lFormes.removeAll();
    int i=0;
    XMLTree zone = xcarte.getChildAt(zsel);
    for (XMLTree forme=zone.first_child; forme!=null; forme=forme.next_brother,i++)
      lFormes.add("Forme "+i+" ("+forme.getAttVal("forme")+")");
    lFormes.validate();
    taZone.setText( zone.getAttVal("texte") );
  }

  /**
   * The dialog is modal, so show() blocks until a button hides it; the program then exits
   * whichever button was chosen.
   */
  public void quitter() {

    new SaveDialog(this, this).show();

    System.exit(0);
  }

  /**
   * Modal "save before quitting" prompt; both buttons close it, and only the one labelled
   * "Enregistrer" saves first.
   */
  static class SaveDialog extends Dialog implements ActionListener {
    Frame parent;
    Button setButton;

    SaveDialog(Cartographe cartographe, Frame parent) {
      super(parent, "Quitter", true);

      this.cartographe = cartographe;

      add(new Label("Enregistrer avant de quitter ?"), BorderLayout.CENTER);

      Container cApply = new Panel();
      cApply.setLayout(new FlowLayout(FlowLayout.RIGHT));
      Button btnNePas = new Button("Ne pas enregistrer");
      btnNePas.addActionListener(this);
      Button btnEnregistrer = new Button("Enregistrer");
      btnEnregistrer.addActionListener(this);
      cApply.add(btnNePas);
      cApply.add(btnEnregistrer);
      add(cApply, BorderLayout.SOUTH);

      pack();
    }

    public void actionPerformed(ActionEvent ae) {
      // The button's default action command is its label, so this matches the save button only.
      if (ae.getActionCommand().equals("Enregistrer"))
        cartographe.enregistrer();
      this.setVisible(false);
    }

    private final Cartographe cartographe;
  }

  ////////// gestion des zones

  public void ajouterZone() {
    // Does nothing until a map exists, which requires an image to have been chosen.
    if (xcarte==null)
      return;

    taZone.setText("");

    // The new zone has no shapes or "texte" attribute yet.
    XMLTree zone = new XMLTree(xcarte, "ZONE", null, "");
    xcarte.addChild(zone);
    // The appended child is last, so its index is the new count minus one.
    zsel = xcarte.getChildrenCount()-1;

    // Grows zones by one slot by copying, keeping the array the same length as the tree's child
    // list; the new Zone lands at zsel.
    if (this.zones==null)
      this.zones = new Zone[1];
    else {
      Zone tzones[] = new Zone[this.zones.length+1];
      for (int i=0; i<this.zones.length; i++)
        tzones[i] = this.zones[i];
      this.zones = tzones;
    }
    // A Zone built from an empty ZONE starts with no shapes, so its highlighted image is just a
    // filtered copy with nothing tinted.
    this.zones[zsel] = new Zone(zone);
    
    remplirZones();
    selectionnerZone(zsel);
  }

  /**
   * Removes the selected zone from both the tree and the parallel array, then selects zone 0 if
   * any remain or shows the plain image otherwise.
   */
  public void supprimerZone() {
    if (zsel==-1)
      return;

    // Removal from the tree comes first; the array copy below skips the same index so both stay
    // aligned.
    xcarte.removeChildAt(zsel);

    if (this.zones.length>0) {
      Zone tzones[] = new Zone[this.zones.length-1];
      for (int i=0, j=0; i<this.zones.length; i++)
        if (zsel != i)
          tzones[j++] = this.zones[i];
      this.zones = tzones;
    }

    // selection: premiere zone si existe sinon rien
    if (xcarte.getChildrenCount()>0) {
      // After a deletion the selection falls back to the first zone rather than a neighbour.
      zsel = 0;
      selectionnerZone(zsel);
    }
    else {
      // With no zones left the canvas shows the untinted base image.
      zsel = -1;
      ic.changeImage(image1);
    }

    remplirZones();
  }

  ////////// gestion des formes

  public void ajouterForme() {
    // Builds a SOUSZONE from the canvas's current shape and adds it to the selected zone in both
    // the tree and zones[zsel], then shows the zone's refreshed highlight.
    if (zsel==-1)
      return;

    XMLTree zone = xcarte.getChildAt(zsel);

    Vector atts = new Vector();

    // type de forme
    int outil = ic.getOutil();
    // An unknown tool code leaves sforme null, so the stored "forme" attribute is null.
    String sforme = null;
    if (outil==RECTANGLE)
      sforme = "rectangle";
    else if (outil==CERCLE)
      sforme = "cercle";
    else if (outil==POLYGONE)
      sforme = "polygone";

    atts.addElement(new Attribute("forme", sforme));

    // Null means no shape has been drawn yet; returning here leaves the tree untouched.
    String sCoords = ic.getCoords();
    if (sCoords==null)
      return;
    atts.addElement(new Attribute("coords", sCoords));

    XMLTree forme = new XMLTree(zone, "SOUSZONE", atts, "");
    zone.addChild(forme);
    // The new shape is the last child, so it becomes the selected shape.
    fsel = zone.getChildrenCount()-1;
    remplirFormes();

    // Parsing the same coordinate string keeps the Zone's geometry identical to what is written to
    // XML.
    SousZone sz = new SousZone(sforme, sCoords);
    zones[zsel].ajouterSousZone(sz);
    
    Image img2 = zones[zsel].imageZone(image1);
    ic.changeImage(img2);
  }

  /**
   * Removes the selected shape from the tree and from zones[zsel], then keeps a selection where
   * possible.
   */
  public void supprimerForme() {
    if (fsel==-1)
      return;

    XMLTree zone = xcarte.getChildAt(zsel);
    zone.removeChildAt(fsel);

    // supprimerSousZone also clears the zone's cached image so the highlight below is recomputed.
    zones[zsel].supprimerSousZone(fsel);

    // If the last shape was removed, the selection moves back one: with three shapes and fsel 2,
    // two remain, so fsel becomes 1; removing the only shape leaves -1.
    if (zone.getChildrenCount()>0 ) {
      if (fsel == zone.getChildrenCount())
        fsel--;
    }
    else
      fsel = -1;
    remplirFormes();

    Image img2 = zones[zsel].imageZone(image1);
    ic.changeImage(img2);
  }

  ////////// vignette d'edition du texte de la zone

  public void enregistrerTexte() {
    // Text is written to the tree only when "changer" is pressed; edits in the area are otherwise
    // lost on reselection.
    if (zsel==-1)
      return;

    XMLTree zone = xcarte.getChildAt(zsel);
    zone.setAttVal("texte", taZone.getText());
  }

  public void itemStateChanged(ItemEvent ie) {
    ItemSelectable is = ie.getItemSelectable();
    // Without a canvas every selection event is ignored, including list clicks.
    if (ic==null)
      return;

    if (is == chkrect)
      ic.setOutil(RECTANGLE);
    else if (is == chkcercle)
      ic.setOutil(CERCLE);
    else if (is == chkpoly)
      ic.setOutil(POLYGONE);

    else if (is == lZones) {
      int zone = lZones.getSelectedIndex();
      selectionnerZone(zone);
    }

    else if (is == lFormes) {
      int forme = lFormes.getSelectedIndex();
      selectionnerForme(forme);
    }
  }

  /**
   * Selecting a zone clears the shape selection, refills the shape list and text, swaps in that
   * zone's highlighted image and syncs the list row.
   */
  public void selectionnerZone(int zone) {
    this.zsel = zone;
    this.fsel = -1;
    remplirFormes();

    // imageZone returns the cached tinted image if one exists, so repeated selections reuse it.
    Image img2 = zones[zsel].imageZone(image1);
    ic.changeImage(img2);

    lZones.select(zsel);
  }

  /**
   * Only records and shows the shape index; the canvas drawing is unaffected.
   */
  public void selectionnerForme(int forme) {
    this.fsel = forme;
    lFormes.select(fsel);
  }

  ///////////////// classes internes

  static class ImageCanvas extends Canvas implements MouseMotionListener, MouseListener, KeyListener {

    /**
     * Frame that is packed and revalidated once the canvas learns the image's real size; paint
     * casts it to Frame.
     */
    Container pappy;

    Image image;
    Dimension size;
    /**
     * Canvas size in pixels, starting at the constructor values and replaced by the image size on
     * first paint; saved as "largeur" and "hauteur".
     */
    public int w, h;

    /**
     * Set after the one-time resize in paint so later repaints skip size checks.
     */
    boolean trueSizeKnown;
    /**
     * Current drawing tool, one of the Cartographe tool codes; 0 until setOutil is called.
     */
    int outil;
    /**
     * p1 is the press point (rectangle corner or circle centre), p2 the drag point; poly
     * accumulates clicked vertices for polygons.
     */
    Point p1 = null, p2 = null;
    Polygon poly = null;

    /**
     * With a null image the constructor stops before setting size, cursor or listeners.
     */
    public ImageCanvas(Cartographe cartographe, Image slide, Container appContainer, int width, int height) {
      this.cartographe = cartographe;
      
      trueSizeKnown = false;

      if (slide == null) {
        System.err.println("Canvas got invalid image object!");
        return;
      }
      image = slide;
      pappy = appContainer;
      w = width;
      h = height;
      size = new Dimension(w, h);
      setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));

      // listeners
      addMouseMotionListener(this);
      addMouseListener(this);
      addKeyListener(this);
    }
    /**
     * Preferred and minimum sizes both return size, so pack gives the canvas exactly the image's
     * dimensions.
     */
    public Dimension getPreferredSize() {
      return getMinimumSize();
    }
    
    public Dimension getMinimumSize() {
      return size;
    }

    /**
     * Resizes the canvas once the image's dimensions are available, draws the image and a
     * one-pixel border, then XOR-draws the shape in progress back on top of the fresh image.
     */
    public void paint(Graphics g) { 

      // redimensionnement de l'image si elle est supérieure à 300*300
      if (image!=null && !trueSizeKnown) {
        // getWidth and getHeight return -1 while the image is still loading; this canvas is the
        // observer, so paint runs again as loading progresses.
        int iw = image.getWidth(this), ih = image.getHeight(this);
        if (iw>0 && ih>0 && (w!=iw || h!=ih) ) {

          // Scaling keeps the aspect ratio with the long side set to 300: a 600x400 image becomes
          // 300x200, a 400x800 image becomes 150x300.
          if (cartographe.bRedimensionner) {
            if (iw>300 || ih>300) {
              int nw, nh;
              if (ih>iw) {
                nw = iw*300/ih;
                nh = 300;
              }
              else {
                nw = 300;
                nh = ih*300/iw;
              }
              System.out.println("redimensionnement");

              // Scaling duplicates or drops pixels rather than smoothing them.
              ReplicateScaleFilter rsf = new ReplicateScaleFilter(nw, nh);
              image = createImage( new FilteredImageSource( image.getSource(), rsf ));
              // The application's base image is replaced too, so zone highlights are computed on
              // the scaled pixels and stored coordinates match what is drawn.
              cartographe.setImage1(image);
              iw = nw;
              ih = nh;
            }
          }

          w = iw;
          h = ih;
            
          size = new Dimension(w, h);
          // Packing the frame makes the layout pick up the new preferred size; the frame itself is
          // not resizable by the user.
          setSize(w, h);
          ((Frame)pappy).pack();
          pappy.validate();
          trueSizeKnown = true;
        }
      }

      g.drawImage(image, 0, 0, this);

      g.drawRect(0,0, w-1,h-1);

      // Repainting wipes XOR drawings, so the current shape must be drawn again afterwards.
      dessinerObjet();
    } 

    /**
     * Skips the default background clear before painting, which reduces flicker.
     */
    public void update(Graphics g) { 
      paint(g);
    }

    ////////// interface MouseMotionListener

    public void mouseMoved(MouseEvent me) {
    }
    
    /**
     * Each XOR drawing is undone by drawing it again, so the previous outline is erased before p2
     * moves and the new one is drawn.
     */
    public void mouseDragged(MouseEvent me) {
      if (outil==cartographe.RECTANGLE) {
        if (p1==null)
          return;

        if (p2!=null)
          dessinerRectangle();

        p2 = me.getPoint();
        dessinerRectangle();
      }

      else if (outil==cartographe.CERCLE) {
        if (p1==null)
          return;

        if (p2!=null)
          dessinerCercle();

        p2 = me.getPoint();

        dessinerCercle();
      }
    }

    ////////// interface MouseListener

    public void mouseClicked(MouseEvent me) {
      // Clicks add polygon vertices; the old outline is erased first so the enlarged polygon can
      // be drawn in its place.
      if (outil==cartographe.POLYGONE) {
        if (poly!=null)
          dessinerPolygone();
        else
          poly = new Polygon();

        Point p = me.getPoint();
        poly.addPoint(p.x, p.y);

        // The first two vertices are marked with crosses; at the third a full repaint is requested
        // to clear them once the polygon has an area.
        if (poly.npoints<3)
          dessinerCroix(p.x, p.y);
        else if (poly.npoints==3)
          repaint();

        dessinerPolygone();
      }
    }
    
    public void mouseEntered(MouseEvent me) {
    }
    
    public void mouseExited(MouseEvent me) {
    }
    
    /**
     * A press erases any finished rectangle or circle and anchors a new one at the press point.
     */
    public void mousePressed(MouseEvent me) {
      if (outil==cartographe.RECTANGLE) {
        if (p2!=null) {
          dessinerRectangle();
          p2 = null;
        }
        p1 = me.getPoint();
      }
      else if (outil==cartographe.CERCLE) {
        if (p2!=null) {
          dessinerCercle();
          p2 = null;
        }
        p1 = me.getPoint();
      }
    }
    
    /**
     * The release point fixes the rectangle's second corner; circles take their size from dragging
     * only.
     */
    public void mouseReleased(MouseEvent me) {
      if (outil==cartographe.RECTANGLE) {
        if (p2!=null)
          dessinerRectangle();

        p2 = me.getPoint();
        dessinerRectangle();
      }
    }

    ////////// interface KeyListener

    public void keyPressed(KeyEvent e) {
      // Arrow keys nudge the shape by one pixel; keypad + and - resize a circle by one pixel.
      switch (e.getKeyCode()) {
      case KeyEvent.VK_RIGHT: deplacer(1,0);break;
      case KeyEvent.VK_LEFT: deplacer(-1,0);break;
      case KeyEvent.VK_UP: deplacer(0,-1);break;
      case KeyEvent.VK_DOWN: deplacer(0,1);break;
      case KeyEvent.VK_ADD: agrandir(1);break;
      case KeyEvent.VK_SUBTRACT: agrandir(-1);break;
      }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }


    ////////// chgt d'image

    public void changeImage(Image img) {
      // Any shape in progress is discarded, because the repaint no longer contains its XOR
      // outline.
      image = img;
      p1 = null;
      p2 = null;
      poly = null;
      repaint();
    }

    ////////// manip de rect

    public void deplacer(int x, int y) {
      // Erase, shift p1 and p2, redraw: the shape moves without a full repaint.
      dessinerObjet();

      if (p1!=null) {
        p1.x += x;
        p1.y += y;
      }
      if (p2!=null) {
        p2.x += x;
        p2.y += y;
      }

      dessinerObjet();
    }

    /**
     * Pushes p2 away from p1 on both axes, so the radius (largest axis distance) grows by delta:
     * centre (50,50) and p2 (53,46) give radius 4, then p2 (54,45) gives 5.
     */
    public void agrandir(int delta) {
      if (outil!=cartographe.CERCLE)
        return;
      if (p1==null || p2==null)
        return;

      dessinerCercle();

      // A negative delta moves p2 toward p1 the same way, shrinking the radius.
      if (p2.x>p1.x)
        p2.x += delta;
      else
        p2.x -= delta;

      if (p2.y>p1.y)
        p2.y += delta;
      else
        p2.y -= delta;

      dessinerCercle();
    }

    ////////// methodes utilitaires

    public void setOutil(int outil) {
      // The old tool's outline is erased before switching, because dessinerObjet draws according
      // to the current tool and could no longer remove it.
      if (this.outil==cartographe.RECTANGLE && p2!=null)
        dessinerRectangle();
      else if (this.outil==cartographe.CERCLE && p2!=null)
        dessinerCercle();
      else if (this.outil==cartographe.POLYGONE && poly!=null)
        dessinerPolygone();

      this.outil = outil;
      
      p1 = null;
      p2 = null;
      poly = null;
    }

    /**
     * Draws the current shape in XOR mode; calling it twice in a row leaves the canvas as it was.
     */
    public void dessinerObjet() {
      if (outil==cartographe.RECTANGLE) {
        if (p1!=null && p2!=null)
          dessinerRectangle();
      }
      else if (outil==cartographe.CERCLE) {
        if (p1!=null && p2!=null)
          dessinerCercle();
      }
      else if (outil==cartographe.POLYGONE) {
        if (poly!=null)
          dessinerPolygone();
      }
    }

    /**
     * Cross marker of about 7x7 pixels centred on the click.
     */
    public void dessinerCroix(int x, int y) { // dessinerPoint pour le polygone
      Graphics gg = this.getGraphics();
      gg.setColor(new Color(40,255,40));
      // The XOR colour is the drawing colour with 60 added to each channel modulo 255: (40,255,40)
      // gives (100,60,100).
      gg.setXORMode(new Color((gg.getColor().getRed()+60)%255, (gg.getColor().getGreen()+60)%255, (gg.getColor().getBlue()+60)%255));
      gg.drawLine(x-3, y-3, x+3, y+3);
      gg.drawLine(x-3, y+3, x+3, y-3);
      gg.setPaintMode();
    }

    public void dessinerRectangle() {
      Graphics gg = this.getGraphics();
      // XOR against white makes a second identical call restore the original pixels.
      gg.setXORMode(Color.white);
      gg.drawRect(p1.x, p1.y,
                  p2.x-p1.x, p2.y-p1.y);
      gg.setPaintMode();
    }

    public void dessinerCercle() {
      Graphics gg = this.getGraphics();
      gg.setXORMode(Color.white);
      // The circle's radius is the larger axis distance from the centre, not the straight-line
      // distance.
      int rayon = Math.max(Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
      gg.drawOval(p1.x-rayon, p1.y-rayon,
                           rayon*2, rayon*2);
      gg.setPaintMode();
    }

    public void dessinerPolygone() {
      Graphics gg = this.getGraphics();
      gg.setXORMode(Color.white);
      gg.drawPolygon(poly);
      gg.setPaintMode();
    }

    public int getOutil() {
      return outil;
    }
    
    /**
     * Serialises the current shape: rectangle "x1,y1,x2,y2", circle "cx,cy,r" using the same
     * radius rule as dessinerCercle, polygon "x0,y0,x1,y1,..."; returns null when the shape is
     * incomplete.
     */
    public String getCoords() {
      String sparam = null;

      if (outil==cartographe.RECTANGLE) {
        if (p1==null || p2==null)
          return null;
        sparam = ""+p1.x+","+p1.y+","+p2.x+","+p2.y;
      }

      else if (outil==cartographe.CERCLE) {
        if (p1==null || p2==null)
          return null;

        // Example: centre (50,50) and p2 (53,46) give "50,50,4".
        int diffx = p2.x-p1.x, diffy = p2.y-p1.y;
        int rayon = Math.max( Math.abs(diffx), Math.abs(diffy) );
        sparam = ""+p1.x+","+p1.y+","+rayon;
      }

      else if (outil==cartographe.POLYGONE) {
        if (poly==null)
          return null;
        // Commas are inserted only between values, so three points (1,2),(3,4),(5,6) give
        // "1,2,3,4,5,6".
        for (int i=0; i<poly.npoints; i++)
          sparam = (sparam!=null?sparam+",":"")+poly.xpoints[i]+","+poly.ypoints[i];
      }

      return sparam;
    }

    private final Cartographe cartographe;
  }

  /**
   * One shape of a zone, parsed from its stored type and coordinate string; only the geometry
   * field matching forme is filled.
   */
  class SousZone {
    public SousZone(String forme, String coords) {
      this.forme = forme;
      this.coords = coords;

      poly = null;
      rect = null;
      circ = null;
      
      // polygone
      if ("polygone".equals(forme)) {
        // Reads the string as x,y pairs; a pair that fails to parse is reported and skipped, and
        // later pairs are still read.
        poly = new Polygon();
        int virg;
        String res = coords;
        while( (virg=res.indexOf(',')) != -1) {
          String sx = res.substring(0, virg);

          res = res.substring(virg+1);
          String sy;
          if ( (virg=res.indexOf(',')) != -1) {
            sy = res.substring(0, virg);
            res = res.substring(virg+1);
          }
          else {
            // The last y has no trailing comma, so it takes the remainder and ends the loop.
            sy = res;
            res = "";
          }

          try {
            int x = Integer.valueOf(sx).intValue(), y = Integer.valueOf(sy).intValue();
            poly.addPoint(x,y);
          }
          catch (NumberFormatException e) {
            System.err.println("NumberFormatException: "+e.getMessage());
          }
        }
      }

      // rectangle
      else if ("rectangle".equals(forme)) {
        // Splits at most four comma-separated values; with fewer, one stays null and no rectangle
        // is built.
        String res = coords, x1 = null, y1 = null, x2 = null, y2 = null;
        int virg;
        if ( (virg=res.indexOf(',')) != -1) {
          x1 = res.substring(0, virg);
          res = res.substring(virg+1);
           virg=res.indexOf(',');
        }
        if ( virg != -1) {
          y1 = res.substring(0, virg);
          res = res.substring(virg+1);
           virg=res.indexOf(',');
        }
        if ( virg != -1) {
          x2 = res.substring(0, virg);
          res = res.substring(virg+1);
          virg=res.indexOf(',');
        }
        // y2 is taken only when no comma remains, so a string with extra values yields no
        // rectangle.
        if ( virg == -1)
          y2 = res;
        
        if (x1!=null && y1!=null && x2!=null && y2!=null) {
          try {
            int ix1 = Integer.valueOf(x1).intValue(), iy1 = Integer.valueOf(y1).intValue();
            int ix2 = Integer.valueOf(x2).intValue(), iy2 = Integer.valueOf(y2).intValue();
            // Stored as corner, width and height: "10,20,110,80" becomes a 100x60 rectangle at
            // (10,20).
            rect = new Rectangle(ix1, iy1, ix2-ix1, iy2-iy1);
          }
          catch (NumberFormatException e) {
            System.err.println("NumberFormatException "+e.getMessage());
          }
        }
      }

      // cercle
      else if ("cercle".equals(forme)) {
        String res = coords, cx = null, cy = null, cr = null;
        int virg;
        if ( (virg=res.indexOf(',')) != -1) {
          cx = res.substring(0, virg);
          res = res.substring(virg+1);
          virg=res.indexOf(',');
        }
        if ( virg != -1) {
          cy = res.substring(0, virg);
          res = res.substring(virg+1);
           virg=res.indexOf(',');
        }
        // Same rule as the rectangle: the radius is set only when exactly three values are
        // present.
        if ( virg == -1)
          cr = res;
        
        if (cx!=null && cy!=null && cr!=null) {
          try {
            int x = Integer.valueOf(cx).intValue();
            int y = Integer.valueOf(cy).intValue();
            int r = Integer.valueOf(cr).intValue();
            circ = new Circle(x, y, r);
          }
          catch (NumberFormatException e) {
            System.err.println("NumberFormatException "+e.getMessage());
          }
        }
      }
    }
    
    /**
     * Dispatches on the shape type; the matching geometry is assumed to have been built by the
     * constructor.
     */
    public boolean contains(int x, int y) {
      if ("polygone".equals(forme))
        return poly.contains(x,y);
      else if ("rectangle".equals(forme))
        return rect.contains(x,y);
      else if ("cercle".equals(forme))
        return circ.contains(x,y);
      else
        return false;
    }

    public Rectangle getBounds() {
      if ("polygone".equals(forme))
        return poly.getBounds();
      else if ("rectangle".equals(forme))
        return rect.getBounds();
      else if ("cercle".equals(forme))
        return circ.getBounds();
      else
        return null;
    }

    String forme;
    String coords;

    Polygon poly;
    Rectangle rect;
    Circle circ;
  }

  /**
   * Disc given by centre and radius, offering the same contains and getBounds calls as the AWT
   * shapes.
   */
  class Circle {
    int cx, cy, cr;
    public Circle(int x, int y, int r) {
      cx = x;
      cy = y;
      cr = r;
    }
    /**
     * Points exactly on the radius are outside: with centre (0,0) and radius 5, (3,4) is at
     * distance 5 and is rejected.
     */
    public boolean contains(int x, int y) {
      return Math.sqrt( (x-cx)*(x-cx) + (y-cy)*(y-cy) ) < cr ;
    }
    /**
     * Square box of side 2r with its top-left corner at (cx-r, cy-r).
     */
    public Rectangle getBounds() {
      return new Rectangle(cx-cr, cy-cr, 2*cr, 2*cr);
    }
  }
  
  /**
   * Runtime form of one ZONE: its parsed shapes, its text, and a lazily built highlighted copy of
   * the base image.
   */
  class Zone {
    SousZone [] souszones;
    String texte;
    Image image;

    /**
     * Shapes are read in tree order, so souszones[i] matches the i-th SOUSZONE child.
     */
    public Zone(XMLTree zone) {
      texte = zone.getAttVal("texte");
      souszones = new SousZone[zone.getChildrenCount()];
      int i=0;
      for (XMLTree forme=zone.first_child; forme!=null; forme=forme.next_brother,i++) {
        String sf = forme.getAttVal("forme");
        String sc = forme.getAttVal("coords");
        souszones[i] = new SousZone(sf, sc);
      }
      initImage();
    }

    public boolean contains(int x, int y) {
      for (int i=0; i<souszones.length; i++)
        if (souszones[i].contains(x,y))
          return true;
      return false;
    }

    public String getTexte() {
      return texte;
    }

    public void initImage() {
      image = null;
    }

    /**
     * Returns the cached image if present; otherwise builds one by filtering the base image so
     * pixels inside any shape are tinted.
     */
    public Image imageZone(Image image1) {
      if (image!=null)
        return image;

      // 0xFFFF splits into red 0, green 255 and blue 255 in filterRGB.
      HighlightFilter hif = new HighlightFilter(Cartographe.this, this, 0xFFFF);
      FilteredImageSource fis = new FilteredImageSource( image1.getSource(), hif);

      // Inner class, so this uses the main frame's createImage.
      Image img2 = createImage( fis );
      image = img2;
      return img2;
    }

    /**
     * Appends by copying into an array one longer, then drops the cached highlight so it reflects
     * the new shape.
     */
    public void ajouterSousZone(SousZone sz) {
      SousZone na[] = new SousZone[this.souszones.length+1];
      for (int i=0; i<this.souszones.length; i++)
        na[i] = this.souszones[i];
      
      na[this.souszones.length] = sz;
      this.souszones = na;

      initImage();
    }

    /**
     * Copies every element except index s: length 3 with s=1 keeps old elements 0 and 2.
     */
    public void supprimerSousZone(int s) {
      SousZone na[] = new SousZone[this.souszones.length-1];
      for (int i=0; i<this.souszones.length-1; i++) {
        if (i<s)
          na[i] = this.souszones[i];
        else
          na[i] = this.souszones[i+1];
      }
      this.souszones = na;

      initImage();
    }
  }

  /**
   * Blends a fixed colour into pixels that fall inside the zone, at opacite percent (25), leaving
   * other pixels untouched.
   */
  static class HighlightFilter extends RGBImageFilter {
    int rgbf;
    Zone zone;
    int opacite = 25;

    public HighlightFilter(Cartographe app,
                         Zone zone,
                         int rgb) {
      this.cartographe = app;
      // Forces filterRGB to run per pixel with real coordinates; colour-table filtering would
      // bypass the zone position test.
      canFilterIndexColorModel = false;
      this.zone = zone;
      rgbf = rgb;
    }
  
    /**
     * Each channel becomes 25% tint plus 75% original: red 200 with tint 0 gives 150; green 100
     * with tint 255 gives 63+75=138.
     */
    public int filterRGB(int x, int y, int rgb) {
      if (!zone.contains(x,y))
        return rgb;
        
      int r = (rgb>>16)&0xff, g = (rgb>>8)&0xff, b = (rgb>>0)&0xff;
      int r1 = (rgbf>>16)&0xff, g1 = (rgbf>>8)&0xff, b1 = (rgbf>>0)&0xff;
      // Integer division rounds each part down, so results never exceed 255 and the clamp below is
      // a safeguard only.
      int r2 = (r1*opacite)/100 + (r*(100-opacite))/100,
          g2 = (g1*opacite)/100 + (g*(100-opacite))/100,
          b2 = (b1*opacite)/100 + (b*(100-opacite))/100;
      if (r2>0xFF) r2 = 0xFF;  if (g2>0xFF) g2 = 0xFF;  if (b2>0xFF) b2 = 0xFF;
      // The original alpha byte is kept so transparency is unchanged.
      return (rgb&0xFF000000) | (r2<<16) | (g2<<8) | (b2<<0);
    }

    private final Cartographe cartographe;
  }

  /**
   * Accepts file names ending in a dot plus the given extension, used to show only ".carte" files
   * in the open dialog.
   */
  class ExtFilter implements FilenameFilter {
    String ext;
    public ExtFilter(String ext) {
      this.ext = ext;
    }
    public boolean accept(File dir, String name) {
      return name.endsWith("."+ext);
    }
  }

  /**
   * Called from the canvas after scaling so zone highlights use the same pixels the canvas shows.
   */
  public void setImage1(Image image2) {
    image1 = image2;
  }
}
