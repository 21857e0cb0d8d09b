/*
 * Reads the controller's host and port from the arguments, builds the shared message queue for
 * them, then builds and shows a window holding one cloud simulation card on the Swing event
 * thread.
 */
package net.galrorex.matrixxbt;

import javax.swing.JFrame;

import net.galrorex.matrixxbt.components.cards.CardWeather;
import net.galrorex.matrixxbt.global.Globals;
import net.galrorex.matrixxbt.helper.MessageQueue;

/**
 * Starts the program: java -jar matrixxbt.jar [host] [port]. The host and port are the lighting
 * controller's.
 */
public class Main {

    private static final String DEFAULT_HOST = "localhost";
    private static final int DEFAULT_PORT = 4711;

    public static void main(String[] args)
    {
        String host = args.length > 0 ? args[0] : DEFAULT_HOST;
        // A port argument that is not a number makes parseInt throw before anything starts.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        // Set before the event-thread task below is queued, so the card built there finds the
        // queue in place.
        Globals.gMessageQueue = new MessageQueue(host, port);

        java.awt.EventQueue.invokeLater(() -> {
            JFrame frame = new JFrame(java.util.ResourceBundle.getBundle("Bundle").getString("cloud_simulation"));
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            CardWeather card = new CardWeather();
            frame.add(card);
            card.init();
            frame.pack();
            frame.setVisible(true);
        });
    }
}
