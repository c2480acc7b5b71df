/*
 * Drives NIMLogicManager's receive, sendMsg and sendMessageResult, and standalone NSender and
 * NReceiver threads, on the singleton without a login. Each test initialises it with its own user
 * and mode, resets the static local version first, and calls disconnectAll afterwards. The shared
 * servers provide the HTTP side and let IMFixtures pull what reached a peer.
 */
package cn.xiaoneng.network.netcore;

import static cn.xiaoneng.TestServers.await;
import static cn.xiaoneng.network.IMFixtures.config;
import static cn.xiaoneng.network.IMFixtures.document;
import static cn.xiaoneng.network.IMFixtures.postDocument;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.xiaoneng.network.IMFixtures;
import cn.xiaoneng.network.IMFixtures.Recorder;
import cn.xiaoneng.network.message.NIMMessage;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under NIMClient's calls, driven on the manager itself, with no login. */
@RunWith(RobolectricTestRunner.class)
public class NIMLogicManagerTest {

    private final NIMLogicManager manager = NIMLogicManager.getInstance();
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        NIMLogicManager.localMaxVersion = 0;
    }

    @After
    public void tearDown() {
        manager.disconnectAll();
    }

    /**
     * A document whose versionid, id and content are all derived from the number, so version(5)
     * carries "v5".
     */
    private static NIMMessage version(long versionid) {
        NIMMessage message = document("v" + versionid, "", "v" + versionid);
        message.setVersionid(versionid);
        return message;
    }

    @Test
    public void versionCheckAdvancesInSequenceAndPullsOnAGap() throws Exception {
        manager.initManager(config("r1", 1), recorder);
        // Stores versions 1 to 3 for r1 on the server, so a pull caused by a gap has something to
        // return.
        for (int i = 1; i <= 3; i++)
            postDocument("r1-peer", "r1", "r1-" + i, "doc" + i);

        // 0 to 1 is in sequence. The repeated 2 and the older 1 that follow leave the version at
        // 2.
        manager.receive(version(1));
        assertEquals(1, NIMLogicManager.localMaxVersion);
        manager.receive(version(2));
        manager.receive(version(2));
        manager.receive(version(1));
        assertEquals(2, NIMLogicManager.localMaxVersion);
        // 5 skips 3 and 4: the pull's summary brings the server's highest version, 3
        manager.receive(version(5));
        assertEquals(3, NIMLogicManager.localMaxVersion);
    }

    @Test
    public void aReceiptIsReportedOnceAndOnlyForAPendingMessage() throws Exception {
        manager.initManager(config("r2", 1), recorder);
        manager.sendMsg(document("r2-m", "r2-peer", "x"));

        // The first result is reported once, as true; the repeat and the unknown id add nothing.
        manager.sendMessageResult("r2-m");
        manager.sendMessageResult("r2-m");
        manager.sendMessageResult("unknown");
        assertEquals(List.of("r2-m:true"), recorder.sendStatuses);
    }

    @Test
    public void stoppedSenderAndReceiverKeepWhatCameMeanwhileForTheNextStart() throws Exception {
        manager.initManager(config("r4", 1), recorder);
        NSender sender = new NSender("r4-sender", manager);
        NReceiver receiver = new NReceiver("r4-receiver", manager);
        sender.start();
        receiver.start();
        // Stopped right after starting; the sleep gives both threads time to end before anything
        // is handed to them.
        sender.stop();
        receiver.stop();
        Thread.sleep(100);
        // Both items are handed over while the threads are stopped and must be kept for the next
        // start.
        sender.sendMessage(document("r4-out", "r4-peer", "kept out"));
        receiver.receiveMessage(document("r4-in", "r4", "kept in"));
        Thread.sleep(100);

        // Restarts on a separate thread, so a start that blocks shows up as that thread still
        // alive after the 2 s join instead of hanging the test.
        Thread restart = new Thread(() -> {
            sender.start();
            receiver.start();
        });
        restart.start();
        restart.join(2000);
        assertFalse("start returned", restart.isAlive());
        // After the restart, the kept incoming document must reach the recorder and the kept
        // outgoing one must reach the peer.
        await("both handled", 5000, () -> recorder.arrived.contains("kept in") && IMFixtures.pulled("r4-peer", "kept out"));
    }

    @Test
    public void aPendingMessageIsResentOverHttpAfterFiveSeconds() throws Exception {
        manager.initManager(config("r3", 0), recorder);
        long start = System.currentTimeMillis();
        // no login: the receipt of this send waits unread, so the message stays pending
        manager.sendMsg(document("r3-m", "r3-peer", "again"));
        // The first send goes out at once over HTTP and is stored at the peer as version 1.
        assertTrue(IMFixtures.pull("r3-peer").contains("\"versionid\":1"));

        // The resend is stored again under the next version, 2, and must come no sooner than 5 s
        // after the first send.
        await("the resend", 12000, () -> IMFixtures.pulled("r3-peer", "\"versionid\":2"));
        assertTrue(System.currentTimeMillis() - start >= 5000);
        // Clears the pending message so that it stops being resent before tearDown.
        manager.sendMessageResult("r3-m");
    }
}
