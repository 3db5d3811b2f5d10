/*
 * Turns an image into an interactive map inside an applet. init reads the image name, parses an
 * XML map file whose root must be CARTE, and builds one Zone per root child; each Zone is a union
 * of SousZone shapes (polygon, rectangle or circle) taken from their forme and coords attributes.
 * ImageCanvas watches mouse movement and, when the cursor enters a zone, shows that zone's texte
 * in the text area and swaps in a copy of the image with that zone tinted by HighlightFilter. A
 * red 20x20 top-left corner shows every zone tinted at once. All tinted images are built and
 * awaited on a background thread before the mouse listener is attached.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import xml.Attribute;
import xml.Parser_XML;
import xml.XMLTree;

public class ImageCarte extends Applet
{
	/**
	 * Created at the end of init; its background thread reads lab and zones back through its carte
	 * reference.
	 */
	ImageCanvas ic; 
	
	TextArea lab;

	/**
	 * One entry per child of the CARTE root, in document order; ImageCanvas.zonesel stores an
	 * index into it.
	 */
	Zone[] zones;
	String dossier;

	public void init()
	{ 
		setLayout(new BorderLayout());

		String nom_im = getParameter("image"); 
		if(nom_im==null)
			System.err.println("erreur: ImageCarte utilise le paramètre image, qui n'a pas été défini");
		// File.getParent gives null when the image name has no directory part.
		File f = new File(nom_im);
		dossier = f.getParent();

		// Filled in place by the parser, so after parsing its tag and children describe the
		// document root.
		XMLTree base = new XMLTree(null,"",null,""); 
		// c'est juste une carte arbre génèrique

		try
		{
			String nom = getParameter("fcarte"); 
			// on recherche un fichier nommé fcarte comme parametre
			if(nom==null)  
			// s'il n'existe pas on cherche un fichier nommé comme l'image, mais portant une extention .carte 
			{
				// Fallback map name: the text after the last dot is replaced, so "plan.gif"
				// becomes "plan.carte"; a name without any dot is used unchanged.
				nom = nom_im;
				if(nom.indexOf('.')!=-1)
					nom = nom.substring(0, nom.lastIndexOf('.'))+ ".carte";
			}

			// appelle de la bibliothèque fichier XML
			URL monURL = new URL(getCodeBase(), nom);
			// Both the map file and the image are resolved against the applet code base.
			new Parser_XML(monURL.openStream(),System.out,base).parse(0);
		}
		catch(IOException ioe)
		{
			System.err.println("IOException: "+ ioe.getMessage());
			// Returning here adds no component, and zones stays null.
			return;
		}
		// Putting the literal first means a null tag gives false and reaches the error message.
		if("CARTE".equalsIgnoreCase(base.tag)==false)
		{
			System.err.println("Mauvais fichier XML (la racine est "+ base.tag +" au lieu de CARTE)");
			return;
		}

		// on crée le tableau des zones
		zones = new Zone[base.getChildrenCount()];
	    int i = 0; 
	    // Every child of the root becomes a Zone, whatever its tag.
	    for(XMLTree b=base.first_child; b!=null; b=b.next_brother)
	    	zones[i++] = new Zone(b);

		// lecture de l'image
	    Image p = getImage(getCodeBase(), nom_im);

	    // lecture taille d'affichage
	    int largeur = 300;
	    // The 300x300 defaults stay when either attribute is missing or empty.
	    int hauteur = 300;

	    String val0 = base.getAttVal("largeur");
	    String val1 = base.getAttVal("hauteur");
	    if(val0!=null && "".equals(val0)==false && val1!=null && "".equals(val1)==false)
	    	try
	    	{
	    	// If largeur parses but hauteur does not, largeur keeps its new value, e.g. "640" and
	    	// "abc" give 640x300.
	    	largeur = Integer.valueOf(val0);
	    	hauteur = Integer.valueOf(val1);
	    	}
	    	catch(NumberFormatException e)
	    	{
	    		System.err.println("NumberFormatException: "+ e.getMessage()); 
	    	}

	    // mise en place des canvas
		ic= new ImageCanvas(this, p, largeur, hauteur);
		
		
		// Two rows, 60 columns, no scrollbars, read-only; shows each zone's text.
		lab = new TextArea("", 2, 60, TextArea.SCROLLBARS_NONE);
		lab.setEditable(false);
		
		add(lab, BorderLayout.SOUTH);
		add(ic, BorderLayout.CENTER);
		
		
		// initialisation dans un thread séparé
		validate(); 
		(new Thread() 
		{
			public void run()
			{
    			ic.initialisation();
    			ic.requestFocus();
			}
		}).start(); 
	}	
	

	/**
	 * Blends one colour into the pixels inside a zone at 25% opacity and returns other pixels
	 * unchanged. canFilterIndexColorModel is false so filterRGB runs per pixel with real x,y,
	 * which the zone test needs.
	 */
	static class HighlightFilter extends RGBImageFilter 
	{
		Zone zone;

		// opacité des changements
		final int opacite = 25;

		// decalage pour changement couleur
	 	int decR, decG, decB;
		
		// contructeur
	 	public HighlightFilter(ImageCarte c, Zone b, int choix)
	 	{
	 		 
	 		// faut il re-utiliser les couleurs de l'ancien profil (canFilterIndexColorModel=true)
	 		// ou doit on utiliser un nouveau profil (canFilterIndexColorModel=false)
	 		canFilterIndexColorModel = false;
	 		
	 		// zone a modifier
	 		this.zone = b;

	 		// recherche de la couleur à rajouter
	 		int maR =  (choix >> 16) & 255 ;
	 		int maV =  (choix >> 8) & 255 ;
	 		int maB =  (choix >> 0) & 255 ;

	 		// Precomputed tint share per channel, e.g. choix 0x0000FFFF gives decR 0 and decG =
	 		// decB = 255*25/100 = 63.
	 		decR = maR* opacite /100;
	 		decG = maV* opacite /100;
	 		decB = maB* opacite /100;
	 	}
		 

		 // modification couleur	
		 public int filterRGB(int x, int y, int c1) 
		 {
			 // recherche si le point est hors zone
			 if (zone.contains(x,y)== false)
			 	return c1;
			 
			// couleur de la case
			int maA = (c1 >> 24) & 255 ;
			// Alpha is kept as is and only the colour channels are blended.
			int maR = (c1 >> 16) & 255 ;
			int maV = (c1 >> 8) & 255 ;
			int maB = (c1 >> 0) & 255 ;

			// new = tint share + 75% of old, e.g. blue 200 under cyan becomes 63 + 150 = 213.
			maR= decR+ maR* (100- opacite) /100;
			maV= decG+ maV* (100- opacite) /100;
			maB= decB+ maB* (100- opacite) /100;

			// normalisation pour ramener des valeurs <= 255
			maR= maR>255 ? 255: maR;
			maV= maV>255 ? 255: maV;
			maB= maB>255 ? 255: maB;

			int nouvelle_c = (maA << 24) | (maR << 16) | (maV << 8) | (maB << 0);

			return (nouvelle_c );
		 }
	}

	// la classe Zone s'occupe des zones de la carte
	// une zone est composé d'une ou plusieurs sous zones


	// permet de définir les cercles
	class Circle
	{
		int cx, cy, cr;

		public Circle(int x, int y, int r)
		{
			this.cx = x;
			this.cy = y;
			this.cr = r;
		}

		/**
		 * Rejects on each axis before taking the square root; the strict comparison puts points
		 * exactly on the radius outside, e.g. centre (50,50) with r 10 rejects (60,50).
		 */
		public boolean contains(int x, int y)
		{
			int disx= x- cx, disy=y- cy;

			if( disx>0 && disx>cr)
				return false;
			if( disx<0 && (-disx)>cr)
				return false;
			if( disy>0 && disy>cr)
				return false;
			if( disy<0 && (-disy)>cr)
				return false;

			// finalement on regarde si on est plus proche du centre ou l'ecart est plus grand
			return ( Math.sqrt(disx*disx + disy*disy) < cr);
		}

		public Rectangle getBounds()
		{
			// Square of side 2r around the centre.
			return new Rectangle(cx-cr, cy-cr, 2*cr, 2*cr);
		}
	}

	// la classe SousZone s'occupe des sous zones de la carte
	class SousZone
	{
		// codes pour les formes géométriques
		final static int FORME_INCONNUE = 0;
		/**
		 * The forme keyword match is case-sensitive; an unknown or null keyword gives
		 * FORME_INCONNUE.
		 */
		final static int FORME_CERCLE = 1;
		final static int FORME_RECTANGLE = 2; 
		final static int FORME_POLYGONE = 3; 

		// type de forme
		int forme;
		
		// chaine avec les coordonnees
		String coords;
		
		// forme géométrique correspondante

		Polygon poly; 
		Rectangle rect;
		Circle circ;

		public SousZone(String f, String c)
		{
			this.coords = c;

			// Only the field matching forme is set, and it stays null if its coords fail to parse.
			poly = null; 
			rect = null;
			circ = null;

			if( "polygone".equals(f))
				forme = FORME_POLYGONE;
			else if( "rectangle".equals(f))
				forme = FORME_RECTANGLE;
			else if( "cercle".equals(f))
				forme = FORME_CERCLE;
			else 
				forme = FORME_INCONNUE;

			if(forme==FORME_POLYGONE)
				{
				poly = new Polygon();
				String c1= c;
				String c2;

				// Each pass consumes one "x,y" pair: "10,20,30,40" adds (10,20), then (30,40),
				// then stops on "". A trailing lone value such as the 30 in "10,20,30" is dropped.
				while( c1.indexOf(',')!=-1)
				{
					int ind = c1.indexOf(',');
					c2= c1.substring(ind+1);

					String x= c1.substring(0,ind);
					String y; 
					ind =  c2.indexOf(',');
					if(ind!=-1) 
					{
						y= c2.substring(0,ind);
						c1= c2.substring(ind+1);
					}
					else
					{
						y= c2;
						c1= "";
					}

					try
					{
						// Integer.valueOf rejects spaces, so a pair like "10, 20" is skipped while
						// the other points are kept.
						int vx = Integer.valueOf(x);
						int vy = Integer.valueOf(y);
						poly.addPoint(vx, vy);
					}
					catch(NumberFormatException e)
					{
						System.err.println("NumberFormatException: "+ e.getMessage());
					}
				}
			}
			else if(forme==FORME_RECTANGLE)
			{
				// Coords are two corners x0,y0,x1,y1, e.g. "10,20,110,70" gives
				// Rectangle(10,20,100,50).
				String x0, y0, x1, y1;
				String c1= c;
				int ind;

				x0 = null; 
				y0 = null; 
				x1 = null;
				y1 = null;

				ind = c1.indexOf(',');
				if(ind!=-1)
				{		
					x0 = c1.substring(0, ind);
					c1 = c1.substring(ind+1);
					ind = c1.indexOf(',');
				}
				if(ind!=-1)
				{		
					y0 = c1.substring(0, ind);
					c1 = c1.substring(ind+1);
					ind = c1.indexOf(',');
				}
				if(ind!=-1)
				{		
					x1 = c1.substring(0, ind);
					c1 = c1.substring(ind+1);
					ind = c1.indexOf(',');
				}
				// y1 is set only when no comma remains, so five values leave it null and the
				// rectangle is not built.
				if(ind==-1)
					y1 = c1;

				if(x0==null || y0==null || x1==null || y1==null)
					return;

				try
				{
					int vx0 = Integer.valueOf(x0);
					int vy0 = Integer.valueOf(y0);
					int vx1 = Integer.valueOf(x1);
					int vy1 = Integer.valueOf(y1);
					rect = new Rectangle(vx0, vy0, vx1-vx0, vy1-vy0);
				}
				catch(NumberFormatException e)
				{
					System.err.println("NumberFormatException "+ e.getMessage());
				}
			}
			else if(forme==FORME_CERCLE)
			{
				// Coords are centre and radius, "x,y,r", parsed the same way as the rectangle.
				String x, y, r;
				String c1= c;
				int ind;

				x = null; 
				y = null; 
				r = null;

				ind = c1.indexOf(',');
				if(ind!=-1)
				{		
					x = c1.substring(0, ind);
					c1 = c1.substring(ind+1);
					ind = c1.indexOf(',');
				}
				if(ind!=-1)
				{		
					y = c1.substring(0, ind);
					c1 = c1.substring(ind+1);
					ind = c1.indexOf(',');
				}
				if(ind==-1)
					r = c1;

				if(x==null || y==null || r==null)
					return;

				try
				{
					int vx = Integer.valueOf(x);
					int vy = Integer.valueOf(y);
					int vr = Integer.valueOf(r);
					circ = new Circle(vx, vy, vr);
				}
				catch(NumberFormatException e)
				{
					System.err.println("NumberFormatException "+ e.getMessage());
				}
			}
		}

		public boolean contains(int x, int y)
		{
			// The shape is chosen by the forme code fixed in the constructor.
			if(forme==FORME_POLYGONE)
				return poly.contains(x, y);
			else if(forme==FORME_RECTANGLE)
				return rect.contains(x, y);
			else if(forme==FORME_CERCLE)
				return circ.contains(x, y);
			else 
				return false;
		}

		public Rectangle getBounds()
		{
			if(forme==FORME_POLYGONE)
				return poly.getBounds();
			else if(forme==FORME_RECTANGLE)
				return rect.getBounds();
			else if(forme==FORME_CERCLE)
				return circ.getBounds();
			else 
				return null;
		}
	}

 
	/**
	 * A zone holds its text and sub-zones from one XML element; a point belongs to it when any
	 * sub-zone contains it.
	 */
	class Zone
	{
		SousZone[] souszones;
		String texte;
		Image image;

		public Zone(XMLTree base)
		{
			texte = base.getAttVal("texte");
			souszones = new SousZone[base.getChildrenCount()];
			int i = 0; 
			for(XMLTree z=base.first_child; z!=null; z=z.next_brother)
			{
				String f = z.getAttVal("forme");
				String c = z.getAttVal("coords");  
				souszones[i++] = new SousZone(f, c);
			}
			// Cache filled lazily by imageZone.
			image = null;
		}

		public boolean contains(int x, int y)
		{
			for(int i=0; i<souszones.length; i++)
				if(souszones[i].contains(x, y))
					return true;
			return false;
		}

		public String getTexte()
		{
			return texte;
		}

		/**
		 * After the first call the cached image is returned and the argument is ignored; the tint
		 * is cyan (0x0000FFFF).
		 */
		public Image imageZone(Image image)
		{
			if(this.image!=null)
				return this.image;
			HighlightFilter couleur = new HighlightFilter(ImageCarte.this, this, 0x0000FFFF);
			FilteredImageSource prod = new FilteredImageSource(image.getSource(), couleur);
			Image nouv = createImage(prod);
			this.image = nouv;
			return nouv;
		}
	}

	/**
	 * image1 is the base image (with its red corner after initialisation), image is the one drawn,
	 * imageTout caches the all-zones image, and zonesel is -1 when no zone is active.
	 */
	static class ImageCanvas extends Canvas
	implements MouseMotionListener
	{
		Image image1, image;
		Dimension size;
		int zonesel;
		Image imageTout;
        private final ImageCarte carte;

		public ImageCanvas(ImageCarte carte, Image i1, int width, int height)
		{
            this.carte = carte;
			zonesel = -1;
			imageTout = null;
			image1 = i1;
			size = new Dimension(width, height);
		}

		public void initialisation()
		{
			carte.lab.setText("préparation de la carte...");
			// A synthetic zone over the 0,0,20,20 rectangle tints the top-left corner red,
			// matching the x<20 && y<20 test in mouseMoved.
			XMLTree tree = new XMLTree(null,"ZONE",null,null);
			Vector v = new Vector();
			v.addElement(new Attribute("forme","rectangle"));
			v.addElement(new Attribute("coords","0,0,20,20"));
			tree.addChild(new XMLTree(null,"SOUSZONE",v,null));
			Zone z = carte.new Zone(tree);

			HighlightFilter couleur = new HighlightFilter(carte,z , 0x00FF0000);
			image1 = createImage(new FilteredImageSource(image1.getSource(), couleur));
			// Set before preparation so paint can show the base image while the tinted images are
			// built.
			image = image1;
			prepareToutesImages(image1);
			addMouseMotionListener(this);
			carte.lab.setText("Déplacer le curseur sur la carte pour activer certaines zones. "
					+"Le coin rouge permet de voir toutes les zones.");
		}

		public Dimension getPreferredSize()
		{
			// Both sizes come from the largeur and hauteur attributes, not from the image.
			return getMinimumSize();	
		}

		public Dimension getMinimumSize()
		{
			return size;
		}

		public void paint(Graphics g)
		{
			if(image!=null)
				g.drawImage(image, 0, 0, this);
			g.drawRect(0, 0, size.width-1, size.height-1);
		}

		/**
		 * Overridden to skip the background clear when images are swapped.
		 */
		public void update(Graphics g)
		{
			paint(g);
		}

		/**
		 * The lowest-index zone containing the point wins where zones overlap; text and image
		 * change only when a different zone is entered.
		 */
		public void mouseMoved(MouseEvent e)
		{
			int x = e.getX();
			int y = e.getY();

			boolean changee = false;

			for(int j=0; j<carte.zones.length; j++)
			{
				if(carte.zones[j].contains(x, y)==false)
					continue;
				changee = true;
				if(zonesel!=j)
				{
					String texte = carte.zones[j].getTexte();
					carte.lab.setText(texte);
					changeImage(carte.zones[j].imageZone(image1));
					zonesel = j;
				}
				break;
			}
			// Only reached outside every zone, so a zone covering the corner takes precedence.
			if(changee==false && x<20 && y<20)
			{
				changeImage(imageToutesZones(image1));
				if(zonesel!=-1)
				{
					carte.lab.setText("");
					zonesel = -1;
				}
			}
			else if(changee==false && zonesel!=-1)
			{
				carte.lab.setText("");
				changeImage(image1);
				zonesel = -1;
			}
		}

		public void mouseDragged(MouseEvent e)
		{
		}

		public void changeImage(Image im)
		{
			this.image = im;
			repaint();
		}	

		/**
		 * Chains one filter per zone, each over the previous result, so overlaps are tinted twice:
		 * blue 200 becomes 213, then 63 + 159 = 222.
		 */
		public Image imageToutesZones(Image image)
		{
			if(imageTout!=null)
				return imageTout;
			Image img = image;
			for(int j=0; j<carte.zones.length; j++)
			{
				HighlightFilter couleur = new HighlightFilter(carte,carte.zones[j] , 0x0000FFFF);
				img = createImage(new FilteredImageSource(img.getSource(), couleur));
			}
			imageTout = img;
			return imageTout;
		}

		/**
		 * Each zone image gets its own index as id, and the all-zones image gets zones.length.
		 * waitForAll blocks until every image has finished loading, so all filtering is done
		 * before the mouse listener is attached.
		 */
		public void prepareToutesImages(Image image)
		{
			MediaTracker tracker = new MediaTracker(this);
			for(int j=0; j<carte.zones.length; j++)
				tracker.addImage(carte.zones[j].imageZone(image), j);
			tracker.addImage(imageToutesZones(image), carte.zones.length);
			try
			{
				tracker.waitForAll();	
			}
			catch(InterruptedException e)
			{
				// An interruption is only reported, and initialisation carries on.
				System.err.println("InterruptedException: "+ e.getMessage());
			}
		}
	}

}
