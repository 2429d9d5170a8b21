package app.velriren;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric, prints what MainActivity shows, then plays the
 * JavaScript side from a calls file (-Dcalls=FILE), printing each line that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    JsSide js = JsSide.start();
    js.echo = true;
    JSONObject shows = new JSONObject().put("shows", new JSONArray(JsSide.shows(js.activity.getWindow().getDecorView())));
    System.out.println(shows);
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/java/app/velriren/calls.txt")))) {
      if (!line.isBlank()) System.out.println("> " + line);
      js.call(line);
    }
  }
}
