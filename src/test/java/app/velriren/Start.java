package app.velriren;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric, prints what MainActivity shows, then plays the
 * JavaScript side from a calls file (-Dcalls=FILE), printing each line that comes back. As React
 * Native does when the app starts, it first hands each module's constants to the JavaScript side.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    JsSide js = JsSide.start();
    js.echo = true;
    JSONObject shows = new JSONObject().put("shows", new JSONArray(JsSide.shows(js.activity.getWindow().getDecorView())));
    System.out.println(shows);
    List<NativeModule> modules = new ArrayList<>(js.context.getNativeModules());
    modules.sort(Comparator.comparing(NativeModule::getName));
    for (NativeModule module : modules) {
      Map<String, Object> constants = ((ReactContextBaseJavaModule) module).getConstants();
      if (constants != null) js.emit("constants", module.getName(), "value", constants);
    }
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/java/app/velriren/calls.txt")))) {
      if (!line.isBlank()) System.out.println("> " + line);
      js.call(line);
    }
  }
}
