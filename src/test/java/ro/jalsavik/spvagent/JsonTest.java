/*
 * Json: what MMV and ANAF answers rely on.
 */
package ro.jalsavik.spvagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void roundTripKeepsNestingEscapesAndNumbers() {
        final String text = "{\"a\":[1,-2.5,true,null,{},[],{\"s\":\"ă \\\"q\\\" \\\\ \\n\\u0001\"}],\"id\":7}";
        final Object parsed = Json.parse(text);
        assertEquals(text, Json.stringify(parsed));
        final Map<String, Object> map = Json.obj(parsed);
        assertEquals("7", Json.str(map.get("id")));
        assertEquals("7", Json.str(Json.parse("7.0")));
        assertEquals(7, Json.num("7", 0));
        assertEquals(List.of(), Json.arr(map.get("none")));
    }

    @Test
    void textThatIsNotJsonIsRejected() {
        for (final String bad : new String[] {"", "{", "{\"a\":}", "[1,]", "id_solicitare: 5", "{} x", "\"\\x\""}) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
    }
}
