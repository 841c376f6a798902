package src;

import java.awt.Point;

import javax.swing.JLabel;

//One hardpoint: its label, its tray (default) and layout (custom) positions.
public class HardPoint {

	private String name;
	private boolean isVL;
	private JLabel label;
	private Point defaultPosition;
	private Point customPosition;

	public HardPoint(String name, boolean isVL) {
		this.name = name;
		this.isVL = isVL;
		this.label = new JLabel();
		this.defaultPosition = new Point();
		this.customPosition = new Point();
	}

	//The name written to the .gf file.
	public String getName() {
		return name;
	}

	//True for an HP of the VL picture, false for one of the TI picture.
	public boolean isVL() {
		return isVL;
	}

	public JLabel getLabel() {
		return label;
	}

	//Its tray slot. UI moves the returned Point in place.
	public Point getDefaultPosition() {
		return defaultPosition;
	}

	//Its place in the loaded, restored or saved layout. UI moves the returned Point in place.
	public Point getCustomPosition() {
		return customPosition;
	}
}
