/*
 * The tests drive the Cartographe editor with AWT events sent straight to its components. Buttons
 * are found by action command, list and checkbox choices are sent as ITEM_STATE_CHANGED, and mouse
 * and key events go to the canvas ic. Each test starts from a 120×90 PNG and a map with two zones,
 * the first holding a circle and the second a rectangle and a triangle. Results are checked by
 * reading the saved file back through Parser_XML. File dialogs block, so the call that opens one
 * runs on another thread while the test closes the dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xml.Parser_XML;
import xml.XMLTree;

public class CartographeTest {
  @Rule
  public TemporaryFolder dossier = new TemporaryFolder();

  File fcarte;

  @Before
  public void preparer() throws Exception {
    // 120×90 is the size attendreImage waits for and the largeur/hauteur a new map must record.
    ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", dossier.newFile("plan.png"));
    fcarte = dossier.newFile("plan.carte");
    ecrire(fcarte, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
      + "<CARTE image=\"plan.png\" largeur=\"120\" hauteur=\"90\">\n"
      + "<ZONE texte=\"Le lac\"><SOUSZONE forme=\"cercle\" coords=\"20,20,10\"/></ZONE>\n"
      + "<ZONE texte=\"La for&ecirc;t\">\n"
      + "<SOUSZONE forme=\"rectangle\" coords=\"40,40,60,60\"/>\n"
      + "<SOUSZONE forme=\"polygone\" coords=\"70,10,90,10,80,30\"/>\n"
      + "</ZONE>\n</CARTE>\n");
  }

  @After
  public void fermer() {
    for (Frame f : Frame.getFrames())
      f.dispose();
  }

  void ecrire(File f, String texte) throws Exception {
    Files.write(f.toPath(), texte.getBytes(StandardCharsets.ISO_8859_1));
  }

  XMLTree relire(File f) throws Exception {
    XMLTree t = new XMLTree(null, "", null, "");
    // Parse errors are printed to System.out, and relire passes the IOException up to fail the
    // test.
    new Parser_XML(new FileInputStream(f), System.out, t).parse(0);
    return t;
  }

  // l'editeur ouvert sur la carte, son image chargee
  Cartographe ouvrir() throws Exception {
    Cartographe c = new Cartographe();
    c.ouvrirFichier(fcarte);
    attendreImage(c);
    return c;
  }

  void attendreImage(Cartographe c) throws Exception {
    // Polls up to about 10 s until the canvas reports the 120-pixel width, then checks the height.
    for (int i = 0; i < 100 && c.ic.w != 120; i++)
      Thread.sleep(100);
    assertEquals(90, c.ic.h);
  }

  // le dialogue de fichier ouvert par l'editeur, que l'on ferme sur le fichier nomme (null : Annuler)
  void fermerDialogue(String fichier) throws Exception {
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows())
        if (w instanceof FileDialog && w.isShowing()) {
          FileDialog fd = (FileDialog) w;
          Thread.sleep(1000); // le dialogue GTK natif n'est ouvert qu'un peu apres show()
          if (fichier != null) {
            // Hiding the dialog releases the thread blocked in the modal show, and the directory
            // and file set just before are what that thread then reads.
            fd.setDirectory(dossier.getRoot().getPath());
            fd.setFile(fichier);
          }
          fd.setVisible(false);
          return;
        }
      Thread.sleep(100);
    }
    throw new AssertionError("pas de dialogue de fichier");
  }

  // Fichier > Nouveau, le dialogue ferme sur le fichier nomme
  void nouveau(final Cartographe c, String fichier) throws Exception {
    // nouveau blocks while its dialog is open, so it runs here while the caller closes the dialog,
    // and the 10 s join keeps a hang from stalling the test.
    Thread t = new Thread() {
      public void run() {
        c.nouveau();
      }
    };
    t.start();
    fermerDialogue(fichier);
    t.join(10000);
  }

  /**
   * The search walks nested containers and fires every button with a matching command, not only
   * the first one.
   */
  void cliquer(Container c, String commande) {
    for (Component b : c.getComponents()) {
      if (b instanceof Button && commande.equals(((Button) b).getActionCommand()))
        b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, commande));
      else if (b instanceof Container)
        cliquer((Container) b, commande);
    }
  }

  // ce qu'AWT envoie quand l'utilisateur choisit dans une liste ou coche une case
  void choisir(Component comp) {
    // setState and select send no events themselves, so the test sends the SELECTED event that the
    // editor listens for.
    comp.dispatchEvent(new ItemEvent((ItemSelectable) comp, ItemEvent.ITEM_STATE_CHANGED, null, ItemEvent.SELECTED));
  }

  void souris(Cartographe c, int id, int x, int y) {
    c.ic.dispatchEvent(new MouseEvent(c.ic, id, 0, 0, x, y, 1, false));
  }

  @Test
  public void demarrerPuisAnnulerLaisseUnEditeurVide() throws Exception {
    new Thread() {
      public void run() {
        // main opens the file dialog at startup and blocks, hence the separate thread.
        Cartographe.main(new String[0]);
      }
    }.start();
    fermerDialogue(null);
    Frame editeur = null;
    // Polls up to about 10 s for a showing Cartographe frame.
    for (int i = 0; i < 100 && editeur == null; i++) {
      Thread.sleep(100);
      for (Frame f : Frame.getFrames())
        if (f instanceof Cartographe && f.isShowing())
          editeur = f;
    }
    assertNotNull(editeur);
    assertEquals("Fichier", editeur.getMenuBar().getMenu(0).getLabel());
    assertEquals(4, editeur.getMenuBar().getMenu(0).getItemCount());

    // sans carte, choisir une forme ou ajouter une zone ne fait rien
    Cartographe c = (Cartographe) editeur;
    // No map is loaded here, so these actions must neither fail nor add a zone.
    choisir(c.chkcercle);
    cliquer(c, "AjouterZone");
    assertEquals(0, c.lZones.getItemCount());
  }

  @Test
  public void nouvelleCarteDUneImagePuisEnregistrer() throws Exception {
    Cartographe c = ouvrir();
    // Zone 1 is selected before New to check that the selection does not carry over.
    c.lZones.select(1);
    choisir(c.lZones);
    nouveau(c, "plan.png");
    assertEquals("Nouvelle carte", c.getTitle());
    assertEquals(0, c.lZones.getItemCount());
    attendreImage(c);

    // la zone choisie dans l'ancienne carte n'en est pas une de la nouvelle
    souris(c, MouseEvent.MOUSE_PRESSED, 10, 10);
    souris(c, MouseEvent.MOUSE_RELEASED, 20, 20);
    cliquer(c, "AjouterForme");

    // un dossier au nom de la carte : rien n'est enregistre, le titre le dit
    fcarte.delete();
    fcarte.mkdir();
    c.enregistrer();
    assertEquals("Nouvelle carte", c.getTitle());
    // Once the directory is removed, the same save writes plan.carte as a regular file.
    fcarte.delete();
    c.enregistrer();
    XMLTree lu = relire(fcarte);
    assertEquals("plan.png", lu.getAttVal("image"));
    assertEquals("120", lu.getAttVal("largeur"));
    assertEquals("90", lu.getAttVal("hauteur"));
    assertEquals(0, lu.getChildrenCount());
  }

  @Test
  public void ouvrirAjouterUneZoneEtUnRectangleEnregistrer() throws Exception {
    Cartographe c = ouvrir();
    assertEquals("plan.carte", c.getTitle());
    assertEquals(2, c.lZones.getItemCount());
    // The list shows "Zone n" labels rather than the zone texts.
    assertEquals("Zone 1", c.lZones.getItem(1));

    cliquer(c, "AjouterZone");
    assertEquals(3, c.lZones.getItemCount());
    assertEquals(2, c.lZones.getSelectedIndex());
    // The drag point does not appear in the saved coords: the rectangle runs from the press
    // (10,50) to the release (30,80).
    souris(c, MouseEvent.MOUSE_PRESSED, 10, 50);
    souris(c, MouseEvent.MOUSE_DRAGGED, 20, 60);
    souris(c, MouseEvent.MOUSE_RELEASED, 30, 80);
    cliquer(c, "AjouterForme");
    assertEquals("Forme 0 (rectangle)", c.lFormes.getItem(0));
    // Adding a shape puts the zone's image on the canvas.
    assertSame(c.zones[2].image, c.ic.image);
    // The é and the angle brackets check that the text survives escaping on save and decoding on
    // reading.
    c.taZone.setText("Le pr\u00e9 <bas>");
    cliquer(c, "EnregistrerTexte");
    c.enregistrer();

    XMLTree zone = relire(fcarte).getChildAt(2);
    assertEquals("ZONE", zone.tag);
    assertEquals("Le pr\u00e9 <bas>", zone.getAttVal("texte"));
    assertEquals("rectangle", zone.first_child.getAttVal("forme"));
    assertEquals("10,50,30,80", zone.first_child.getAttVal("coords"));
    // The untouched zone keeps its entity-decoded text through the save.
    assertEquals("La for\u00eat", relire(fcarte).getChildAt(1).getAttVal("texte"));
  }

  @Test
  public void ouvrirRefuseUneAutreRacine() throws Exception {
    File autre = dossier.newFile("autre.carte");
    String plan = "<PLAN image=\"plan.png\"><ZONE/></PLAN>";
    ecrire(autre, plan);

    // choisie au demarrage : l'editeur vide est montre, comme sur Annuler
    Cartographe c = new Cartographe();
    nouveau(c, "autre.carte");
    assertTrue(c.isShowing());
    assertNull(c.zones);

    // choisie sur une carte ouverte : celle-ci reste, et s'enregistre a sa place
    c.ouvrirFichier(fcarte);
    attendreImage(c);
    // The map already open stays in place, and the save writes to plan.carte while leaving
    // autre.carte byte for byte as written.
    c.ouvrirFichier(autre);
    assertEquals(2, c.lZones.getItemCount());
    c.enregistrer();
    assertEquals(plan, new String(Files.readAllBytes(autre.toPath()), StandardCharsets.ISO_8859_1));
    assertEquals(2, relire(fcarte).getChildrenCount());
  }

  @Test
  public void selectionnerEtSupprimerFormeEtZone() throws Exception {
    Cartographe c = ouvrir();
    c.lZones.select(1);
    choisir(c.lZones);
    assertEquals("La for\u00eat", c.taZone.getText());
    assertEquals(2, c.lFormes.getItemCount());
    assertSame(c.zones[1].image, c.ic.image);

    c.lFormes.select(0);
    choisir(c.lFormes);
    // Shape 0 is the rectangle, so (50,50) leaves the zone, while (80,15) stays inside the
    // triangle (70,10), (90,10), (80,30).
    cliquer(c, "SupprimerForme");
    assertEquals("Forme 0 (polygone)", c.lFormes.getItem(0));
    assertFalse(c.zones[1].contains(50, 50));
    assertTrue(c.zones[1].contains(80, 15));

    // la forme choisie dans une autre zone ne vaut pas pour celle-ci
    c.lZones.select(0);
    choisir(c.lZones);
    // Zone 0 holds only its circle, which a selection left over from zone 1 must not delete.
    cliquer(c, "SupprimerForme");
    assertEquals(1, c.lFormes.getItemCount());

    // Zone 0 is still selected, so La forêt is the one zone left, both on disk and in zones.
    cliquer(c, "SupprimerZone");
    c.enregistrer();
    XMLTree lu = relire(fcarte);
    assertEquals(1, lu.getChildrenCount());
    assertEquals("La for\u00eat", lu.first_child.getAttVal("texte"));
    assertEquals(1, c.zones.length);
  }

  @Test
  public void cercleDeplaceEtAgranditPolygoneClique() throws Exception {
    Cartographe c = ouvrir();
    cliquer(c, "AjouterZone");
    // setState fires no event, so choisir follows it.
    c.chkcercle.setState(true);
    choisir(c.chkcercle);
    souris(c, MouseEvent.MOUSE_PRESSED, 50, 50);
    souris(c, MouseEvent.MOUSE_DRAGGED, 60, 56);
    souris(c, MouseEvent.MOUSE_RELEASED, 60, 56);
    // The keys go directly to keyPressed, and the expected circle coords reflect them as well as
    // the drag.
    c.ic.keyPressed(new KeyEvent(c.ic, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
    c.ic.keyPressed(new KeyEvent(c.ic, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ADD, KeyEvent.CHAR_UNDEFINED));
    cliquer(c, "AjouterForme");

    c.chkpoly.setState(true);
    choisir(c.chkpoly);
    // Each click adds a point, and the coords keep the click order.
    souris(c, MouseEvent.MOUSE_CLICKED, 5, 5);
    souris(c, MouseEvent.MOUSE_CLICKED, 25, 5);
    souris(c, MouseEvent.MOUSE_CLICKED, 15, 20);
    cliquer(c, "AjouterForme");

    // The shapes are read from the in-memory xcarte, since nothing has been saved.
    XMLTree zone = c.xcarte.getChildAt(2);
    assertEquals("cercle", zone.getChildAt(0).getAttVal("forme"));
    assertEquals("50,51,11", zone.getChildAt(0).getAttVal("coords"));
    assertEquals("5,5,25,5,15,20", zone.getChildAt(1).getAttVal("coords"));
    assertTrue(c.zones[2].contains(58, 51));
    // (15,10) lies inside the triangle (5,5), (25,5), (15,20): at y=10 its sides sit at about
    // x=8.3 and x=21.7.
    assertTrue(c.zones[2].contains(15, 10));
  }

  @Test
  public void quitterEnregistreSurEnregistrer() throws Exception {
    Cartographe c = ouvrir();
    cliquer(c, "AjouterZone");
    // The dialog is built but never shown, and its buttons are fired by dispatch.
    Cartographe.SaveDialog d = new Cartographe.SaveDialog(c, c);
    assertEquals("Enregistrer avant de quitter ?", ((Label) d.getComponent(0)).getText());
    // Declining leaves the file with its two zones, while Enregistrer then writes the third zone
    // that was added.
    cliquer(d, "Ne pas enregistrer");
    assertEquals(2, relire(fcarte).getChildrenCount());
    cliquer(d, "Enregistrer");
    assertEquals(3, relire(fcarte).getChildrenCount());
  }
}
