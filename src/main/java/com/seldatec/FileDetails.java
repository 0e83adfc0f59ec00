package com.seldatec;

/**
 * Class for file and folder details
 */
public class FileDetails implements Comparable<FileDetails> {

    public String name;
    public String data;
    public String path;

    /**
     * Constructor
     * 
     * @param _name File name
     * @param _data File data
     * @param _path File path
     */
    public FileDetails(String _name, String _data, String _path) {
        name = _name;
        data = _data;
        path = _path;
    }

    /**
     * Comparison
     */
    public int compareTo(FileDetails f) {
        // Sorts by name ignoring case; a null name on either side throws.
        if (name == null)
            throw new IllegalArgumentException();
        return name.toLowerCase().compareTo(f.name.toLowerCase());
    }
}
