package src;

import java.io.File;

import javax.swing.filechooser.FileFilter;

//Shows folders and the files whose name ends with the extension, in any case.
public class FileTypeFilter extends FileFilter {

	private String extension;
	private String description;

	public FileTypeFilter(String extension, String description) {
		this.extension = extension.toLowerCase();
		this.description = description;
	}

	public boolean accept(File file) {
		boolean result = file.isDirectory() ||
				file.getName().toLowerCase().endsWith(extension);
		return result;
	}

	public String getDescription() {
		return description;
	}
}
