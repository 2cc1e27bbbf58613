/*
 * WordListener puts each received body on a queue that run drains. So the process exits only after
 * every argument has come back, or after a 60-second wait comes up empty. main hands the code from
 * SpringApplication.exit to System.exit.
 */
package com.cyvonix.mq.example;

import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.cyvonix.mq.ConsumeListener;
import com.cyvonix.mq.RocketListener;
import com.cyvonix.mq.RocketTemplate;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;

/**
 * Sends each command-line argument through RocketTemplate and prints it again as WordListener
 * receives it. The rocket.* properties are in application.properties.
 */
@SpringBootApplication
public class ExampleApplication implements CommandLineRunner {

    /**
     * Tag word matches what run sends; the topic comes from rocket.topic.
     */
    @RocketListener(tag = {"word"})
    @Component
    public static class WordListener extends ConsumeListener {

        // run reads this private field directly, which is allowed because it is a nested class.
        private final BlockingQueue<String> words = new LinkedBlockingQueue<>();

        @Override
        protected void handle(Message message, ConsumeContext consumeContext) {
            String word = new String(message.getBody(), StandardCharsets.UTF_8);
            System.out.println("Received: " + word);
            words.add(word);
        }
    }

    @Resource
    private RocketTemplate rocketTemplate;

    @Resource
    private WordListener wordListener;

    @Override
    public void run(String... args) throws Exception {
        for (String word : args) {
            // The null topic lets the template fill in the default, as the tests check for their
            // sends.
            rocketTemplate.send(new Message(null, "word", word.getBytes(StandardCharsets.UTF_8)));
            System.out.println("Sent: " + word);
        }
        // Stops at the first poll that times out and returns null, so later words are not waited
        // for.
        for (int i = 0; i < args.length && wordListener.words.poll(60, TimeUnit.SECONDS) != null; i++) {
            // waits for each word, at most a minute each
        }
    }

    public static void main(String[] args) {
        System.exit(SpringApplication.exit(SpringApplication.run(ExampleApplication.class, args)));
    }
}
