/*
 * Runs UI.main for each test with config.ini deleted, then finds the new frame and its two picture
 * panes by width. It works the program by dispatching mouse events to HP labels and by clicking
 * menu items and file choosers on the event thread. Components are looked up through find, which
 * walks containers and JMenu popup menus, and findShown, which polls the open windows until a
 * popup or dialog appears. Asserted points are label locations in their pane, so each expected
 * point follows from a tray slot plus the drag.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//Drives UI as main builds it: menus through the frame's JMenuBar, HPs through the panes.
public class UITest {

	/**
	 * A relative path, so it names config.ini in the working directory the tests run from.
	 */
	private static final File config = new File("config.ini");
	private static byte[] userConfig;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private JFrame frame;
	private JLayeredPane vlPane;
	private JLayeredPane tiPane;

	//The tests start from no config.ini; the user's one is put back at the end.
	@BeforeClass
	public static void keepConfig() throws Exception {
		// Null marks that there was no file, so restoreConfig then only deletes.
		userConfig = config.exists() ? Files.readAllBytes(config.toPath()) : null;
	}

	@AfterClass
	public static void restoreConfig() throws Exception {
		config.delete();
		if (userConfig != null) Files.write(config.toPath(), userConfig);
	}

	@Before
	public void start() throws Exception {
		config.delete();
		startUI();
	}

	private void startUI() throws Exception {
		// Frames from earlier tests may still be listed, so the new frame is the one missing from
		// this snapshot.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		UI.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			if (!before.contains(f)) frame = (JFrame)f;
		}
		// The panes are told apart only by width, 598 for VL and 141 for TI, the widths of the
		// picture labels checked later.
		vlPane = find(frame, JLayeredPane.class, p -> p.getWidth() == 598).get(0);
		tiPane = find(frame, JLayeredPane.class, p -> p.getWidth() == 141).get(0);
	}

	private static <T> List<T> find(Container root, Class<T> type, Predicate<T> test) {
		List<T> result = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) result.add(type.cast(c));
			// A JMenu keeps its items in its popup menu rather than among its components, so the
			// walk steps into that menu to reach them.
			if (c instanceof JMenu) result.addAll(find(((JMenu)c).getPopupMenu(), type, test));
			// This runs after the match, so a matching container is listed before its matching
			// children, and get(0) takes the outermost one.
			if (c instanceof Container) result.addAll(find((Container)c, type, test));
		}
		return result;
	}

	private static <T> T findShown(Class<T> type, Predicate<T> test) throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds, since a popup or dialog appears only
		// after the event that opens it has run.
		for (int tries = 0; tries < 100; tries++) {
			for (Window w : Window.getWindows()) {
				List<T> found = find(w, type, test);
				// The window itself is tested as well, since a JDialog sought by title is the
				// window.
				if (type.isInstance(w) && test.test(type.cast(w))) found.add(type.cast(w));
				// Only a showing window counts, so a disposed dialog is passed over.
				if (w.isShowing() && !found.isEmpty()) return found.get(0);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not shown: " + type.getSimpleName());
	}

	private static void edt(Runnable r) throws Exception {
		// invokeAndWait runs r on the event dispatch thread and waits, so the next assertion sees
		// its effects.
		SwingUtilities.invokeAndWait(r);
	}

	private List<JLabel> hps(JLayeredPane pane) {
		// HP labels are the only labels in a pane with mouse listeners; fixedLabel relies on
		// pictures and crosshair lines having none.
		return find(pane, JLabel.class, l -> l.getMouseListeners().length > 0);
	}

	//The HP label at a tray slot, found before it moves.
	private JLabel hp(JLayeredPane pane, int x, int y) {
		// get() throws when no HP stands at (x, y), so a wrong slot fails the test at once.
		return hps(pane).stream().filter(l -> l.getLocation().equals(new Point(x, y)))
				.findFirst().get();
	}

	private JLabel fixedLabel(JLayeredPane pane, int width, int height) {
		return find(pane, JLabel.class, l -> l.getWidth() == width && l.getHeight() == height
				&& l.getMouseListeners().length == 0).get(0);
	}

	private static void mouse(JLabel label, int id, int x, int y, int button) throws Exception {
		// A BUTTON3 event carries BUTTON3_DOWN_MASK; any other button, NOBUTTON included, carries
		// BUTTON1_DOWN_MASK.
		int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK
				: InputEvent.BUTTON1_DOWN_MASK;
		edt(() -> label.dispatchEvent(new MouseEvent(label, id, System.currentTimeMillis(),
				mask, x, y, 1, false, button)));
	}

	//Presses, drags by (dx, dy) and releases, as the left button does.
	private static void drag(JLabel label, int dx, int dy) throws Exception {
		// Points are inside the label, starting at (5, 5). The tests expect the label to move by
		// (dx, dy) before snapping and bounds apply.
		mouse(label, MouseEvent.MOUSE_MOVED, 5, 5, MouseEvent.NOBUTTON);
		mouse(label, MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1);
		mouse(label, MouseEvent.MOUSE_DRAGGED, 5 + dx, 5 + dy, MouseEvent.BUTTON1);
		mouse(label, MouseEvent.MOUSE_RELEASED, 5 + dx, 5 + dy, MouseEvent.BUTTON1);
	}

	//Right-clicks the HP and clicks the item of that text in its menu or sub-menus.
	private static void popup(JLabel label, String text) throws Exception {
		mouse(label, MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON3);
		// The popup is matched by invoker, so another HP's menu is not taken for this one's.
		JPopupMenu pop = findShown(JPopupMenu.class, p -> p.getInvoker() == label);
		// find also searches sub-menus, so an item in a sub-menu is reached without opening it.
		JMenuItem item = find(pop, JMenuItem.class, i -> i.getText().equals(text)).get(0);
		edt(() -> {
			pop.setVisible(false);
			item.doClick();
		});
	}

	private JButton crosshairsButton() {
		return find(frame, JButton.class, b -> b.getText().startsWith("Crosshairs")).get(0);
	}

	private JComboBox<?> gridBox() {
		// The frame has one combo box, so the first one found is the grid chooser.
		return find(frame, JComboBox.class, c -> true).get(0);
	}

	private JMenuItem menuItem(String text) {
		return find(frame.getJMenuBar(), JMenuItem.class, i -> i.getText().equals(text)).get(0);
	}

	private void click(String text) throws Exception {
		edt(() -> menuItem(text).doClick());
	}

	//Clicks the menu item, then answers its file chooser with the file, or cancels it on null.
	private JFileChooser choose(String text, File file) throws Exception {
		// The click is queued, not waited on, so this thread is free to find and answer the
		// chooser it opens.
		SwingUtilities.invokeLater(() -> menuItem(text).doClick());
		JFileChooser chooser = findShown(JFileChooser.class, c -> true);
		edt(() -> {
			chooser.setSelectedFile(file);
			if (file == null) chooser.cancelSelection(); else chooser.approveSelection();
		});
		// An empty task waits until the events queued by approving or cancelling have run.
		edt(() -> {});
		return chooser;
	}

	private void assertAt(JLabel label, int x, int y) {
		assertEquals(new Point(x, y), label.getLocation());
	}

	private static int firstPixel(JLabel picture) {
		// Reads the picture's top-left pixel; the casts hold only for an ImageIcon over a
		// BufferedImage.
		return ((BufferedImage)((ImageIcon)picture.getIcon()).getImage()).getRGB(0, 0);
	}

	private static File write(File file, String text) throws Exception {
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	public void startShowsBothTraysAndControls() {
		List<JLabel> vl = hps(vlPane);
		// There are 33 VL and 26 TI HPs, with 20 of the VL ones in the row at y 380.
		assertEquals(33, vl.size());
		assertEquals(20, vl.stream().filter(l -> l.getY() == 380).count());
		assertTrue(vl.stream().anyMatch(l -> l.getLocation().equals(new Point(390, 410))));
		List<JLabel> ti = hps(tiPane);
		assertEquals(26, ti.size());
		assertEquals("24", hp(tiPane, 40, 221).getText());
		assertEquals("", hp(tiPane, 100, 221).getText());
		assertEquals("Crosshairs Off", crosshairsButton().getText());
		assertEquals("Normal Grid", gridBox().getSelectedItem());
	}

	@Test
	public void helpMenuOpensHelpAndAbout() throws Exception {
		for (String item : new String[] {"Help", "About"}) {
			SwingUtilities.invokeLater(() -> menuItem(item + "...").doClick());
			JDialog dialog = findShown(JDialog.class, d -> d.getTitle().equals(item));
			edt(() -> dialog.dispose());
		}
	}

	@Test
	public void dragSnapsToGridAndStaysInBounds() throws Exception {
		// Under grid index 2, the first drag asks for (47, 127) from (0, 380), which snaps to (40,
		// 120).
		edt(() -> gridBox().setSelectedIndex(2));
		JLabel weapon = hp(vlPane, 0, 380);
		drag(weapon, 47, -253);
		assertAt(weapon, 40, 120);
		// This drag asks for (-460, 2120) and is held at (0, 410); the next asks for (1000, -590)
		// and is held at (570, 0).
		drag(weapon, -500, 2000);
		assertAt(weapon, 0, 410);
		drag(weapon, 1000, -1000);
		assertAt(weapon, 570, 0);
		JLabel warp = hp(tiPane, 80, 221);
		// Warp asks for (580, 721) and is held at (120, 221) in the smaller TI pane.
		drag(warp, 500, 500);
		assertAt(warp, 120, 221);
	}

	@Test
	public void crosshairsToggleAndFollowThePressedHP() throws Exception {
		JButton button = crosshairsButton();
		edt(() -> button.doClick());
		assertEquals("Crosshairs On", button.getText());
		// The crosshair lines are labels without listeners, told apart by size: 598 by 30 across
		// the VL pane and 29 by 365 down it.
		JLabel lineX = fixedLabel(vlPane, 598, 30);
		JLabel lineY = fixedLabel(vlPane, 29, 365);
		JLabel weapon = hp(vlPane, 30, 380);
		mouse(weapon, MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1);
		// Pressing the HP at (30, 380) puts the vertical line at x 30 and the horizontal one at y
		// 335; release moves the vertical line to x 800, past the 598-wide pane.
		assertAt(lineY, 30, 0);
		assertAt(lineX, 0, 335);
		mouse(weapon, MouseEvent.MOUSE_RELEASED, 5, 5, MouseEvent.BUTTON1);
		assertAt(lineY, 800, 0);
		edt(() -> button.doClick());
		assertEquals("Crosshairs Off", button.getText());
		mouse(weapon, MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1);
		// With crosshairs off, a press leaves the line where it was.
		assertAt(lineY, 800, 0);
	}

	@Test
	public void placementRemovesLocksAndUnlocks() throws Exception {
		JLabel weapon = hp(vlPane, 0, 380);
		// The drag takes the HP to (100, 80); Remove sends it back to its tray slot.
		drag(weapon, 100, -300);
		popup(weapon, "Remove from Layout");
		assertAt(weapon, 0, 380);
		drag(weapon, 100, -300);
		popup(weapon, "Lock to Current Position");
		drag(weapon, 50, 50);
		// Locked, the drag by (50, 50) leaves it at (100, 80); unlocked, the same drag reaches
		// (150, 130).
		assertAt(weapon, 100, 80);
		popup(weapon, "Unlock to move freely");
		drag(weapon, 50, 50);
		assertAt(weapon, 150, 130);
	}

	@Test
	public void clearLayoutSendsEveryHPToTheTray() throws Exception {
		JLabel weapon = hp(vlPane, 0, 380);
		JLabel impulse = hp(tiPane, 100, 221);
		drag(weapon, 100, -300);
		// Impulse goes from (100, 221) to (50, 121) before Clear Layout sends both HPs back.
		drag(impulse, -50, -100);
		click("Clear Layout");
		assertAt(weapon, 0, 380);
		assertAt(impulse, 100, 221);
	}

	@Test
	public void closingSavesConfigAndNextStartReadsIt() throws Exception {
		edt(() -> crosshairsButton().doClick());
		edt(() -> gridBox().setSelectedIndex(3));
		// Closing is sent on behalf of a spare frame, so disposing it does not exit the tests.
		edt(() -> frame.getWindowListeners()[0].windowClosing(
				new WindowEvent(new JFrame(), WindowEvent.WINDOW_CLOSING)));
		// One "Key = value" line per setting; LastPath is null because no ship was selected, and
		// grid index 3 is stored as 15.
		assertEquals(Arrays.asList("LastPath = null", "Crosshairs_On = true", "GridSize = 15"),
				Files.readAllLines(config.toPath()));
		// The config.ini just written is still there, so the second frame reads it; startUI picks
		// the newest frame.
		startUI();
		assertEquals("Crosshairs On", crosshairsButton().getText());
		assertEquals(3, gridBox().getSelectedIndex());
	}

	@Test
	public void selectShipShowsPicturesAndLayout() throws Exception {
		// The dot in the folder name checks that only the file's extension is dropped from the
		// .mod path, as ShipFiles' pattern keeps dots in folder names.
		File folder = temp.newFolder("ships.v1");
		ImageIO.write(new BufferedImage(50, 40, BufferedImage.TYPE_3BYTE_BGR), "bmp",
				new File(folder, "ship_VL.bmp"));
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_3BYTE_BGR), "bmp",
				new File(folder, "ship_TI.bmp"));
		// Only VLWeapon1 and Warp are in the file, so Impulse stays at its tray slot.
		write(new File(folder, "ship.gf"), "VLWeapon1 = 100, 50\nWarp = 30, 40\n");
		JLabel weapon = hp(vlPane, 0, 380);
		JLabel warp = hp(tiPane, 80, 221);
		JLabel impulse = hp(tiPane, 100, 221);
		assertFalse(menuItem("Copy Layout From...").isEnabled());
		FileFilter filter = choose("Select Ship...", write(new File(folder, "ship.mod"), ""))
				.getFileFilter();
		// The chooser shows folders and .mod files in any case, and hides other files.
		assertTrue(filter.accept(folder) && filter.accept(new File(folder, "OTHER.MOD")));
		assertFalse(filter.accept(new File(folder, "ship.gf")));
		// The picture labels keep the panes' sizes while their icons take the bitmaps' widths, 50
		// and 30.
		assertEquals(50, fixedLabel(vlPane, 598, 365).getIcon().getIconWidth());
		assertEquals(30, fixedLabel(tiPane, 141, 157).getIcon().getIconWidth());
		assertAt(weapon, 100, 50);
		assertAt(warp, 30, 40);
		assertAt(impulse, 100, 221);
		assertTrue(menuItem("Copy Layout From...").isEnabled());
	}

	@Test
	public void saveLayoutWritesPlacedHPsAndRestoresThem() throws Exception {
		File folder = temp.getRoot();
		// This ship has no bitmaps or .gf file; the second, cancelled choice still leaves it
		// selected, since Save Layout later writes ship.gf.
		choose("Select Ship...", write(new File(folder, "ship.mod"), ""));
		choose("Select Ship...", null);
		// The VL picture must be Images/VL_Error.bmp, read from the working directory, compared by
		// its first pixel.
		int errorPixel = ImageIO.read(new File("Images/VL_Error.bmp")).getRGB(0, 0);
		assertEquals(errorPixel, firstPixel(fixedLabel(vlPane, 598, 365)));
		JLabel weapon = hp(vlPane, 0, 380);
		JLabel tiWeapon = hp(tiPane, 0, 167);
		drag(weapon, 100, -300);
		drag(tiWeapon, 40, -100);
		click("Save Layout");
		// Weapon moves from (0, 380) to (100, 80) and TI Weapon1 from (0, 167) to (40, 67);
		// untouched HPs stay in the trays, outside the pictures, so they are left out.
		assertEquals(Arrays.asList("VLWeapon1 = 100, 80", "Weapon1 = 40, 67"),
				Files.readAllLines(new File(folder, "ship.gf").toPath()));
		click("Clear Layout");
		click("Restore Layout");
		assertAt(weapon, 100, 80);
		assertAt(tiWeapon, 40, 67);
		drag(weapon, 20, 20);
		// The popup item undoes the drag to (120, 100) and puts this HP back at its saved (100,
		// 80).
		popup(weapon, "Restore to Current Layout");
		assertAt(weapon, 100, 80);
	}

	@Test
	public void copyLayoutFromLaysOutAndSavesToTheShip() throws Exception {
		File folder = temp.getRoot();
		choose("Select Ship...", write(new File(folder, "ship.mod"), ""));
		// other.gf only lays out the ship; Save then writes Impulse to ship.gf.
		choose("Copy Layout From...", write(new File(folder, "other.gf"), "Impulse = 10, 20\n"));
		JLabel impulse = hp(tiPane, 10, 20);
		click("Save Layout");
		assertEquals(Arrays.asList("Impulse = 10, 20"),
				Files.readAllLines(new File(folder, "ship.gf").toPath()));
		assertAt(impulse, 10, 20);
	}

	@Test
	public void alignmentSnapsFollowersToTheGuide() throws Exception {
		// The guide goes to (200, 80), the column follower to (130, 180) and the row follower to
		// (360, 280).
		JLabel guide = hp(vlPane, 0, 380);
		JLabel column = hp(vlPane, 30, 380);
		JLabel row = hp(vlPane, 60, 380);
		drag(guide, 200, -300);
		drag(column, 100, -200);
		drag(row, 300, -100);
		popup(guide, "Set as Column/Row Guide");
		popup(column, "Snap to Guide's Column");
		popup(row, "Snap to Guide's Row");
		// The column follower takes the guide's x and keeps its y; the row follower takes the
		// guide's y and keeps its x.
		assertAt(column, 200, 180);
		assertAt(row, 360, 80);
		// Moving the guide to (210, 90) carries each follower along its own axis.
		drag(guide, 10, 10);
		assertAt(column, 210, 180);
		assertAt(row, 360, 90);
		drag(column, 50, 50);
		// The follower's drag asks for (260, 230), but x stays held at the guide's 210.
		assertAt(column, 210, 230);
	}

	@Test
	public void droppedGuideLeavesNoHPSnapped() throws Exception {
		JLabel guide = hp(vlPane, 0, 380);
		JLabel follower = hp(vlPane, 30, 380);
		popup(guide, "Set as Column/Row Guide");
		popup(follower, "Snap to Guide's Column");
		click("Clear Layout");
		drag(follower, 50, -100);
		// After Clear Layout the follower moves freely: (30, 380) plus (50, -100) gives (80, 280).
		assertAt(follower, 80, 280);
		popup(guide, "Set as Column/Row Guide");
		popup(follower, "Snap to Guide's Column");
		popup(follower, "Set as Column/Row Guide");
		drag(follower, 50, 0);
		// Snapping to the tray guide at x 0 puts the follower at (0, 280); once it is the guide
		// itself it no longer follows, and the drag takes it to (50, 280).
		assertAt(follower, 50, 280);
	}
}
