/*
 * Starts what the app talks to here, and does the installer's part of the host (Robolectric):
 * - MatchSite, the match site's stand-in, on 127.0.0.1:443 with the sample data in stubs/site;
 * - GreenMail (a served package) as the mail server's stand-in, SMTPS on 127.0.0.1:465 with the
 *   same key, accepting any login;
 * - the app's signing certificate (stubs/app-signing.der), which a device's installer gives the
 *   package and Robolectric does not.
 * stubs/ is found through the system property standin.dir (set by the build).
 */
package standin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

public final class StandIns {

    public static final Path DIR = Paths.get(System.getProperty("standin.dir", "stubs"));

    /** The mail server's stand-in; tests read what it received. */
    public static GreenMail mail;

    public static synchronized void start() throws Exception {
        MatchSite.start(DIR.resolve("site"), DIR.resolve("standin.p12"));
        if (mail == null) {
            String keyStore = DIR.resolve("standin.p12").toString();
            System.setProperty("greenmail.tls.keystore.file", keyStore);
            System.setProperty("greenmail.tls.keystore.password", "changeit");
            System.setProperty("greenmail.tls.key.password", "changeit");
            mail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS))
                    .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
            mail.start();
        }
    }

    /** Gives the app's package its signing certificate, as an installer would. */
    public static void install(Context app) throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] { new Signature(Files.readAllBytes(DIR.resolve("app-signing.der"))) };
    }
}
