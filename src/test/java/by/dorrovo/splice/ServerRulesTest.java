package by.dorrovo.splice;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class ServerRulesTest extends AppTestBase {

    private HttpResponse send(String params) {
        return Http.get(CommonUtilities.signRequest(params, app));
    }

    @Test
    public void signedRequestsInviteAcceptAndList() throws Exception {
        Peer me = signIn(newEmail("me"));
        Peer friend = new Peer(newEmail("friend"));

        assertEquals(200, (int) send("action=submit&lat=50.5&lon=20.5&acc=5&speed=0&battery=9&callerid=0").getCode());
        assertEquals(50.5, me.user().lat, 1e-9);
        CommonUtilities.storeSalt(app, "forged");
        assertNotEquals(200, (int) send("action=submit&lat=1&lon=1&acc=5&speed=0&battery=9&callerid=0").getCode());
        assertEquals(50.5, me.user().lat, 1e-9);
        CommonUtilities.storeSalt(app, me.salt);
        assertNotEquals(200, (int) send("action=nothing").getCode());

        String code = send("action=invite&service=email&remoteid=" + friend.email + "&name=Bob").getData().trim();
        assertEquals(5, code.length());
        assertEquals("", send("action=invite&service=email&remoteid=" + friend.email + "&name=Bob").getData().trim());
        assertEquals("", friend.call("action=accept&invite=" + code));

        JSONObject mine = new JSONObject(friend.call("action=list")).getJSONArray("friends").getJSONObject(0);
        assertEquals(me.id, mine.getInt("userid"));
        assertEquals("50.5", mine.getString("lat"));
        JSONObject theirs = new JSONObject(send("action=list").getData()).getJSONArray("friends").getJSONObject(0);
        assertEquals(friend.id, theirs.getInt("userid"));
        assertEquals("Bob", theirs.getString("fdisplayname"));
        assertTrue(theirs.isNull("alert"));
    }
}
