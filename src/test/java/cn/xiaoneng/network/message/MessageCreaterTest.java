/*
 * Round-trips NIMMessage through MessageCreater's protobuf form and through its JSON form. The
 * creater is set up with the NIMLogicManager singleton, whose sessionId is set to "s1", and with a
 * config for user u1. The tests show that these two values, not any field of the message, fill the
 * wire message's userid and sessionid.
 */
package cn.xiaoneng.network.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.xiaoneng.network.IMFixtures;
import cn.xiaoneng.network.message.protocal.NetWorkMessageProbuf.NetworkMessage;
import cn.xiaoneng.network.netcore.NIMLogicManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageCreaterTest {

    private final MessageCreater creater = new MessageCreater();

    @Before
    public void setUp() throws Exception {
        NIMLogicManager manager = NIMLogicManager.getInstance();
        // Set directly on the singleton before initCreater, so it is the session the creater
        // stamps.
        manager.sessionId = "s1";
        creater.initCreater(manager, IMFixtures.config("u1", 0));
    }

    @Test
    public void documentsAndOrdersKeepTheirFieldsThroughProtobuf() throws Exception {
        NIMMessage document = IMFixtures.document("m1", "u2", "hi");
        document.setSubType(3);
        document.setVersionid(7);
        // A document has no order part; userid and sessionid come from the creater's setup.
        NetworkMessage wire = creater.messageToProbuf(document);
        assertEquals("u1", wire.getUserid());
        assertEquals("s1", wire.getSessionid());
        assertFalse(wire.hasOrderMessage());
        // Round-trips through real bytes and compares toString, so every field toString prints
        // must survive the trip.
        assertEquals(document.toString(), creater.probufToMessage(NetworkMessage.parseFrom(wire.toByteArray())).toString());

        NIMMessage order = new NIMMessage();
        order.setType(5);
        order.setSubType(41);
        order.setTargetid("m1");
        order.setContent("done");
        order.setMessageid("");
        // An order message must give a wire form with no document part.
        wire = creater.messageToProbuf(order);
        assertFalse(wire.hasDocumentMessage());
        assertEquals(order.toString(), creater.probufToMessage(NetworkMessage.parseFrom(wire.toByteArray())).toString());
    }

    @Test
    public void jsonNestsTheDocumentAndLeavesItOutWithoutAMessage() throws Exception {
        NIMMessage document = IMFixtures.document("m1", "u2", "hi");
        document.setVersionid(7);
        // The type is passed separately. The ids sit at the top level, while content, target and
        // versionid sit under documentMessage.
        JSONObject json = creater.messageToJson(6, document);
        assertEquals("m1", json.getString("messageid"));
        assertEquals("u1", json.getString("userid"));
        assertEquals("s1", json.getString("sessionid"));
        JSONObject inner = json.getJSONObject("documentMessage");
        assertEquals("hi", inner.getString("contentString"));
        assertEquals("u2", inner.getString("targetid"));
        assertEquals(7, inner.getLong("versionid"));

        // A null message with type 1 still gives the top-level fields but neither nested part.
        JSONObject keepAlive = creater.messageToJson(1, null);
        assertEquals(1, keepAlive.getInt("type"));
        assertFalse(keepAlive.has("documentMessage") || keepAlive.has("orderMessage"));
    }
}
