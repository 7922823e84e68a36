/*
 * The start: launches MainActivity in its Robolectric host and plays the Dart side from a text file
 * of calls, one per line, printing every reply, error and event as it comes (README names the
 * lines). Device set-up (permission, installer, decoder, microphone, setting, HTTP server) comes
 * from lines of the file too.
 */
package ma.digivibes.hotplayer;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

public final class Start {
    public static void main(String[] args) {
        // The script path travels in a system property because JUnitCore builds Run itself and
        // passes it no arguments; a missing argument throws before anything runs.
        System.setProperty("start.script", args[0]);
        // Running Run through JUnit lets RobolectricTestRunner provide the Android environment
        // that Host needs.
        org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Every failure's trace is printed first; the process then exits with 0 only when all went
        // well, and with 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            // Made absolute so that script.getParent() in a serve line is never null, even when
            // the script is given as a bare file name.
            Path script = Path.of(System.getProperty("start.script")).toAbsolutePath();
            Host host = Host.start(System.out::println);
            // Stays empty until a serve line runs, so ${server} and ${address} on earlier lines
            // become empty text.
            String server = "";
            for (String raw : Files.readAllLines(script)) {
                String line = raw.trim().replace("${server}", server).replace("${address}", server.replace("http://", ""));
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                // The limit of 4 keeps the rest of the line whole in word[3], so a JSON argument
                // with spaces, as in call ch m {"a": 1, "b": 2}, reaches value() in one piece.
                String[] word = line.split("\\s+", 4);
                switch (word[0]) {
                    case "call":
                        // A line with fewer than three words throws
                        // ArrayIndexOutOfBoundsException, which fails the whole run.
                        host.call(word[1], word[2], word.length > 3 ? value(word[3]) : null);
                        break;
                    case "listen":
                        host.listen(word[1]);
                        break;
                    case "message":
                        // The word "standard" selects StandardMessageCodec; any other word is
                        // taken as a class name and must have a public no-argument constructor.
                        MessageCodec<?> codec = word[2].equals("standard") ? StandardMessageCodec.INSTANCE
                                : (MessageCodec<?>) Class.forName(word[2]).getConstructor().newInstance();
                        host.send(word[1], word.length > 3 ? value(word[3]) : null, codec);
                        break;
                    case "wait":
                        host.idle(Long.parseLong(word[1]));
                        break;
                    case "grant":
                        host.grant(word[1]);
                        break;
                    case "deny":
                        host.deny(word[1]);
                        break;
                    case "installer":
                        host.installer(word[1]);
                        break;
                    case "decoder":
                        // decoder and microphone are static calls on Host, not on this host, and
                        // take their numbers as ints.
                        Host.decoder(word[1], Integer.parseInt(word[2]), Integer.parseInt(word[3]));
                        break;
                    case "microphone":
                        // The line is split again without a limit because a microphone line can
                        // carry any number of amplitudes; a bare "microphone" line gives an empty
                        // array.
                        String[] all = line.split("\\s+");
                        int[] amplitudes = new int[all.length - 1];
                        for (int i = 1; i < all.length; i++) {
                            amplitudes[i - 1] = Integer.parseInt(all[i]);
                        }
                        Host.microphone(amplitudes);
                        break;
                    case "setting":
                        host.setting(word[1], Integer.parseInt(word[2]));
                        break;
                    case "serve":
                        // The served path is resolved against the script's directory, not the
                        // working directory, and the returned address feeds the placeholders of
                        // later lines.
                        server = host.serve(script.getParent().resolve(word[1]).normalize());
                        System.out.println("serving " + word[1] + " at " + server);
                        break;
                    case "pause":
                        host.controller.pause();
                        break;
                    default:
                        // An unknown first word throws, ending the test, so main exits with 1.
                        throw new IllegalArgumentException("unknown line: " + line);
                }
            }
            // The host is stopped only when every line has run without throwing.
            host.stop();
        }
    }

    /** JSON to the values Dart sends; an object with "@class" becomes that class, built from its other values. */
    static Object value(String json) throws Exception {
        // nextValue reads the first JSON value in the text (object, array, string, number, boolean
        // or null), and convert then turns it into plain Java values.
        return convert(new JSONTokener(json).nextValue());
    }

    /**
     * Works recursively, so nested arrays and objects are converted at every depth before a
     * constructor receives them.
     */
    private static Object convert(Object json) throws Exception {
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(convert(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, convert(((JSONObject) json).get(key)));
            }
            // "@class" is removed before its constructor is chosen, so it does not count as a
            // parameter: {"@class":"p.C","a":1} looks for a one-argument constructor and passes it
            // 1.
            Object type = map.remove("@class");
            if (type == null) {
                return map;
            }
            for (Constructor<?> constructor : Class.forName((String) type).getConstructors()) {
                // Only the parameter count is compared, and the arguments follow the map's key
                // order, so the first public constructor with the right count is the one used.
                if (constructor.getParameterCount() == map.size()) {
                    return constructor.newInstance(map.values().toArray());
                }
            }
            throw new IllegalArgumentException("no constructor for " + json);
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans are returned as the
        // tokener produced them.
        return json == JSONObject.NULL ? null : json;
    }
}
