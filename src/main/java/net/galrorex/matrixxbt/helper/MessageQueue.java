package net.galrorex.matrixxbt.helper;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.galrorex.matrixxbt.global.Features;

/**
 * The queue to the lighting controller. One background sender takes the messages in order and
 * talks TCP to the controller: one text line per message, its fields joined by SEPARATOR, and one
 * answer line per message, "OK" or "ERROR" followed by the answer's fields. After a failure the
 * connection is dropped and opened again at the next message.
 */
public class MessageQueue {

    private static final String SEPARATOR = ";";
    private static final int ADD_MESSAGE_TIMEOUT_MILLIS = 1500;

    private final String mHost;
    private final int mPort;
    /**
     * Unbounded, so add never blocks or fails for lack of room.
     */
    private final BlockingQueue<Message> mMessages = new LinkedBlockingQueue<>();

    // Used by the sender thread alone.
    private Socket mSocket;
    private BufferedReader mReader;
    private Writer mWriter;

    private static class Message {
        private final Request mRequest;
        /**
         * Fixed when the message is made, so time spent waiting in the queue is taken from its
         * connect and read time.
         */
        private final long mDeadline;
        private final CompletableFuture<Request> mAnswer = new CompletableFuture<>();

        private Message(Request request, int timeoutMillis)
        {
            mRequest = request;
            mDeadline = System.currentTimeMillis() + timeoutMillis;
        }
    }

    public MessageQueue(String host, int port)
    {
        mHost = host;
        mPort = port;
        Thread sender = new Thread(this::sendMessages, "MessageQueue sender");
        // Daemon, so it doesn't keep the JVM alive; it ends only when interrupted.
        sender.setDaemon(true);
        sender.start();
    }

    /**
     * Sends the request and returns it with the controller's answer. Throws when no answer comes
     * within the timeout, when the controller can't be reached and when it refuses the request.
     */
    public Request sendBlockMessage(Request request, int timeoutMillis) throws Exception
    {
        Message message = new Message(request, timeoutMillis);
        mMessages.add(message);
        try {
            return message.mAnswer.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // The sender fails a message only with an IOException, which is rethrown here
            // unwrapped.
            throw (Exception) e.getCause();
        } catch (TimeoutException e) {
            // A message whose caller gave up is not sent any more.
            message.mAnswer.cancel(false);
            // If the sender has already taken the message, it is still sent and its answer
            // dropped.
            throw new TimeoutException("no answer from the controller to "
                    + String.join(SEPARATOR, request.getParameters()) + " within " + timeoutMillis + " ms");
        }
    }

    /**
     * Queues a message and returns at once. A failure is written to the log.
     */
    public void addMessage(String... parameters)
    {
        Message message = new Message(new Request(parameters), ADD_MESSAGE_TIMEOUT_MILLIS);
        message.mAnswer.whenComplete((request, e) -> {
            if (e != null) {
                Features.Log(e.getMessage());
            }
        });
        mMessages.add(message);
    }

    private void sendMessages()
    {
        while (true) {
            Message message;
            try {
                message = mMessages.take();
            } catch (InterruptedException e) {
                return;
            }
            if (message.mAnswer.isDone()) {
                continue;
            }
            try {
                // The answer fields are set before completion, so the caller's get sees them.
                message.mRequest.setAnswerParameters(exchange(message));
                message.mAnswer.complete(message.mRequest);
            } catch (IOException e) {
                message.mAnswer.completeExceptionally(e);
            }
        }
    }

    private String[] exchange(Message message) throws IOException
    {
        String line = String.join(SEPARATOR, message.mRequest.getParameters());
        String answer;
        try {
            // At least 1 ms, because 0 means no timeout to connect and setSoTimeout. A 1500 ms
            // message that waited 1200 ms in the queue gets 300 ms; one past its deadline gets 1
            // ms.
            int timeoutMillis = (int)Math.max(1, message.mDeadline - System.currentTimeMillis());
            if (mSocket == null) {
                mSocket = new Socket();
                mSocket.connect(new InetSocketAddress(mHost, mPort), timeoutMillis);
                mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
                mWriter = new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.UTF_8);
            }
            // Set for every message, as each has its own remaining time.
            mSocket.setSoTimeout(timeoutMillis);
            // Fields must hold no SEPARATOR or line break; nothing is escaped.
            mWriter.write(line + "\n");
            mWriter.flush();
            answer = mReader.readLine();
            if (answer == null) {
                throw new EOFException("connection closed");
            }
        } catch (IOException e) {
            // Drops the connection, so a late answer is never taken for the next message's.
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException closeFailure) {
            }
            mSocket = null;
            throw new IOException("no answer from the controller at " + mHost + ":" + mPort + " to " + line + ": " + e.getMessage(), e);
        }
        // The -1 keeps empty fields: "OK;" gives one empty answer field, "OK" gives none.
        String[] fields = answer.split(SEPARATOR, -1);
        // A refusal keeps the connection, since the line was answered.
        if (!fields[0].equals("OK")) {
            throw new IOException("the controller refused " + line + ": " + answer);
        }
        return Arrays.copyOfRange(fields, 1, fields.length);
    }
}
