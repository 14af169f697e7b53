/* Stand-in for the vendor name-matching SDK used by the RNI plugin; written from the plugin's calls. */
package com.dorrolia.rnt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The SDK runtime environment: reports the version of this build. */
public class RNTEnvironment {
    public String getVersion() {
        Properties p = new Properties();
        try (InputStream in = RNTEnvironment.class.getResourceAsStream("version.properties")) {
            p.load(in);
        } catch (IOException | NullPointerException e) {
            return "unknown";
        }
        return p.getProperty("version", "unknown");
    }
}
