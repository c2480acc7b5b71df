/*
 * Calls IMHttpConnection directly against the shared servers: the handshake, through
 * shortConnectIM, and pullMessage. Each connection first initialises the NIMLogicManager singleton
 * with its config. The static local version is reset before each test, and disconnectAll tidies
 * the singleton afterwards.
 */
package cn.xiaoneng.network.connect.http;

import static cn.xiaoneng.network.IMFixtures.config;
import static cn.xiaoneng.network.IMFixtures.httpDown;
import static cn.xiaoneng.network.IMFixtures.postDocument;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.xiaoneng.network.IMFixtures.Recorder;
import cn.xiaoneng.network.config.NIMClientConfig;
import cn.xiaoneng.network.netcore.NIMLogicManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IMHttpConnectionTest {

    private final NIMLogicManager manager = NIMLogicManager.getInstance();

    @Before
    public void setUp() {
        NIMLogicManager.localMaxVersion = 0;
    }

    @After
    public void tearDown() {
        manager.disconnectAll();
    }

    private IMHttpConnection connection(NIMClientConfig config) {
        manager.initManager(config, new Recorder());
        return new IMHttpConnection(config, manager);
    }

    @Test
    public void handshakeAdoptsTheServerVersionAndFailsWithoutAServer() throws Exception {
        postDocument("h1-peer", "h1", "h1-1", "one");
        postDocument("h1-peer", "h1", "h1-2", "two");

        // Two stored documents give a server version of 2, which the handshake both returns and
        // adopts locally; with the HTTP server down it returns 0.
        assertEquals(2, connection(config("h1", 1)).shortConnectIM());
        assertEquals(2, NIMLogicManager.localMaxVersion);
        assertEquals(0, connection(httpDown("h1", 1)).shortConnectIM());
    }

    @Test
    public void pullNeverMovesTheVersionBackAndMarksHttpFailedWithoutAServer() throws Exception {
        postDocument("h2-peer", "h2", "h2-1", "one");
        // The local version, 5, is ahead of the server's, 1; after pulling from 1 it stays at 5,
        // so a pull only ever raises it.
        NIMLogicManager.localMaxVersion = 5;
        connection(config("h2", 1)).pullMessage(1);
        assertEquals(5, NIMLogicManager.localMaxVersion);

        IMHttpConnection unreachable = connection(httpDown("h2", 1));
        // Set to true first, so a false afterwards proves that the failed pull cleared it.
        manager.httpConnectSuccess = true;
        unreachable.pullMessage(6);
        assertFalse(manager.httpConnectSuccess);
    }
}
