/*
 * Checks GFFileHandler against real files in a temporary folder. Reading takes positions only from
 * well-formed lines that name a known HP, and writing rewrites the whole file from the labels'
 * locations.
 */
package src;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//The rules of the .gf file that Select Ship, Save Layout and Copy Layout From rest on.
public class GFFileHandlerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private HardPoint[] vl = {new HardPoint("VLWeapon1", true), new HardPoint("VLHull1", true)};
	private HardPoint[] ti = {new HardPoint("Warp", false)};

	@Test
	public void readKeepsPositionsTheFileDoesNotGive() throws Exception {
		vl[1].getCustomPosition().setLocation(60, 410);
		new GFFileHandler(new File(temp.getRoot(), "missing.gf")).readGFFile(vl, ti);
		assertEquals(new Point(60, 410), vl[1].getCustomPosition());
		File gf = temp.newFile("ship.gf");
		// Only the first and last lines count. "VLHull1 = a, b" fails to parse and "VLHull1 = 5"
		// has one coordinate, so VLHull1 keeps (60, 410), while the spaces around " Warp=7,8 " are
		// trimmed.
		Files.writeString(gf.toPath(), "VLWeapon1 = 12, 34\nnot a layout line\nNobody = 1, 2\n"
				+ "VLHull1 = a, b\nVLHull1 = 5\n Warp=7,8 \n");
		new GFFileHandler(gf).readGFFile(vl, ti);
		assertEquals(new Point(12, 34), vl[0].getCustomPosition());
		assertEquals(new Point(60, 410), vl[1].getCustomPosition());
		assertEquals(new Point(7, 8), ti[0].getCustomPosition());
	}

	@Test
	public void writeLeavesOutTrayHPsAndKeepsWhatItSaved() throws Exception {
		vl[0].getLabel().setLocation(100, 364);
		vl[1].getLabel().setLocation(60, 365);
		ti[0].getLabel().setLocation(80, 10);
		File gf = temp.newFile("ship.gf");
		Files.writeString(gf.toPath(), "VLHull1 = 1, 1\n");
		// VLHull1 at y 365 is not below the VL height 365, so it is left out of the file yet still
		// gets its custom position; its old line is gone because the file is rewritten.
		new GFFileHandler(gf).writeGFFile(vl, ti, 365, 157);
		assertEquals(Arrays.asList("VLWeapon1 = 100, 364", "Warp = 80, 10"),
				Files.readAllLines(gf.toPath()));
		assertEquals(new Point(60, 365), vl[1].getCustomPosition());
	}
}
