/*
 * Holds the rocket.* settings, which Spring Boot binds through the setters with relaxed names, so
 * rocket.group-id fills groupId; the tests also build it by hand and pass it to RocketTemplate and
 * RocketProcessor.
 */
package com.cyvonix.mq;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The rocket.* properties: name server, keys and group id of the producer and consumer, and the
 * default topic.
 */
@ConfigurationProperties(prefix = "rocket")
public class RocketProperties {

    private String nameAddr;

    private String accessKey;

    private String secretKey;

    private String groupId;

    /**
     * Default topic for messages and listeners that give none; the tests expect an empty value to
     * make sending or subscribing fail with "Topic is null or empty."
     */
    private String topic;

    public String getNameAddr() {
        return nameAddr;
    }

    public void setNameAddr(String nameAddr) {
        this.nameAddr = nameAddr;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
