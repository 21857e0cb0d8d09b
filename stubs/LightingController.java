/*
 * Stand-in for the lighting controller, a device that can't be had here: a small TCP server on
 * this machine that keeps the three cloud settings. It answers GET with the stored value, stores
 * what SET sends, prints each CLOUD it starts and answers it, and refuses any other command or
 * name. It dims no light.
 *
 * Start: java stubs/LightingController.java [port]   (default 4711)
 * One line per message, fields joined by ';': GET;NAME;0  SET;NAME;0;VALUE  CLOUD;DIMMING;DURATION
 * One answer line per message: OK;FIELD... or ERROR;REASON
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LightingController {

    private static final Map<String, String> mValues = new ConcurrentHashMap<>(Map.of(
            "CLOUDDIMMING", "20", "CLOUDDURATION", "60", "CLOUDSPERDAY", "0"));

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4711;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Lighting controller stand-in listening on port " + port);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    private static void serve(Socket client)
    {
        try (client;
             BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                out.println(answer(line.split(";", -1)));
            }
        } catch (IOException e) {
            System.out.println("Connection closed: " + e.getMessage());
        }
    }

    private static String answer(String[] fields)
    {
        if (fields[0].equals("CLOUD") && fields.length == 3) {
            System.out.println("Cloud started: dimming " + fields[1] + "%, duration " + fields[2] + " s");
            return "OK";
        }
        if (fields.length < 3 || !mValues.containsKey(fields[1])) {
            return "ERROR;unknown message " + String.join(";", fields);
        }
        if (fields[0].equals("GET") && fields.length == 3) {
            return "OK;" + mValues.get(fields[1]);
        }
        if (fields[0].equals("SET") && fields.length == 4) {
            mValues.put(fields[1], fields[3]);
            System.out.println(fields[1] + " set to " + fields[3]);
            return "OK;" + fields[3];
        }
        return "ERROR;unknown command " + fields[0];
    }
}
