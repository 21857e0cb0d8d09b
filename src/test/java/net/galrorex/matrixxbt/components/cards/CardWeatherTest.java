package net.galrorex.matrixxbt.components.cards;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.galrorex.matrixxbt.Main;
import net.galrorex.matrixxbt.global.Globals;
import net.galrorex.matrixxbt.helper.MessageQueue;
import net.galrorex.matrixxbt.helper.Request;

/**
 * The jobs of the cloud simulation card, run against the controller stand-in from stubs/, which
 * the build compiles into target/test-classes and each test run starts as its own process.
 */
class CardWeatherTest {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("Bundle");
    private static final BlockingQueue<String> mControllerOutput = new LinkedBlockingQueue<>();
    private static Process mController;
    private static int mPort;

    @BeforeAll
    static void startControllerAndProgram() throws Exception
    {
        mPort = freePort();
        mController = startController(mPort);
        // Sets Globals.gMessageQueue to a queue for this port, which the helpers below also use,
        // and queues the window build on the event thread.
        Main.main(new String[] {"localhost", String.valueOf(mPort)});
        // An empty task run with invokeAndWait returns only after the window build queued before
        // it has run, so the first test finds the frame already shown.
        EventQueue.invokeAndWait(() -> {});
    }

    @AfterAll
    static void stopController()
    {
        mController.destroy();
    }

    @Test
    void startShowsTheCardWithTheBundleTexts() throws Exception
    {
        CardWeather card = null;
        // Keeps the last showing frame with any child; the cast relies on Main adding the card as
        // the content pane's first component.
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && frame.getComponentCount() > 0) {
                card = (CardWeather)((javax.swing.JFrame)frame).getContentPane().getComponent(0);
            }
        }
        assertNotNull(card);
        // Keys and label fields are paired by index, so both arrays must stay in the same order.
        String[] keys = {"cloud_simulation", "eclipse", "cloud_time_seconds", "clouds_per_day", "start_cloud"};
        String[] labels = {"lbCloudSim", "lbCloudDimmingText", "lbCloudDurationText", "lbCloudsDayText", "lbCloudStart"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(BUNDLE.getString(keys[i]), field(card, labels[i], JLabel.class).getText());
        }
        assertEquals(BUNDLE.getString("on"), field(card, "chbCloudSim", JCheckBox.class).getText());
        assertEquals(BUNDLE.getString("preview"), field(card, "btnCloudStart", JButton.class).getText());
        assertEquals(BUNDLE.getString("ok"), field(card, "btnApply", JButton.class).getText());
        assertEquals(BUNDLE.getString("reset"), field(card, "btnReset", JButton.class).getText());
    }

    @Test
    void loadMovesSlidersLabelsAndBoxToTheControllerValues() throws Exception
    {
        setOnController("40", "45", "70");
        CardWeather card = initCard();
        // Stored 40, 45 and 70 are expected as sliders 40, 75 and 70: the duration slider's value
        // differs from the 45 seconds its label shows.
        assertSliders(card, 40, 75, 70);
        assertLabels(card, "40%", "45", "70");
        assertTrue(field(card, "chbCloudSim", JCheckBox.class).isSelected());

        setOnController("53", "59", "59");
        // A second init on the same card must refresh the labels, here to 53%, 59 and 59.
        EventQueue.invokeAndWait(card::init);
        assertLabels(card, "53%", "59", "59");

        // Zero clouds per day is expected to clear the on box.
        setOnController("40", "45", "0");
        EventQueue.invokeAndWait(card::init);
        assertLabels(card, "40%", "45", "0");
        assertFalse(field(card, "chbCloudSim", JCheckBox.class).isSelected());
    }

    @Test
    void loadWithNoControllerKeepsTheDefaultsAndResetLoadsOnceItIsThere() throws Exception
    {
        int port = freePort();
        // Nothing listens on this port yet, so the load fails and the card keeps its built-in
        // defaults, sliders 50, 50 and 50 shown as 50%, 30 and 50.
        Globals.gMessageQueue = new MessageQueue("localhost", port);
        try {
            CardWeather card = initCard();
            assertSliders(card, 50, 50, 50);
            assertLabels(card, "50%", "30", "50");

            Process controller = startController(port);
            try {
                EventQueue.invokeAndWait(() -> field(card, "btnReset", JButton.class).doClick());
                assertLabels(card, "20%", "60", "0");
            } finally {
                controller.destroy();
            }
        } finally {
            Globals.gMessageQueue = new MessageQueue("localhost", mPort);
        }
    }

    @Test
    void slidersUpdateTheirLabels() throws Exception
    {
        CardWeather card = initCard();
        // Labels follow the slider values: dimming 33 shows 33%, duration 99 shows 59 seconds,
        // clouds per day 12 shows 12.
        EventQueue.invokeAndWait(() -> {
            field(card, "slCloudDimming", JSlider.class).setValue(33);
            field(card, "slCloudDuration", JSlider.class).setValue(99);
            field(card, "slCloudsDay", JSlider.class).setValue(12);
        });
        assertLabels(card, "33%", "59", "12");
    }

    @Test
    void previewStartsOneCloudWithTheBoxCleared() throws Exception
    {
        setOnController("40", "45", "0");
        CardWeather card = initCard();
        assertFalse(field(card, "chbCloudSim", JCheckBox.class).isSelected());
        EventQueue.invokeAndWait(() -> field(card, "btnCloudStart", JButton.class).doClick());
        // awaitControllerLine skips the earlier set-to lines printed for setOnController.
        assertEquals("Cloud started: dimming 40%, duration 45 s", awaitControllerLine("Cloud started"));
    }

    @Test
    void applySetsAllThreeValuesWithTheBoxTicked() throws Exception
    {
        setOnController("40", "45", "70");
        CardWeather card = initCard();
        EventQueue.invokeAndWait(() -> {
            field(card, "slCloudDimming", JSlider.class).setValue(10);
            field(card, "slCloudDuration", JSlider.class).setValue(50);
            field(card, "slCloudsDay", JSlider.class).setValue(5);
        });
        assertEquals(BUNDLE.getString("please_note"), clickAndCloseDialog(field(card, "btnApply", JButton.class)));
        // The duration slider at 50 is expected to reach the controller as 30 seconds, while
        // dimming and clouds per day pass through unchanged.
        assertEquals("10", getFromController("CLOUDDIMMING"));
        assertEquals("30", getFromController("CLOUDDURATION"));
        assertEquals("5", getFromController("CLOUDSPERDAY"));
    }

    @Test
    void applyWithTheBoxClearedSetsOnlyCloudsPerDayZero() throws Exception
    {
        setOnController("40", "45", "70");
        CardWeather card = initCard();
        EventQueue.invokeAndWait(() -> {
            field(card, "chbCloudSim", JCheckBox.class).setSelected(false);
            field(card, "slCloudDimming", JSlider.class).setValue(10);
            field(card, "slCloudDuration", JSlider.class).setValue(50);
        });
        assertEquals(BUNDLE.getString("please_note"), clickAndCloseDialog(field(card, "btnApply", JButton.class)));
        // With the box cleared, apply must leave the stored dimming and duration at 40 and 45
        // although the sliders moved, and store only clouds per day as 0.
        assertEquals("40", getFromController("CLOUDDIMMING"));
        assertEquals("45", getFromController("CLOUDDURATION"));
        assertEquals("0", getFromController("CLOUDSPERDAY"));
    }

    @Test
    void applyWithNoControllerShowsTheErrorDialogAndLogsTheFailure() throws Exception
    {
        CardWeather card = initCard();
        int port = freePort();
        Globals.gMessageQueue = new MessageQueue("localhost", port);
        PrintStream stderr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Features.Log writes to stderr, so capturing it catches the queue's failure message,
        // which names host and port.
        System.setErr(new PrintStream(log, true));
        try {
            assertEquals(BUNDLE.getString("error"), clickAndCloseDialog(field(card, "btnApply", JButton.class)));
        } finally {
            System.setErr(stderr);
            Globals.gMessageQueue = new MessageQueue("localhost", mPort);
        }
        assertTrue(log.toString().contains("localhost:" + port), log.toString());
    }

    @Test
    void resetThrowsAwayChangesNotApplied() throws Exception
    {
        setOnController("40", "45", "70");
        CardWeather card = initCard();
        EventQueue.invokeAndWait(() -> {
            field(card, "slCloudDimming", JSlider.class).setValue(10);
            field(card, "slCloudsDay", JSlider.class).setValue(5);
            // Reset runs in the same event-thread task as the slider changes and must bring back
            // the loaded 40, 75 and 70.
            field(card, "btnReset", JButton.class).doClick();
        });
        assertSliders(card, 40, 75, 70);
    }

    @Test
    void requestsThatAreRefusedOrNotAnsweredInTimeThrow() throws Exception
    {
        Exception refused = assertThrows(Exception.class,
                () -> Globals.gMessageQueue.sendBlockMessage(new Request("GET", "CLOUDCOLOUR", "0"), 1500));
        assertTrue(refused.getMessage().contains("refused"), refused.getMessage());

        // This server socket accepts connections into its backlog but never reads or answers, so
        // the 300 ms wait must end in a TimeoutException well under one second.
        try (ServerSocket silent = new ServerSocket(0)) {
            MessageQueue queue = new MessageQueue("localhost", silent.getLocalPort());
            long start = System.nanoTime();
            assertThrows(TimeoutException.class,
                    () -> queue.sendBlockMessage(new Request("GET", "CLOUDDIMMING", "0"), 300));
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1));
        }
    }

    private static Process startController(int port) throws Exception
    {
        String javaBin = java.nio.file.Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(javaBin, "-cp", "target/test-classes", "LightingController", String.valueOf(port))
                .redirectErrorStream(true).start();
        // A daemon thread moves every output line into the shared queue, so tests can wait for
        // lines while the process keeps running.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream()))
                .lines().forEach(mControllerOutput::add));
        reader.setDaemon(true);
        reader.start();
        awaitControllerLine("Lighting controller stand-in listening on port " + port);
        return process;
    }

    /** Waits for the stand-in to print a line that starts with the prefix, and returns it. */
    private static String awaitControllerLine(String prefix) throws Exception
    {
        String line;
        do {
            // Each poll waits up to 30 seconds; lines that don't match are dropped for good, and
            // null means no line came in time.
            line = mControllerOutput.poll(30, TimeUnit.SECONDS);
        } while (line != null && !line.startsWith(prefix));
        assertNotNull(line, "the controller stand-in printed no line starting with " + prefix);
        return line;
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void setOnController(String dimming, String duration, String cloudsPerDay) throws Exception
    {
        // Each SET is awaited in turn, so all three values are stored before the helper returns; a
        // refused or unanswered one throws.
        Globals.gMessageQueue.sendBlockMessage(new Request("SET", "CLOUDDIMMING", "0", dimming), 1500);
        Globals.gMessageQueue.sendBlockMessage(new Request("SET", "CLOUDDURATION", "0", duration), 1500);
        Globals.gMessageQueue.sendBlockMessage(new Request("SET", "CLOUDSPERDAY", "0", cloudsPerDay), 1500);
    }

    private static String getFromController(String name) throws Exception
    {
        return Globals.gMessageQueue.sendBlockMessage(new Request("GET", name, "0"), 1500).getAnswerParameter(0);
    }

    private static CardWeather initCard() throws Exception
    {
        // A one-element array carries the card out of the lambda, which can capture only
        // effectively final locals.
        CardWeather[] card = new CardWeather[1];
        EventQueue.invokeAndWait(() -> {
            card[0] = new CardWeather();
            card[0].init();
        });
        return card[0];
    }

    /** Clicks the button, waits for the dialog it opens, closes it and returns its title. */
    private static String clickAndCloseDialog(JButton button) throws Exception
    {
        // The click is queued rather than awaited, so this thread stays free to find and close the
        // dialog the click opens.
        EventQueue.invokeLater(button::doClick);
        // Polls every 100 ms, about ten seconds in all, for any showing dialog.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    String title = ((JDialog)window).getTitle();
                    EventQueue.invokeAndWait(window::dispose);
                    return title;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog was shown");
    }

    private static void assertSliders(CardWeather card, int dimming, int duration, int cloudsPerDay)
    {
        assertEquals(dimming, field(card, "slCloudDimming", JSlider.class).getValue());
        assertEquals(duration, field(card, "slCloudDuration", JSlider.class).getValue());
        assertEquals(cloudsPerDay, field(card, "slCloudsDay", JSlider.class).getValue());
    }

    private static void assertLabels(CardWeather card, String dimming, String duration, String cloudsPerDay)
    {
        assertEquals(dimming, field(card, "lbCloudDimming", JLabel.class).getText());
        assertEquals(duration, field(card, "lbCloudDuration", JLabel.class).getText());
        assertEquals(cloudsPerDay, field(card, "lbCloudsDay", JLabel.class).getText());
    }

    private static <T> T field(CardWeather card, String name, Class<T> type)
    {
        try {
            // Reads private fields by name, so renaming a widget in the card fails these tests
            // with an AssertionError at run time.
            java.lang.reflect.Field field = CardWeather.class.getDeclaredField(name);
            field.setAccessible(true);
            return type.cast(field.get(card));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
