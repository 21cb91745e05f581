package org.torlavel.lecteurImpulsions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Un démon sans aucun point configuré s'arrête. */
public class LauncherSansPointTest {

    @Test
    public void sansPointLeDemonLeDitEtSArrete() throws Exception {
        BaseDeTest b = new BaseDeTest("sans_point", "");

        Launcher demon = b.lanceDemon();

        // The message is read from error.log in the test folder.
        String log = new String(Files.readAllBytes(new File(b.dossier, "error.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Aucune entrée configurée dans le xml ou en base de données, je m'arrète."));
        // Without points the daemon stops by itself, and both database handles must stop too.
        assertFalse(demon.isRunning());
        assertFalse(Db.getInstance(Db.TYPE_DATA).running || Db.getInstance(Db.TYPE_CONFIG).running);
    }
}
