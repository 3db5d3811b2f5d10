/*
 * Each test runs ImageCarte the way ImageCarteHote starts it. It writes a blank 100×80 PNG and a
 * map text into a temporary folder, calls the host's main, and takes the first component of the
 * showing Frame as the ImageCarte. Mouse moves are then sent straight to the ic field, and the
 * tests read the label and the ic images. After each test, frames are disposed so that the next
 * lookup finds only the new window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageCarteTest
{
	@Rule
	public TemporaryFolder dossier = new TemporaryFolder();

	// ImageCarte telle que l'hôte ImageCarteHote la lance, sur une image et une carte
	ImageCarte heberger(String carte, String... args) throws Exception
	{
		ImageIO.write(new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), "png", dossier.newFile("plan.png"));
		Files.write(dossier.newFile("plan.carte").toPath(), carte.getBytes(StandardCharsets.ISO_8859_1));
		// With one argument the host's getParameter returns null for fcarte, and with two it
		// returns the second path.
		ImageCarteHote.main(args);
		// Taking the first showing frame works because fermer has disposed the frames of earlier
		// tests.
		for(Frame f : Frame.getFrames())
			if(f.isShowing())
				return (ImageCarte) f.getComponent(0);
		return null;
	}

	void bouger(ImageCarte carte, int x, int y)
	{
		// The move carries no modifiers and a click count of 0, as a real MOUSE_MOVED would.
		carte.ic.dispatchEvent(new MouseEvent(carte.ic, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
	}

	@After
	public void fermer()
	{
		for(Frame f : Frame.getFrames())
			f.dispose();
	}

	@Test
	public void laSourisSurUneZoneAfficheSonTexte() throws Exception
	{
		// Only the image path is passed, although plan.carte is written beside it.
		ImageCarte carte = heberger("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
			+ "<CARTE image=\"plan.png\" largeur=\"100\" hauteur=\"80\">\n"
			+ "<ZONE texte=\"For&ecirc;t\"><SOUSZONE forme=\"rectangle\" coords=\"30,20,70,60\"/></ZONE>\n"
			+ "</CARTE>\n", dossier.getRoot() + "/plan.png");
		// Polls up to 100 times every 100 ms (about 10 s) until the label shows the prompt that
		// the test takes as a sign that loading has finished.
		for(int i=0; i<100 && !carte.lab.getText().startsWith("Déplacer"); i++)
			Thread.sleep(100);
		assertTrue(carte.lab.getText().startsWith("Déplacer"));

		// (50,40) lies inside the rectangle from (30,20) to (70,60), so the zone's text must
		// appear with its entity resolved.
		bouger(carte, 50, 40);
		assertEquals("Forêt", carte.lab.getText());
		// (90,70) is still on the 100×80 image but outside every zone, so the label is expected to
		// be empty.
		bouger(carte, 90, 70);
		assertEquals("", carte.lab.getText());
		bouger(carte, 5, 5);
		assertSame(carte.ic.imageTout, carte.ic.image);
	}

	@Test
	public void uneAutreRacineNeDonneAucuneCarte() throws Exception
	{
		// The root is PLAN instead of CARTE, so both zones and ic are expected to stay null.
		ImageCarte carte = heberger("<PLAN/>", dossier.getRoot() + "/plan.png", dossier.getRoot() + "/plan.carte");
		assertNull(carte.zones);
		assertNull(carte.ic);
	}
}
