package src;

import java.awt.Point;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Scanner;

//Reads and writes a .gf layout file: one "Name = x, y" line for each HP placed on its picture,
//x and y being the label's location in its pane.
public class GFFileHandler {

	private File gfFile;

	public GFFileHandler(File gfFile) {
		this.gfFile = gfFile;
	}

	//Sets the custom position of each HP that the file names; the others keep theirs. A missing
	//file places no HP.
	public void readGFFile(HardPoint[] vl, HardPoint[] ti) {
		try {
			Scanner scan = new Scanner(gfFile);
			while (scan.hasNextLine()) {
				readLine(scan.nextLine(), vl, ti);
			}
			scan.close();
		} catch (FileNotFoundException fnfe) {}
	}

	//A line that is not of the form "Name = x, y", or names no HP, is passed over.
	private void readLine(String line, HardPoint[] vl, HardPoint[] ti) {
		String[] parts = line.split("=");
		if (parts.length == 2) {
			String[] coords = parts[1].split(",");
			HardPoint hp = findHP(parts[0].trim(), vl, ti);
			if (hp != null && coords.length == 2) {
				try {
					hp.getCustomPosition().setLocation(
							Integer.parseInt(coords[0].trim()),
							Integer.parseInt(coords[1].trim()));
				} catch (NumberFormatException nfe) {}
			}
		}
	}

	private HardPoint findHP(String name, HardPoint[] vl, HardPoint[] ti) {
		HardPoint result = null;
		for (HardPoint[] hps : new HardPoint[][] {vl, ti}) {
			for (HardPoint hp : hps) {
				if (hp.getName().equals(name)) {
					result = hp;
				}
			}
		}
		return result;
	}

	//Writes the whole file from the HPs whose labels stand on their picture (y less than its
	//height), and makes every HP's custom position its label's current location.
	public void writeGFFile(HardPoint[] vl, HardPoint[] ti, int vlHeight,
			int tiHeight) {
		try {
			PrintWriter print = new PrintWriter(gfFile);
			writeHPs(print, vl, vlHeight);
			writeHPs(print, ti, tiHeight);
			print.close();
		} catch (FileNotFoundException fnfe) {}
	}

	private void writeHPs(PrintWriter print, HardPoint[] hps, int height) {
		for (HardPoint hp : hps) {
			Point location = hp.getLabel().getLocation();
			hp.getCustomPosition().setLocation(location);
			if (location.y < height) {
				print.println(hp.getName() + " = " + location.x + ", " + location.y);
			}
		}
	}
}
