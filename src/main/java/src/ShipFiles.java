package src;

import java.io.File;

//A ship's files, which stand beside its .mod file under the same base name: <base>.gf,
//<base>_VL.bmp and <base>_TI.bmp.
public class ShipFiles {

	private String basePath;
	private GFFileHandler gfFileHandler;

	public ShipFiles(String modPath) {
		// Drops the last extension of the file's name, not of a folder's.
		this.basePath = modPath.replaceFirst("\\.[^.\\\\/]*$", "");
		this.gfFileHandler = new GFFileHandler(new File(basePath + ".gf"));
	}

	//The handler of <base>.gf, which need not exist yet.
	public GFFileHandler getGFFileHandler() {
		return gfFileHandler;
	}

	public File getVLImage() {
		return existingFile(basePath + "_VL.bmp");
	}

	public File getTIImage() {
		return existingFile(basePath + "_TI.bmp");
	}

	//Null when the file is missing, so UI shows its error picture.
	private File existingFile(String pathname) {
		File result = new File(pathname);
		if (!result.isFile()) {
			result = null;
		}
		return result;
	}
}
