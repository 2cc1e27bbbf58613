/*
 * Runs each send and consume job end to end against a real broker, which the static @BeforeAll
 * starts with topics JOBS, OTHER and RETRY. The context picks up three annotated listener beans,
 * and each test sends through the injected RocketTemplate and then waits on a listener until the
 * body shows up. The listeners' maps and queues are shared by all the tests and keep their entries
 * across them, so every test uses its own bodies.
 */
package com.cyvonix.mq;

import static org.assertj.core.api.Assertions.assertThat;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.cyvonix.mq.stub.LocalMessageServer;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;

/**
 * Each job of the library through a Spring Boot context, the real ONS client and the stand-in
 * message server.
 */
@SpringBootTest(properties = {"rocket.topic=JOBS", "rocket.group-id=GID_JOBS"})
class RocketJobsTest {

    // Minimal boot configuration: auto-configuration supplies RocketTemplate, and declaring the
    // listeners as beans is what gets them subscribed after initialization.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {

        @Bean
        TaggedListener taggedListener() {
            return new TaggedListener();
        }

        @Bean
        OtherListener otherListener() {
            return new OtherListener();
        }

        @Bean
        FlakyListener flakyListener() {
            return new FlakyListener();
        }
    }

    /** Records messages by body. */
    abstract static class Recorder implements MessageListener {

        /**
         * Keyed by the UTF-8 body, so a later message with the same body replaces the earlier one;
         * concurrent because consume runs on client threads while the test thread reads.
         */
        final Map<String, Message> received = new ConcurrentHashMap<>();

        public Action consume(Message message, ConsumeContext context) {
            received.put(new String(message.getBody(), StandardCharsets.UTF_8), message);
            return Action.CommitMessage;
        }

        Message await(String body) throws InterruptedException {
            // Checks every 50 ms for at most 1200 rounds, about 60 seconds, then asserts, so a
            // timeout fails with the map's contents instead of returning null.
            for (int i = 0; i < 1200 && !received.containsKey(body); i++) {
                Thread.sleep(50);
            }
            assertThat(received).containsKey(body);
            return received.get(body);
        }
    }

    // No topic, so it subscribes to rocket.topic, JOBS, with tags a and b, which the processor
    // test shows become "a||b".
    @RocketListener(tag = {"a", "b"})
    static class TaggedListener extends Recorder {
    }

    // Its own topic replaces JOBS, so it should only ever see messages sent to OTHER.
    @RocketListener(topic = "OTHER")
    static class OtherListener extends Recorder {
    }

    @RocketListener(topic = "RETRY")
    static class FlakyListener extends ConsumeListener {

        final BlockingQueue<String> results = new LinkedBlockingQueue<>();

        @Override
        protected void handle(Message message, ConsumeContext consumeContext) {
            // The first delivery has reconsume count 0 and throws; the retry test expects
            // ConsumeListener to turn that into ReconsumeLater and to commit the redelivery with
            // count 1.
            if (message.getReconsumeTimes() == 0) {
                throw new IllegalStateException("fails the first time");
            }
        }

        @Override
        public Action consume(Message message, ConsumeContext consumeContext) {
            // Wraps the base result to record lines such as "0 ReconsumeLater", which the retry
            // test reads in order.
            Action action = super.consume(message, consumeContext);
            results.add(message.getReconsumeTimes() + " " + action);
            return action;
        }
    }

    @Resource
    private RocketTemplate rocketTemplate;

    @Resource
    private TaggedListener taggedListener;

    @Resource
    private OtherListener otherListener;

    @Resource
    private FlakyListener flakyListener;

    @BeforeAll
    static void startServer() throws Exception {
        LocalMessageServer.start("JOBS", "OTHER", "RETRY");
    }

    private static Message message(String tag, String body) {
        // The topic is null so that the template fills in the default, which the tests then check
        // is JOBS.
        return new Message(null, tag, body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void sendFillsTopicAndKeyAndFiltersTags() throws Exception {
        rocketTemplate.send(message("c", "send-c"));
        rocketTemplate.send(message("a", "send-a"));

        Message received = taggedListener.await("send-a");
        assertThat(received.getTopic()).isEqualTo("JOBS");
        // The key is expected to be topic, tag and 32 lowercase hex characters, joined by colons.
        assertThat(received.getKey()).matches("JOBS:a:[0-9a-f]{32}");
        // Gives a wrongly delivered "send-c" a second to arrive; tag c is not in a||b, so it must
        // stay absent.
        Thread.sleep(1000);
        assertThat(taggedListener.received).doesNotContainKey("send-c");
    }

    @Test
    void delayedAndTimedSendsCarryTheirStartTime() throws Exception {
        long before = System.currentTimeMillis();
        rocketTemplate.send(message("a", "delay"), 5000L);
        long after = System.currentTimeMillis();
        Date date = new Date(after + 60000);
        rocketTemplate.send(message("a", "date"), date);
        rocketTemplate.send(message("b", "past"), LocalDateTime.now().minusHours(1));
        long end = System.currentTimeMillis();

        // The 5000 ms delay is added to the send time, which lies between before and after, so the
        // start time must fall between before + 5000 and after + 5000.
        assertThat(taggedListener.await("delay").getStartDeliverTime()).isBetween(before + 5000, after + 5000);
        assertThat(taggedListener.await("date").getStartDeliverTime()).isEqualTo(date.getTime());
        // A time an hour in the past is expected to give a start time near the moment of sending,
        // between after and end, not the hour-old value.
        assertThat(taggedListener.await("past").getStartDeliverTime()).isBetween(after, end);
    }

    @Test
    void sendOnewayArrives() throws Exception {
        rocketTemplate.sendOneway(message("a", "oneway"));

        taggedListener.await("oneway");
    }

    @Test
    void sendAsyncReportsIdsAndArrives() throws Exception {
        List<String> ids = new CopyOnWriteArrayList<>();
        SendCallback callback = new SendCallback() {
            public void onSuccess(SendResult sendResult) {
                ids.add(sendResult.getMessageId());
            }

            public void onException(OnExceptionContext context) {
            }
        };
        long before = System.currentTimeMillis();
        rocketTemplate.sendAsync(message("a", "async"), callback);
        rocketTemplate.sendAsync(message("a", "async-delay"), 3000L, callback);
        Date date = new Date(before + 60000);
        rocketTemplate.sendAsync(message("a", "async-date"), date, callback);
        // Dropping the nanoseconds lets the millisecond start time match Timestamp.valueOf
        // exactly; both read the time in the default zone.
        LocalDateTime local = LocalDateTime.now().plusMinutes(1).withNano(0);
        rocketTemplate.sendAsync(message("a", "async-local"), local, callback);
        long after = System.currentTimeMillis();

        taggedListener.await("async");
        assertThat(taggedListener.await("async-delay").getStartDeliverTime()).isBetween(before + 3000, after + 3000);
        assertThat(taggedListener.await("async-date").getStartDeliverTime()).isEqualTo(date.getTime());
        assertThat(new Date(taggedListener.await("async-local").getStartDeliverTime()))
                .isEqualTo(Timestamp.valueOf(local));
        // onException does nothing, so a failed send only shows up here as fewer than four ids.
        assertThat(ids).hasSize(4).allSatisfy(id -> assertThat(id).isNotEmpty());
    }

    @Test
    void annotationTopicGetsOnlyItsOwnMessages() throws Exception {
        rocketTemplate.send(new Message("OTHER", "x", "other".getBytes(StandardCharsets.UTF_8)));
        rocketTemplate.send(message("a", "default"));

        assertThat(otherListener.await("other").getTopic()).isEqualTo("OTHER");
        taggedListener.await("default");
        // Covers every message this listener has recorded so far, including those from earlier
        // tests.
        assertThat(otherListener.received.values()).allSatisfy(m -> assertThat(m.getTopic()).isEqualTo("OTHER"));
        assertThat(taggedListener.received).doesNotContainKey("other");
    }

    @Test
    void thrownHandleIsRedeliveredThenCommitted() throws Exception {
        rocketTemplate.send(new Message("RETRY", "r", "retry".getBytes(StandardCharsets.UTF_8)));

        // poll returns null after 60 seconds, so a missing delivery fails the equality check.
        assertThat(flakyListener.results.poll(60, TimeUnit.SECONDS)).isEqualTo("0 ReconsumeLater");
        assertThat(flakyListener.results.poll(60, TimeUnit.SECONDS)).isEqualTo("1 CommitMessage");
    }
}
