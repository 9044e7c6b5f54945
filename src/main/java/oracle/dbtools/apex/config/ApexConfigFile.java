/*
 * Decides which folder holds the settings file, either from a system property or from candidate
 * folders added in order, each with a rule for when it may be used. choose fixes the folder, and
 * getFile and getFolder read it afterwards.
 */
package oracle.dbtools.apex.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.apex.utilities.SetOnce;
import oracle.dbtools.rt.util.Files;
import oracle.dbtools.rt.util.Pair;

class ApexConfigFile {

    enum Weight {
	IF_EXISTS, IF_FOLDER_EXISTS, MUST_USE;
    }

    ApexConfigFile addCandidateLocation(String location, Weight weighting) {
	if (location != null)
	    candidateLocations.add(Pair.pair(location, weighting));
	return this;
    }

    /**
     * The apex.home property overrides every candidate; otherwise a folder already holding the
     * file wins, and only then is a new folder picked by weight.
     */
    synchronized void choose() {
	File location = null;
	String systemHome = System.getProperty(HOME_PROP);
	if (systemHome != null)
	    location = Files.file(systemHome);
	else {
	    location = chooseExistingFile();
	    if (location == null) {
		location = chooseNewFileLocation();
	    }
	}
	this.location.set(location);
    }

    File getFile() {
	return Files.file(location.get(), FILE_NAME);
    }

    File getFolder() {
	return location.get();
    }

    private File chooseExistingFile() {
	File f;
	File location = null;
	for (Pair<String, Weight> candidate : candidateLocations) {
	    String folder = candidate.first();
	    f = Files.file(folder, FILE_NAME);
	    if (f.exists()) {
		location = f.getParentFile();
		break;
	    }
	}
	return location;
    }

    private File chooseNewFileLocation() {
	File f;
	File location = null;
	for (Pair<String, Weight> candidate : candidateLocations) {
	    String folder = candidate.first();
	    Weight weight = candidate.second();
	    f = Files.file(folder);
	    // IF_EXISTS folders never qualify in this pass, only when they already hold the file;
	    // MUST_USE creates the folder if absent and ends the search.
	    switch (weight) {
	    case IF_FOLDER_EXISTS:
		if (f.exists())
		    location = f;
		break;
	    case MUST_USE:
		if (!f.exists())
		    f.mkdirs();
		location = f;
		break;
	    default:
		break;
	    }

	    if (location != null) // found it.
		break;
	}

	// With no usable candidate, the folder apex under the temp directory placeholder is used.
	if (location == null)
	    location = defaultHome();

	return location;
    }

    static File defaultHome() {
	return Files.file(DEFAULT_HOME);
    }

    private List<Pair<String, Weight>> candidateLocations = new ArrayList<Pair<String, Weight>>();

    private SetOnce<File> location = new SetOnce<File>();

    public static final String HOME_PROP = "apex.home";

    static final String FILE_NAME = "apex-config.xml";

    private static final String DEFAULT_HOME = "${java.io.tmpdir}/apex";

}
