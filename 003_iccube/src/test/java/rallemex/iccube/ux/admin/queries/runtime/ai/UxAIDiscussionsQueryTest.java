/*
 * Checks the AIDiscussions query meta in two ways. Run by an administrator with no request
 * parameters, its reply must carry an empty table, its own use case and a single refresh action,
 * both as objects and in the JSON the client reads. Its authorization and createAction must give
 * results only for the administrator role.
 */
package rallemex.iccube.ux.admin.queries.runtime.ai;

import rallemex.iccube.ux.UxTestContexts;
import rallemex.iccube.ux.common.action.UxAction;
import rallemex.iccube.ux.common.query.UxQueryContext;
import rallemex.iccube.ux.common.reply.UxPayloadReply;
import rallemex.iccube.ux.common.reply.UxReply;
import rallemex.iccube.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.iccube.ux.processor.UxServerRequestParams;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UxAIDiscussionsQueryTest {

    @Test
    void replyIsAnEmptyTableWithItsUseCaseAndARefreshAction() throws Exception {
        UxQueryContext context = UxTestContexts.context("administrator");
        UxAIDiscussionsQueryMeta meta = UxAIDiscussionsQueryMeta.AIDiscussions;

        // An empty parameter map, so the query is parsed with all its defaults.
        UxReply reply = meta.parseQuery(new UxServerRequestParams(context.getRequestId(), Map.of())).execute(context);

        // If the reply is not a payload reply, the cast throws and the test fails.
        UxPayloadReply payloadReply = (UxPayloadReply) reply;
        UxTableWithUseCasesReplyPayload payload = (UxTableWithUseCasesReplyPayload) payloadReply.getPayload();
        assertEquals(0, payload.getTable().getTotalRowCount());
        assertEquals("AIDiscussions", payloadReply.getUseCase().getName());
        // getFirst throws on an empty list, so it also guards the size check below.
        UxAction refresh = payloadReply.getActions().getFirst();
        assertEquals(1, payloadReply.getActions().size());
        assertEquals("refresh", refresh.getName());
        // The refresh action carries no query of its own.
        assertNull(refresh.getQuery());

        JsonObject json = JsonParser.parseString(reply.toJson()).getAsJsonObject();
        assertEquals("success", json.get("type").getAsString());
        assertEquals("tableWithUseCases", json.getAsJsonObject("payload").get("kind").getAsString());
        // The JSON caption is "Refresh", while the action's name is "refresh".
        assertEquals("Refresh", json.getAsJsonArray("actions").get(0).getAsJsonObject().get("caption").getAsString());
    }

    @Test
    void onlyAdministratorsRunItOrGetItsAction() {
        UxAIDiscussionsQueryMeta meta = UxAIDiscussionsQueryMeta.AIDiscussions;
        UxQueryContext admin = UxTestContexts.context("administrator");
        UxQueryContext user = UxTestContexts.context("analyst");

        assertTrue(meta.isAuthorized(admin));
        assertFalse(meta.isAuthorized(user));
        assertFalse(meta.isAuthorized(UxTestContexts.context("anonymous")));
        // For an administrator, the action's query is the meta's name, so the action runs this
        // query.
        assertEquals(meta.getName(), UxAIDiscussionsQueryMeta.createAction(admin).getQuery());
        // A non-administrator gets no action at all (null), not a disabled one.
        assertNull(UxAIDiscussionsQueryMeta.createAction(user));
    }
}
