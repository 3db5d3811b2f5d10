// Tient lieu de l'hôte d'applet (navigateur ou appletviewer, absents du JDK 17) :
// il donne à ImageCarte ses paramètres, sa base (le dossier courant) et ses images.
// usage : java ImageCarteHote image [fcarte]

import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageCarteHote
{
	public static void main(final String[] args) throws MalformedURLException
	{
		final URL base = new File(System.getProperty("user.dir")).toURI().toURL();
		ImageCarte carte = new ImageCarte()
		{
			public String getParameter(String nom)
			{
				if("image".equals(nom))
					return args[0];
				if("fcarte".equals(nom) && args.length>1)
					return args[1];
				return null;
			}

			public URL getCodeBase()
			{
				return base;
			}

			public Image getImage(URL url)
			{
				return Toolkit.getDefaultToolkit().getImage(url);
			}
		};

		Frame f = new Frame("ImageCarte");
		f.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
		f.add(carte);
		carte.init();
		carte.start();
		f.pack();
		f.setVisible(true);
	}
}
