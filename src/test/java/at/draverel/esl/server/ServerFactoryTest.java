/*
 * Passes 9 where the other server tests pass 1 and expects loadServer to fail with
 * InitializationException. The abstract Level9Server beside it has the constructor shape of
 * Level1Server but cannot be instantiated.
 */
package at.draverel.esl.server;

import static org.junit.jupiter.api.Assertions.assertThrows;

import at.draverel.esl.admin.platform.config.storage.PlatformStorage;
import at.draverel.esl.custom.ConnectorConfiguration;
import at.draverel.esl.custom.ServerStartupSettings;
import at.draverel.toolkit.InitializationException;

import java.io.File;

import org.junit.jupiter.api.Test;

class ServerFactoryTest {

    @Test
    void serverClassThatCannotBeInstantiatedIsAnInitializationError() {
        ServerStartupSettings settings = new ServerStartupSettings(new ConnectorConfiguration(), 9, 0, null, null, null, null);
        assertThrows(InitializationException.class, () -> new ServerFactory(settings).loadServer(null));
    }
}

/**
 * Abstract, so any attempt to create it by reflection fails; the constructor only forwards to
 * Level1Server.
 */
abstract class Level9Server extends Level1Server {
    public Level9Server(File databaseConfigFile, ServerStartupSettings settings, ClassLoader classLoader, PlatformStorage platformStorage)
            throws Exception {
        super(databaseConfigFile, settings, classLoader, platformStorage);
    }
}
