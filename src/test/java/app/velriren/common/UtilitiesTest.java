/*
 * Checks that Utilities.convertMapToWritableMap turns a map mixing boxed numbers, nulls, nested
 * maps and lists, org.json objects and arrays, and JSONObject.NULL into a writable map. The result
 * is read back through toHashMap. Copying it into a TreeMap sorts the keys, so the expected string
 * does not depend on HashMap order.
 */
package app.velriren.common;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
  @Test
  public void convertsNestedMapsListsAndJsonValues() throws Exception {
    HashMap<String, Object> nested = new HashMap<>();
    nested.put("approved", true);
    nested.put("items", Arrays.asList(1, 2.5, "x", null, new JSONObject("{\"k\":null}")));
    HashMap<String, Object> map = new HashMap<>();
    map.put("resultCode", "0");
    // The long 1250L is expected back as 1250.0, while the int 3 stays 3 and the string "0" stays
    // a string.
    map.put("amount", 1250L);
    map.put("count", 3);
    map.put("missing", null);
    map.put("nested", nested);
    map.put("card", new JSONObject("{\"brand\":\"VISA\",\"tags\":[\"a\",[1,null],{\"b\":false}],\"none\":null}"));
    map.put("list", new JSONArray("[{\"n\":1.5}]"));
    // JSONObject.NULL must come back as a plain null, the same as the missing entry and the nulls
    // inside nested JSON.
    map.put("nil", JSONObject.NULL);
    assertEquals("{amount=1250.0, card={brand=VISA, tags=[a, [1, null], {b=false}], none=null}, count=3,"
        + " list=[{n=1.5}], missing=null, nested={approved=true, items=[1, 2.5, x, null, {k=null}]}, nil=null,"
        + " resultCode=0}", new TreeMap<>(Utilities.convertMapToWritableMap(map).toHashMap()).toString());
  }
}
