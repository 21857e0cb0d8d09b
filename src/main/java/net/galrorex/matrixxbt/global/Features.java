package net.galrorex.matrixxbt.global;

public class Features {

    /**
     * Writes a message to the program's log, which is stderr.
     */
    public static void Log(String message)
    {
        // Reads System.err at each call, so System.setErr redirects the log.
        System.err.println(message);
    }
}
