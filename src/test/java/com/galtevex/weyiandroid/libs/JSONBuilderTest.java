/*
 * Checks that parseStringToJSON returns a JSONObject or a JSONArray for object and array text, and
 * records which kind it parsed, as read back through isObject, isArray and isJSON.
 */
package com.galtevex.weyiandroid.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONBuilderTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh builder with
     * no flags left over from another test.
     */
    private final JSONBuilder json = new JSONBuilder(RuntimeEnvironment.getApplication());

    @Test
    public void objectBodyIsAnObject() throws Exception {
        // Leading spaces and a trailing newline are expected to be tolerated.
        Object parsed = json.parseStringToJSON(" {\"TextBlockId\": 7}\n");
        assertEquals(7, ((JSONObject) parsed).getInt("TextBlockId"));
        assertTrue(json.isObject());
        assertTrue(json.isJSON());
        assertFalse(json.isArray());
    }

    @Test
    public void arrayBodyIsAnArray() {
        Object parsed = json.parseStringToJSON("[{\"EvalQuestionId\":1},{\"EvalQuestionId\":2}]");
        assertEquals(2, ((JSONArray) parsed).length());
        assertTrue(json.isArray());
        assertTrue(json.isJSON());
        assertFalse(json.isObject());
    }

    @Test
    public void nonJsonTextGivesNullAndClearsTheLastParse() {
        // A successful parse comes first, so the asserts below show that a failed parse clears the
        // flags it set, not just that they were never set.
        json.parseStringToJSON("{\"a\":1}");
        assertNull(json.parseStringToJSON("Internal Server Error"));
        assertFalse(json.isJSON());
        assertFalse(json.isObject());
        // A bare JSON value is neither an object nor an array.
        assertNull(json.parseStringToJSON("\"ok\""));
        assertFalse(json.isJSON());
    }
}
