/*
 * Builds a fixed-size Swing window for placing hardpoint icons on two ship pictures, a large one
 * (VL) and a small one (TI), with a tray of icons below each picture. Each HardPoint label gets
 * one HPMouseMotionListener, which drags it on a grid, and one HPMouseListener, which holds its
 * drag, lock and snap flags and offers a right-click menu. The listeners reach one another through
 * getMouseListeners()[0] and share the outer guideHP, guidedHPs and lockedHPs state. Choosing a
 * ship reads its layout into each HP's custom position and moves the labels there, while saving
 * hands the current label positions to the ship's GF handler. Crosshair, grid and last-folder
 * settings are read from config.ini at start and written back when the window closes.
 */
package src;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class UI {

    private JFrame gui;
    
    //Ship image labels.
	private JLabel lblVLPic;
	private JLabel lblTIPic;
    
    //Crosshair labels.
    private JLabel lblVLX;
    private JLabel lblVLY;
    private JLabel lblTIX;
    private JLabel lblTIY;
    
    /**
     * Indexes 0-23 are weapons, 24-26 bridge, 27-29 hull and 30-32 power, as filled by setUpHPs;
     * the index also fixes each HP's tray slot.
     */
    private HardPoint[] hpVLList;
    /**
     * Indexes 0-23 are weapons, 24 is warp and 25 is impulse.
     */
    private HardPoint[] hpTIList;
    
    //HP chosen to guide column/row snapping.
    private HardPoint guideHP;
    //HPs that are column/row snapped to the guide HP.
    private LinkedList<HardPoint> guidedHPs;
    //HPs whose layout is locked and cannot be dragged.
    private LinkedList<HardPoint> lockedHPs;
    
    /**
     * Null until a ship is chosen; Save Layout does nothing while it is null.
     */
    private ShipFiles shipFiles;   
    /**
     * Folder of the last chosen file, used as the chooser's start folder and saved as LastPath;
     * null when config.ini is absent.
     */
    private String strLastShipPath;
	private boolean doCrosshairs;
	/**
	 * Drag step in pixels: 1 for Normal Grid, otherwise 5, 10 or 15 from the combo box; dragged
	 * positions are rounded down to a multiple of it.
	 */
	private int numGridSize;
    
    private JComboBox cbGrid;
	
	/**
	 * A relative path, so it is resolved against the working directory.
	 */
	private static final String pathPrefix = "Images/";

    public static void main(String[] args) {
        new UI("SFCIII HardPoint Placer");
    }
    
    /**
     * The order matters: settings load before setUpGUI builds the crosshair button and grid box
     * from them, HPs exist before the panes place their labels, lockedHPs exists before any reset
     * walks it, and setHPPositions can record defaults only after setUpGUI has given every label
     * its tray bounds.
     */
    public UI(String title) {
        gui = new JFrame(title);
        setUpIcon();
        loadConfig();
        setUpHPs();
        lockedHPs = new LinkedList<HardPoint>();
        setUpGUI();
        setHPPositions();
        gui.setVisible(true);       
    }

	/**
	 * Reads an image, writes a PNG copy to Images/image.png and shows the decoded image; an
	 * IOException yields a label with text instead of an icon, whose getIcon() is then null.
	 */
	private JLabel imageFormatToPNG(String pathname) {
		JLabel result;
		try {
			BufferedImage img = ImageIO.read(new File(pathname));
			ImageIO.write(img, "png", new File(pathPrefix + "image.png"));
			result = new JLabel(new ImageIcon(img));
		} catch(IOException e) {
			result = new JLabel("Image not found");
		}
		return result;
	}
	
	/**
	 * If the icon file cannot be read, the frame keeps the platform's default window icon.
	 */
	private void setUpIcon() {
		try {
			gui.setIconImage(ImageIO.read(new File(pathPrefix + "icon.png")));
		} catch (IOException e) {}
	}
	
	/**
	 * Expects three lines in the order LastPath, Crosshairs_On, GridSize, as saveConfig writes
	 * them; each value is what remains after removing the key and every '=' and then trimming. For
	 * example, the line "GridSize = 10" gives 10. Without the file the defaults are no folder,
	 * crosshairs off and a 1-pixel grid.
	 */
	private void loadConfig() {
		try {
			Scanner scan = new Scanner(new File("config.ini"));
			this.strLastShipPath = scan.nextLine().
				replace("LastPath", "").replace("=", "").trim();
			this.doCrosshairs = Boolean.parseBoolean(
					scan.nextLine().replace("Crosshairs_On", "")
					.replace("=", "").trim());
			this.numGridSize = Integer.valueOf(scan.nextLine()
					.replace("GridSize", "").replace("=", "").trim());
			scan.close();
		} catch (FileNotFoundException fnfe) {
			strLastShipPath = null;
			doCrosshairs = false;
			numGridSize = 1;
		}
	}
	
	/**
	 * Writes the three settings in the order loadConfig reads them; if the file cannot be created,
	 * the settings are dropped without notice.
	 */
	private void saveConfig() {
		try {
			PrintWriter print = new PrintWriter(new File("config.ini"));
			print.println("LastPath = " + strLastShipPath);
			print.println("Crosshairs_On = " + doCrosshairs);
			print.println("GridSize = " + numGridSize);
			print.close();
		} catch (FileNotFoundException fnfe) {}
	}
	
	/**
	 * Array sizes match the groups: 24+3+3+3 = 33 VL HPs and 24+1+1 = 26 TI HPs. TI weapons share
	 * one icon and show their number as centered text over it, so index 0 reads 1.
	 */
	private void setUpHPs() {
		hpVLList = new HardPoint[33];
		hpTIList = new HardPoint[26];
		setHPList(0, 24, hpVLList, "VLWeapon", "Weapon", true);
		setHPList(24, 27, hpVLList, "VLBridge", "Bridge", true);
		setHPList(27, 30, hpVLList, "VLHull", "Hull", true);
		setHPList(30, 33, hpVLList, "VLPower", "Engine", true);
		for (int index = 0; index < 24; index++) {
			hpTIList[index] = hpLabel("Weapon" + (index + 1),
					"TI_Weapon.png", false);
			hpTIList[index].getLabel().setText(Integer.toString(index + 1));
			addHPMouseListeners(hpTIList[index]);
		}
		hpTIList[24] = hpLabel("Warp", "TI_Warp.png", false);
		addHPMouseListeners(hpTIList[24]);
		hpTIList[25] = hpLabel("Impulse", "TI_Impulse.png", false);
		addHPMouseListeners(hpTIList[25]);
	}
	
	/**
	 * Fills hps[min..max-1] with names and image files numbered from 1 within the group; for
	 * example, min 24 and max 27 give VLBridge1..VLBridge3 with Bridge1.png..Bridge3.png.
	 */
	private void setHPList(int min, int max, HardPoint[] hps, String name,
			String imgName, boolean isVL) {
		int index = min;
		int suffix = 1;
		while (index < max) {
			hps[index] = hpLabel(name + suffix, imgName + suffix + ".png", isVL);
			addHPMouseListeners(hps[index]);
			++index;
			++suffix;
		}
	}
	
	/**
	 * The icon path is Images/Hardpoint images/ plus imgName; centering both text positions puts
	 * any label text over the middle of the icon.
	 */
	private HardPoint hpLabel(String name, String imgName, boolean isVL) {
		HardPoint result = new HardPoint(name, isVL);
		result.getLabel().setIcon(new ImageIcon(pathPrefix +
				"Hardpoint images/" + imgName));
		result.getLabel().setHorizontalTextPosition(SwingConstants.CENTER);
		result.getLabel().setVerticalTextPosition(SwingConstants.CENTER);
		return result;
	}
	
	/**
	 * Mouse and motion listeners are kept in separate lists, so the casts of
	 * getMouseListeners()[0] elsewhere in this class expect this HPMouseListener at index 0.
	 */
	private void addHPMouseListeners(HardPoint hp) {
		hp.getLabel().addMouseMotionListener(new HPMouseMotionListener(hp));
		hp.getLabel().addMouseListener(new HPMouseListener(hp));
	}
	
	/**
	 * The frame is not resizable because every pane, picture and HP is placed with fixed pixel
	 * bounds inside 755 by 493.
	 */
	private void setUpGUI() {
		gui.setJMenuBar(menuBar());
		gui.setSize(new Dimension(755, 493));
		gui.setResizable(false);
		gui.getContentPane().add(mainPanel());
		setClosingEvents();
	}
	
	/**
	 * Menu order fixes the indexes: getShip enables the Edit menu's first item through
	 * getMenu(1).getItem(0).
	 */
	private JMenuBar menuBar() {
		JMenuBar result = new JMenuBar();
		result.add(fileMenu());
		result.add(editMenu());
		result.add(commandMenu());
		result.add(helpMenu());
		return result;
	}
	
	private JMenu fileMenu() {
		JMenu result = new JMenu("File");
		JMenuItem miGetShip = new JMenuItem("Select Ship...");
		miGetShip.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				shipFiles = getShip();					
			}
		});
		JMenuItem miSave = new JMenuItem("Save Layout");
		miSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (shipFiles != null) {
					// Passes the live label positions of both lists, together with the current
					// heights of the two picture labels.
					shipFiles.getGFFileHandler().
					writeGFFile(hpVLList, hpTIList, lblVLPic.getHeight(),
							lblTIPic.getHeight());
				}
			}		
		});		
		result.add(miGetShip);
		result.add(miSave);
		return result;
	}
	
	private JMenu editMenu() {
		JMenu result = new JMenu("Edit");
		JMenuItem miCopy = new JMenuItem("Copy Layout From...");
		miCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getShipLayout();
			}
		});
		// Stays disabled until getShip enables it after a ship has been loaded.
		miCopy.setEnabled(false);
		result.add(miCopy);
		return result;
	}
	
	private JMenu commandMenu() {
		JMenu result = new JMenu("Commands");
		// Restore moves labels to their stored custom positions. Clear moves them to the tray
		// defaults without touching the custom positions, so Restore after Clear brings the layout
		// back. Both drop all guide, snap and lock state.
		JMenuItem miRestore = new JMenuItem("Restore Layout");
		miRestore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				arrangeCustomHPLayout();
				resetGuidedSettings();
			}
		});
		JMenuItem miReset = new JMenuItem("Clear Layout");
		miReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				arrangeDefaultHPLayout();
				resetGuidedSettings();
			}
		});
		result.add(miRestore);
		result.add(miReset);
		return result;
	}
	
	//Removes the guide and lock properties of every HardPoint.
	private void resetGuidedSettings() {
		// unsetGuidedHPs runs on the guide's own listener and clears its followers' snap flags;
		// guidedHPs is non-null here because setGuide creates the list whenever it sets a guide.
		if (guideHP != null) {
			((HPMouseListener)guideHP.getLabel().getMouseListeners()[0]).unsetGuidedHPs();
		}
		guideHP = null;
		guidedHPs = null;
		hideCrosshairs();
		// Only HPs in lockedHPs are unlocked, so lockHP must keep that list in step with each
		// isLocked flag.
		for (HardPoint hp : lockedHPs) {
			 HPMouseListener listener = (HPMouseListener)hp.getLabel()
			 	.getMouseListeners()[0];
			 listener.isLocked = false;
		}
		lockedHPs = new LinkedList<HardPoint>();
	}
	
	private JMenu helpMenu() {
		JMenu result = new JMenu("Help");
		JMenuItem miHelp = new JMenuItem("Help...");
		miHelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(gui,
						"HHHHHHHEEEEEEELLLLLLPPPPPP!!!!!!!!1!!!1!!!\n\n\n" +
						"Under Construction (Unless you wanna do it, hehehe)",
						"Help",
						JOptionPane.ERROR_MESSAGE);				
			}			
		});
		JMenuItem miAbout = new JMenuItem("About...");
		miAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(gui,
						" SFCIII HardPoint Placer by Placer Author" +
						"\n author@mail.example" +
						"\n\n Version 1.6.7 BETA" + 
						"\n 25 February 2009",
						"About",
						JOptionPane.INFORMATION_MESSAGE);				
			}			
		});
		result.add(miHelp);
		result.add(miAbout);
		return result;
	}
	
	//Sets the default and custom positions of every hardpoint.
	private void setHPPositions() {
		setHPPositionsAux(hpVLList);
		setHPPositionsAux(hpTIList);
	}

	/**
	 * Copies each label's current location into both its default and custom positions, so until a
	 * layout is read, Restore and Clear both use the tray slots.
	 */
	private void setHPPositionsAux(HardPoint[] hps) {
		for (int index = 0; index < hps.length; index++) {
			Point location = hps[index].getLabel().getLocation();
			hps[index].getDefaultPosition().setLocation(location);
			hps[index].getCustomPosition().setLocation(location);
		}
	}

	/**
	 * Settings are saved on windowClosing, before dispose; the exit waits for windowClosed, which
	 * the dispose call brings about.
	 */
	private void setClosingEvents() {
		gui.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				saveConfig();
				e.getWindow().dispose();
			}
			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
	}
	
	private JLayeredPane mainPanel() {
		JLayeredPane result = new JLayeredPane() {
			// The background image is reloaded on every paint and drawn at the top-left before the
			// children; the pane is non-opaque.
			protected void paintComponent(Graphics g) {
				ImageIcon icon = new ImageIcon(pathPrefix +
						"Placer_Background3.png");
				g.drawImage(icon.getImage(), 0, 0, null);
				super.paintComponent(g);
			}
		};
		result.setOpaque(false);
		result.add(vlPane(), 2);
		result.add(tiPane(), 2);
		result.add(xHairsButton(), 2);
		result.add(gridSizeCBox(), 2);
		return result;
	}
	
	/**
	 * Covers the left 598 by 440 pixels: picture from 0 to 365, divider from 365 to 380, then two
	 * tray rows at y 380 and 410.
	 */
	private JLayeredPane vlPane() {
		JLayeredPane result = new JLayeredPane();
		result.setBounds(0, 0, 598, 440);
		result.setOpaque(false);
		setUpVLPaneImages(result);
		setUpVLPaneHPs(result);
		setUpVLPaneXhairs(result);
		return result;
	}
	
	private void setUpVLPaneImages(JLayeredPane pane) {
		this.lblVLPic = imageFormatToPNG(pathPrefix + "VLPicBack.bmp");
		this.lblVLPic.setBounds(0, 0, 598, 365);
		pane.add(lblVLPic, 2);
		JLabel divider = imageFormatToPNG(pathPrefix + "VL_Divider.png");
		divider.setBounds(0, 365, 598, 15);
		pane.add(divider, 1);	
	}
	
	/**
	 * Each VL label is 29 by 30 and is placed in the tray slot given by computeVLRow and
	 * computeVLPosition.
	 */
	private void setUpVLPaneHPs(JLayeredPane vlPane) {
		for (int index = 0; index < hpVLList.length; index++) {
			int row = computeVLRow(index);
			int position = computeVLPosition(index);
			hpVLList[index].getLabel().setBounds(position, row, 29, 30);
			vlPane.add(hpVLList[index].getLabel(), 1);
		}
	}
	
	/**
	 * Indexes 0-19 fill the first tray row; the rest share the second row, 30 pixels lower.
	 */
	private int computeVLRow(int currentIndex) {
		int result;
		if (currentIndex < 20) {
			result = 380;
		} else {
			result = 410;
		}
		return result;
	}
	
	/**
	 * Slots are 30 pixels wide, and in the second row each later group skips one more slot,
	 * leaving a gap between groups. For example, index 24, the first bridge, gives 30 * 4 + 30 =
	 * 150, while weapon 23 sits at 90 and hull index 27 at 30 * 7 + 60 = 270.
	 */
	private int computeVLPosition(int currentIndex) {
		int result;
		if (currentIndex < 20) {
			result = 30 * currentIndex;
		} else {
			result = 30 * (currentIndex - 20);
			if (currentIndex >= 30) {
				result += 90;
			} else if (currentIndex >= 27) {
				result += 60;
			} else if (currentIndex >= 24) {
				result += 30;
			}
		}
		return result;
	}
	
	/**
	 * Both crosshair labels start outside the 598 by 440 pane, at y 500 and x 800, which is also
	 * where hideCrosshairs parks them.
	 */
	private void setUpVLPaneXhairs(JLayeredPane pane) {
		lblVLX = new JLabel();
		lblVLX.setIcon(new ImageIcon(pathPrefix + "VL_X_Line.png"));
		lblVLX.setBounds(0, 500, 598, 30);
		pane.add(lblVLX, 0);
		lblVLY = new JLabel();
		lblVLY.setIcon(new ImageIcon(pathPrefix + "VL_Y_Line.png"));
		lblVLY.setBounds(800, 0, 29, 365);
		pane.add(lblVLY, 0);
	}
	
	/**
	 * Placed at x 609, right of the VL pane: picture from 0 to 157, divider from 157 to 167, then
	 * tray rows from y 167.
	 */
	private JLayeredPane tiPane() {
		JLayeredPane result = new JLayeredPane();
		result.setBounds(609, 0, 141, 250);
		result.setOpaque(false);
		setUpTIPaneImages(result);
		setUpTIPaneHPs(result);
		setUpTIXHairs(result);
		return result;
	}
	
	private void setUpTIPaneImages(JLayeredPane pane) {
		this.lblTIPic = imageFormatToPNG(pathPrefix + "TIPicBack.bmp");
		this.lblTIPic.setBounds(0, 0, 141, 157);
		pane.add(lblTIPic, 2);
		JLabel divider = imageFormatToPNG(pathPrefix + "TI_Divider.png");
		divider.setBounds(0, 157, 141, 10);
		pane.add(divider, 1);
	}
	
	/**
	 * Rows hold seven 20-pixel slots and lie 18 pixels apart: index / 7 picks the row, and the
	 * position reduces to 20 * (index % 7). Warp and impulse shift one slot right; for example,
	 * index 24 gives row 167 + 18 * 3 = 221 and x 20 * 3 + 20 = 80, after weapon 24 at x 40.
	 */
	private void setUpTIPaneHPs(JLayeredPane tiPane) {
		for (int index = 0; index < hpTIList.length; index++) {
			int row = 167 + 18 * (index / 7);
			int position = 20 * index - ( 120 * (index / 7) + 20 * (index / 7));
			if (index >= 24) {
				position += 20;
			}
			hpTIList[index].getLabel().setBounds(position, row, 20, 18);
			tiPane.add(hpTIList[index].getLabel(), 1);
		}
	}
	
	/**
	 * The lines start outside the 141 by 250 pane; hideCrosshairs later parks them at x 800 and y
	 * 500.
	 */
	private void setUpTIXHairs(JLayeredPane pane) {
		lblTIX = new JLabel();
		lblTIX.setIcon(new ImageIcon(pathPrefix + "TI_X_Line.png"));
		lblTIX.setBounds(0, 500, 141, 18);
		pane.add(lblTIX, 0);
		lblTIY = new JLabel();
		lblTIY.setIcon(new ImageIcon(pathPrefix + "TI_Y_Line.png"));
		lblTIY.setBounds(200, 0, 20, 157);
		pane.add(lblTIY, 0);		
	}
	
	/**
	 * The button text tracks doCrosshairs; turning crosshairs on redraws them at once only when a
	 * guide exists, and otherwise they appear at the next left press on an HP.
	 */
	private JButton xHairsButton() {
		JButton result;
		if (doCrosshairs) {
			result = new JButton("Crosshairs On");
		} else {
			result = new JButton("Crosshairs Off");
		}
		result.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (doCrosshairs) {
					doCrosshairs = false;
					hideCrosshairs();
					((JButton)e.getSource()).setText("Crosshairs Off");
				} else {
					doCrosshairs = true;
					((JButton)e.getSource()).setText("Crosshairs On");
					if (guideHP != null) moveCrosshairs(guideHP);
				}
			}			
		});
		result.setBackground(new Color(170, 170, 170));
		result.setBounds(625, 315, 120, 30);
		return result;
	}
	
	/**
	 * Index 0 maps to a 1-pixel grid and other indexes to index * 5 pixels. The initial selection
	 * maps back by integer division: numGridSize 1 gives 0 and 10 gives 2.
	 */
	private JComboBox gridSizeCBox() {
		JComboBox result = new JComboBox();
		result.addItem("Normal Grid");
		result.addItem("5 Pixel Grid");
		result.addItem("10 Pixel Grid");
		result.addItem("15 Pixel Grid");
		result.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox)e.getSource();
				int index = cb.getSelectedIndex();
				if (index == 0) {
					numGridSize = index + 1;
				} else {
					numGridSize = index * 5;
				}
			}
		});
		result.setSelectedIndex(numGridSize / 5);
		result.setBounds(625, 355, 120, 30);
		return result;
	}
	
	/**
	 * On approval, the layout is read and arranged first, then both pictures are replaced, Copy
	 * Layout is enabled, and guides, snaps and locks are cleared.
	 */
	private ShipFiles getShip() {
		// A cancelled dialog keeps the loaded ship.
		ShipFiles result = shipFiles;
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileTypeFilter(".mod", ".mod SFCIII Model File"));
		if (strLastShipPath != null) {
			chooser.setCurrentDirectory(new File(strLastShipPath));
		}
		if (chooser.showOpenDialog(gui) == JFileChooser.APPROVE_OPTION) {
			result = new ShipFiles(chooser.getSelectedFile().getAbsolutePath());
			readAndArrangeLayout(chooser, result.getGFFileHandler());
			setImage(lblVLPic, result.getVLImage(), "VL");
			setImage(lblTIPic, result.getTIImage(), "TI");
			gui.getJMenuBar().getMenu(1).getItem(0).setEnabled(true);
			resetGuidedSettings();
		}
		return result;
	}
	
	/**
	 * Replaces only HP positions from the chosen .gf file; the loaded ship and its pictures stay.
	 */
	private void getShipLayout() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileTypeFilter(".gf", ".gf SFCIII HardPoints File"));
		chooser.setCurrentDirectory(new File(strLastShipPath));
		if (chooser.showOpenDialog(gui) == JFileChooser.APPROVE_OPTION) {
			GFFileHandler handler = new GFFileHandler(chooser.getSelectedFile());
			readAndArrangeLayout(chooser, handler);
			resetGuidedSettings();
		}
	}
	
	/**
	 * Remembers the chosen file's folder and resets custom positions to defaults, so any HP that
	 * readGFFile leaves unset falls back to its tray slot; it then lets the handler read into both
	 * lists and moves the labels to their custom positions.
	 */
	private void readAndArrangeLayout(JFileChooser chooser, GFFileHandler handler) {
		strLastShipPath = chooser.getSelectedFile().getParent();
		removeCustomHPSettings();
		handler.readGFFile(hpVLList, hpTIList);
		arrangeCustomHPLayout();
	}
	
	/**
	 * A null file makes getAbsolutePath throw, and the catch then shows the error image for the
	 * prefix, such as Images/VL_Error.bmp.
	 */
	private void setImage(JLabel lblPic, File newImage, String prefix) {
		try {
			lblPic.setIcon(imageFormatToPNG(newImage
					.getAbsolutePath()).getIcon());
		} catch (NullPointerException ne) {
			lblPic.setIcon(imageFormatToPNG(pathPrefix + prefix +
					"_Error.bmp").getIcon());
		}
	}
	
	//Resets the custom positions of all HPs, allowing a new layout to be added.
	private void removeCustomHPSettings() {
		removeCustomHPSettingsAux(hpVLList);
		removeCustomHPSettingsAux(hpTIList);
	}
	
	/**
	 * setLocation copies the coordinates rather than sharing the default point, so later moves of
	 * the custom position leave the default intact.
	 */
	private void removeCustomHPSettingsAux(HardPoint[] hps) {
		for (int index = 0; index < hps.length; index++) {
			hps[index].getCustomPosition().setLocation(
					hps[index].getDefaultPosition());
		}
	}
	
	private void arrangeDefaultHPLayout() {
		arrangeDefaultHPLayoutAux(hpVLList);
		arrangeDefaultHPLayoutAux(hpTIList);
	}
	
	//Moves every HP back to its default position.
	private void arrangeDefaultHPLayoutAux(HardPoint[] hps) {
		for (int index = 0; index < hps.length; index++) {
			hps[index].getLabel().setLocation(hps[index].getDefaultPosition());
		}	
	}
	
	private void arrangeCustomHPLayout() {
		arrangeCustomHPLayoutAux(hpVLList);
		arrangeCustomHPLayoutAux(hpTIList);
	}
	
	/**
	 * Each label is first moved to the front of its pane, so placed HPs paint over the ship
	 * picture.
	 */
	private void arrangeCustomHPLayoutAux(HardPoint[] hps) {
		for (int index = 0; index < hps.length; index++) {
			hps[index].getLabel().getParent().setComponentZOrder(
					hps[index].getLabel(), 0);
			hps[index].getLabel().setLocation(hps[index].getCustomPosition());
		}	
	}
	
	/**
	 * The horizontal line's y is capped at the picture height minus the HP label height (30 for
	 * VL, 18 for TI), which keeps it over the picture while the HP sits in the tray. For example,
	 * a VL HP at y 380 with a 365-pixel picture puts the line at 335.
	 */
	private void moveCrosshairs(HardPoint hp) {
		if (hp.isVL()) {
			moveCrosshairsAux(lblVLX, lblVLY, hp,
					lblVLPic.getHeight() - 30);
		} else {
			moveCrosshairsAux(lblTIX, lblTIY, hp,
					lblTIPic.getHeight() - 18);
		}
	}
	
	private void moveCrosshairsAux(JLabel lblX, JLabel lblY,
			HardPoint hp, int max) {
		int y = hp.getLabel().getY();
		if (y > max) y = max;
		lblX.setLocation(0, y);
		lblY.setLocation(hp.getLabel().getX(), 0);		
	}
	
	/**
	 * Parks all four lines outside their panes rather than hiding them; moveCrosshairs brings them
	 * back.
	 */
	private void hideCrosshairs() {
		this.lblVLX.setLocation(0, 500);
		this.lblVLY.setLocation(800, 0);
		this.lblTIX.setLocation(0, 500);
		this.lblTIY.setLocation(800, 0);		
	}

    /**
     * Drags one HP label. mouseMoved records where the pointer sits in the label, and since no
     * mouseMoved events arrive during a drag, each mouseDragged moves the label by the offset from
     * that grab point.
     */
    private class HPMouseMotionListener implements MouseMotionListener {

    	private HardPoint hp;
    	private int xCoord;
    	private int yCoord;
    	
    	public HPMouseMotionListener(HardPoint hp) {
    		this.hp = hp;
    		this.xCoord = 0;
    		this.yCoord = 0;
    	}
    	
    	/**
    	 * Moves the label only between a left press and the release, and only while it is
    	 * unlocked. The new corner is rounded down to the grid, then clamped and snapped by
    	 * checkBounds. For example, with a 10-pixel grid, label x 47, grab point 5 and event x 18
    	 * give 10 * ((47 + 13) / 10) = 60, while event x 11 gives 10 * (53 / 10) = 50.
    	 */
    	public void mouseDragged(MouseEvent e) {
    		HPMouseListener listener =
    			(HPMouseListener)hp.getLabel().getMouseListeners()[0];
			if (listener.canDrag && !listener.isLocked) {
				int x = numGridSize * ((hp.getLabel().getX() + (e.getX() -
						xCoord)) / numGridSize);
				int y = numGridSize * ((hp.getLabel().getY() + (e.getY() -
						yCoord)) / numGridSize);
				hp.getLabel().setLocation(checkBounds(x, y, listener));
				// Crosshairs follow only free HPs; a snapped HP leaves them where they were.
				if (doCrosshairs && !listener.isColumnSnapped
						&& !listener.isRowSnapped){
					moveCrosshairs(hp);
				}
				// Dragging the guide carries its followers along its column or row.
				if (guideHP == hp) {
					updateGuidedHPs();
				}
			}
    	}
    	
    	//Calls both checkDragBounds and checkSnapBounds.
		private Point checkBounds(int x, int y, HPMouseListener listener) {
			// Clamping runs first, so the snapped axis takes the guide's coordinate as it is.
			return checkSnapBounds(checkDragBounds(x, y), listener);
		}
		
		//Checks if the x and y coordinates should be within the ship's bounds.
		private Point checkDragBounds(int x, int y) {
			Point result;
			if (hp.isVL()) {
				result = checkVLDragBounds(x, y);
			} else {
				result = checkTIDragBounds(x, y);
			}
			return result;
		}
    	
		/**
		 * The limits are the far tray slots: x 570 is the 20th slot and y 410 is the second tray
		 * row.
		 */
		private Point checkVLDragBounds(int x, int y) {
			if (x < 0) {
				x = 0;
			} else if (x > 570) {
				x = 570;
			}
			if (y < 0) {
				y = 0;
			} else if (y > 410) {
				y = 410;
			}
			return new Point(x, y);
		}
    	
		/**
		 * x 120 keeps a 20-pixel label inside the 141-wide pane, and y 221 is the last TI tray
		 * row.
		 */
		private Point checkTIDragBounds(int x, int y) {
			if (x < 0) {
				x = 0;
			} else if (x > 120) {
				x = 120;
			}
			if (y < 0) {
				y = 0;
			} else if (y > 221) {
				y = 221;
			}
			return new Point(x, y);
		}   	
		
		//Checks if the proposed Point is column/row snapped to the guide HP.
		private Point checkSnapBounds(Point location, HPMouseListener listener) {
			Point result = location;
			// A column snap keeps the guide's x and allows only vertical moves, while a row snap
			// keeps the guide's y. The two flags are never both set, because each snap item clears
			// the other.
			if (listener.isColumnSnapped) {
				result = new Point(guideHP.getLabel().getX(),
						(int)location.getY());
			} else if (listener.isRowSnapped) {
				result = new Point((int)location.getX(),
						guideHP.getLabel().getY());
			}
			return result;
		}
		
		//Moves the HPs snapped to the guide HP after it is moved.
		private void updateGuidedHPs() {
			// guidedHPs is non-null here, since this runs only while the dragged HP is the guide.
			for (HardPoint guidedHP : guidedHPs) {
				HPMouseListener listener =
					(HPMouseListener)guidedHP.getLabel().
					getMouseListeners()[0];
				if (listener.isColumnSnapped) {
					guidedHP.getLabel().setLocation(new Point(
							guideHP.getLabel().getX(),
							guidedHP.getLabel().getY()));
				} if (listener.isRowSnapped) {
					guidedHP.getLabel().setLocation(new Point(
							guidedHP.getLabel().getX(),
							guideHP.getLabel().getY()));
				}
			}
		}
		
    	/**
    	 * Records the hover point; mouseDragged measures each drag from it.
    	 */
    	public void mouseMoved(MouseEvent e) {
    		this.xCoord = e.getX();
    		this.yCoord = e.getY();
    	}
    }
    
    /**
     * Holds one HP's flags and handles its presses, releases and right-click menu; other code
     * reaches these flags by casting getMouseListeners()[0].
     */
    private class HPMouseListener extends MouseAdapter {
    	
    	private HardPoint hp;
    	/**
    	 * True only from a left press to the next release.
    	 */
    	private boolean canDrag;
    	/**
    	 * A locked HP ignores drags and gets a reduced popup.
    	 */
    	private boolean isLocked;
    	private boolean isColumnSnapped;
    	private boolean isRowSnapped;
    	     	
    	public HPMouseListener(HardPoint hp) {
    		this.hp = hp;
    		this.canDrag = false;
    		this.isLocked = false;
    		this.isColumnSnapped = false;
    		this.isRowSnapped = false;
    	}
    	
    	public void mouseEntered(MouseEvent e) {
        	hp.getLabel().setCursor(new Cursor(Cursor.MOVE_CURSOR));
    	}
    	
    	/**
    	 * Brings the label to the front and, when crosshairs are on, moves them back onto the
    	 * guide, or parks them if there is no guide.
    	 */
    	public void mouseReleased(MouseEvent e) {
    		hp.getLabel().getParent().
    				setComponentZOrder(hp.getLabel(), 0);
    		if (doCrosshairs && guideHP == null) {
    			hideCrosshairs();
    		} else if (doCrosshairs && guideHP != null) {
    			hideCrosshairs();
    			moveCrosshairs(guideHP);
    		}
    		canDrag = false;
    	}
    	
    	/**
    	 * Any button brings the label to the front. A left press arms dragging and shows
    	 * crosshairs on this HP unless it is snapped. A right press builds a fresh popup each
    	 * time, so the item texts reflect the current flags.
    	 */
    	public void mousePressed(MouseEvent e) {
    		hp.getLabel().getParent().
				setComponentZOrder(hp.getLabel(), 0);
    		if (e.getButton() == MouseEvent.BUTTON1) {
    			if (doCrosshairs && !isColumnSnapped
    					&& !isRowSnapped) {
    				moveCrosshairs(hp);
    			}
    			canDrag = true;
    		} else if (e.getButton() == MouseEvent.BUTTON3){
    			JPopupMenu pop = new JPopupMenu();
    			// A locked HP's popup offers only guide setting and unlocking.
    			if (!isLocked) {
    				pop.add(alignmentMenu());
    				pop.add(placementMenu());
    			} else {
    				pop.add(setGuide());
    				pop.add(lockHP());
    			}
    			pop.show(hp.getLabel(), e.getX(), e.getY());
    		}		
    	}
    	
    	/**
    	 * Snap items appear only once a guide exists, since their actions read guideHP and
    	 * guidedHPs.
    	 */
    	private JMenu alignmentMenu() {
			JMenu result = new JMenu("Alignment");
			result.add(setGuide());
			if (guideHP != null) {
				result.add(columnSnap());
				result.add(rowSnap());
			}
			return result;
		}
		
		/**
		 * Toggles the guide: on the current guide it clears the guide, crosshairs and followers,
		 * and on any other HP it makes that HP the guide.
		 */
		private JMenuItem setGuide() {
			String text;
			if (guideHP == hp) {
				text = "Unset Guide to Normal HP";
			} else {
				text = "Set as Column/Row Guide";
			}
			JMenuItem result = new JMenuItem(text);
			result.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (guideHP == hp) {
						guideHP = null;
						hideCrosshairs();
						unsetGuidedHPs();
					} else {
						guideHP = hp;
						if (doCrosshairs) {
							hideCrosshairs();
							moveCrosshairs(guideHP);
						}
						// A new guide starts with no followers; the old guide's are unsnapped.
						if (guidedHPs != null) unsetGuidedHPs();
						guidedHPs = new LinkedList<HardPoint>();
					}
				}							
			});
			return result;
		}
		
		/**
		 * Clears both snap flags on every follower and drops the list; positions stay as they are.
		 */
		private void unsetGuidedHPs() {
			for (HardPoint guidedHP : guidedHPs) {
				HPMouseListener listener =
					(HPMouseListener)guidedHP.getLabel().
					getMouseListeners()[0];
				listener.isColumnSnapped = false;
				listener.isRowSnapped = false;
			}
			guidedHPs = null;
		}
		
		/**
		 * Snapping moves this HP onto the guide's x at once and registers it as a follower,
		 * clearing any row snap, and a second choice unsnaps it. An unsnapped HP on the other
		 * picture from the guide is left unchanged.
		 */
		private JMenuItem columnSnap() {
			String text;
			if (!isColumnSnapped) {
				text = "Snap to Guide's Column";
			} else {
				text = "Unsnap from Guide's Column";
			}
			JMenuItem result = new JMenuItem(text);
			result.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (hp.isVL() == guideHP.isVL() && !isColumnSnapped) {
						hp.getLabel().setLocation(
								guideHP.getLabel().getX(),
								hp.getLabel().getY());
						isColumnSnapped = true;
						isRowSnapped = false;
						// The contains check stops a switch from row snap to column snap from
						// adding the HP twice.
						if (!guidedHPs.contains(hp)) {
							guidedHPs.add(hp);
						}
					} else if (isColumnSnapped) {
						isColumnSnapped = false;
						guidedHPs.remove(hp);
					}
				}							
			});
			return result;
		}
		
		/**
		 * Mirrors columnSnap on the y axis.
		 */
		private JMenuItem rowSnap() {
			String text;
			if (!isRowSnapped) {
				text = "Snap to Guide's Row";
			} else {
				text = "Unsnap from Guide's Row";
			}
			JMenuItem result = new JMenuItem(text);
			result.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (hp.isVL() == guideHP.isVL() && !isRowSnapped) {
						hp.getLabel().setLocation(
								hp.getLabel().getX(),
								guideHP.getLabel().getY());
						isRowSnapped = true;
						isColumnSnapped = false;
						if (!guidedHPs.contains(hp)) {
							guidedHPs.add(hp);
						}
					} else if (isRowSnapped) {
						isRowSnapped = false;
						guidedHPs.remove(hp);
					}				
				}							
			});
			return result;
		}
    	
    	/**
    	 * Offered only to unlocked HPs.
    	 */
    	private JMenu placementMenu() {
    		JMenu result = new JMenu("Placement");
        	result.add(restoreHP());
        	result.add(disableHP());
        	result.add(lockHP());
        	return result;
    	}
    	
    	/**
    	 * Moves only this label to its custom position, leaving its flags and the followers as
    	 * they are.
    	 */
    	private JMenuItem restoreHP() {
    		JMenuItem result = new JMenuItem("Restore to Current Layout");
    		result.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent ae) {
					hp.getLabel().setLocation(hp.getCustomPosition());
				}    			
    		});
    		return result;
    	}
    	
    	/**
    	 * Sends the HP back to its tray slot, which is its default position.
    	 */
    	private JMenuItem disableHP() {
    		JMenuItem result = new JMenuItem("Remove from Layout");
    		result.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent ae) {
					hp.getLabel().setLocation(hp.getDefaultPosition());
				}    			
    		});
    		return result;
    	}
    	
    	/**
    	 * Keeps lockedHPs in step with isLocked, so resetGuidedSettings can unlock every locked
    	 * HP.
    	 */
    	private JMenuItem lockHP() {
    		String text;
    		if (isLocked) {
    			text = "Unlock to move freely";
    		} else {
    			text = "Lock to Current Position";
    		}
    		JMenuItem result = new JMenuItem(text);
    		result.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent ae) {
    				if (!isLocked) {
						isLocked = true;
						if (!lockedHPs.contains(hp)) {
							lockedHPs.add(hp);
						}
					} else {
						isLocked = false;
						lockedHPs.remove(hp);
					}
				}    			
    		});
    		return result;
    	} 	
    }
}
