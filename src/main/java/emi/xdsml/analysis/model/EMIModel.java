package emi.xdsml.analysis.model;

import java.io.File;
import java.io.IOException;

/**
 * The class containing the paths used by EMI and XDsML
 * 
 */
public final class EMIModel {

    /**
     * Default value until setInterpreterDir is called; it is shared by all callers because it is
     * static.
     */
    private static String interpreterDir = "emi-logo-c/";
    public static final String BUILD_DIR = "build/";
    public static final String DEFAULT_TARGET = "host";

    /**
     * Disable empty constructor for utility class
     */
    private EMIModel() {
    }

    /**
     * Set the name of the interpreter for EMI to work
     * 
     * @param languageName
     *            The name of the interpreter
     */
    public static void setInterpreterDir(String languageName) {
        if (languageName != null) {
            // For example, "Logo" gives "emi-logo-c/"; null leaves the current value unchanged.
            interpreterDir = "emi-" + languageName.toLowerCase() + "-c/";
        }
    }

    /**
     * Returns the path to the directory where the interpreter sources for the
     * EMI architecture are
     * 
     * @return the name of the interpreter directory
     */
    public static String getInterpreterDir() {
        return interpreterDir;
    }

    public static final String checkEMIHome(String emiHome, String languageName)
            throws IOException {
        // Changes the global interpreter directory as a side effect, even when the check then
        // fails.
        setInterpreterDir(languageName);
        if (emiHome != null) {
            File emiHomeFile = new File(emiHome);
            if (emiHomeFile.exists() && emiHomeFile.isDirectory()) {
                String emiHomePath = emiHomeFile.getCanonicalPath();
                // Checked against the path as given, while the canonical form is what is returned.
                File interpreterDirFile = new File(emiHome + "/"
                        + getInterpreterDir());
                if (interpreterDirFile.exists()
                        && interpreterDirFile.isDirectory()) {
                    return emiHomePath;
                } else {
                    throw new IOException("EMI home directory path: " + emiHome
                            + " is not a valid EMI home (" + emiHome + "/"
                            + getInterpreterDir() + " does not exist)");
                }
            } else {
                throw new IOException("EMI home directory path: " + emiHome
                        + " does not exist");
            }
        } else {
            throw new IOException("EMI home is null");
        }
    }

    public static final String checkEMIModel(String emiModel)
            throws IOException {
        if (emiModel != null) {
            File emiModelFile = new File(emiModel);
            if (emiModelFile.exists() && emiModelFile.isDirectory()) {
                return emiModelFile.getCanonicalPath();
            } else {
                throw new IOException("EMI model: " + emiModel
                        + " does not exist");
            }
        } else {
            throw new IOException("EMI model is null");
        }
    }

    public static final String deduceModelName(String emiModel) {
        String[] nameArray = emiModel.split("/");
        // Only the ".emi" extension at the end is removed; for example, "a/b.emi" gives "b".
        return nameArray[nameArray.length - 1].replaceAll("\\.emi$", "");
    }

}
