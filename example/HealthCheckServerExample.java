import com.calvodex.itom.healthchecker.standalone.base.HealthCheckService;
import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/*
 * Plays the server that loads HealthCheckService: puts the given service pack into the upgrade
 * manager's folder, stores its name, starts the health check and prints its final status and
 * failure details.
 */
public class HealthCheckServerExample {

    public static void main(String[] args) throws Exception {
        Path ppm = Paths.get(args[0]);
        Files.createDirectories(Paths.get(UpgradeManagerConstants.UM_DIR));
        Files.copy(ppm, Paths.get(UpgradeManagerConstants.UM_DIR, ppm.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        UpgradeManagerUtil upgradeManager = UpgradeManagerUtil.getInstance();
        upgradeManager.getStoredPPMProps().setProperty("PPM_NAME", ppm.getFileName().toString());

        HealthCheckService.getInstance().startHealthCheckService(ppm.getFileName().toString());
        Properties details = upgradeManager.getUMDetailsForID(-1, "primary");
        while ((int) details.get("STATUS") == 2000) {
            Thread.sleep(1000);
            details = upgradeManager.getUMDetailsForID(-1, "primary");
        }
        Thread.sleep(1000); // a failed run passes 750 on its way to 700 or 800
        details = upgradeManager.getUMDetailsForID(-1, "primary");
        System.out.println("Health check status: " + details.get("STATUS"));
        System.out.println("Failure details: " + HealthCheckService.getInstance().getSHCFailureDetails(-1, "primary", "en_US"));
        System.exit(0);
    }
}
