package JalroLor.src;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.dortarix.whocallsme.PhoneEntry;

/**
 * Writes the ORMLite configuration file for the database classes.
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * Each class listed here gets a table entry in the generated ORMLite config file.
     */
    private static final Class<?>[] classes = new Class[] {
        PhoneEntry.class
    };

    public static void main(String[] args) throws Exception {
        writeConfigFile("json_ormlite_config.txt", classes);
    }
}
