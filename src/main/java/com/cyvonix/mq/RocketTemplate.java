/*
 * Sends ONS messages through one Producer, filling gaps in each message first. transferMessage
 * mutates the caller's Message before each send: a missing topic falls back to the configured one,
 * and a missing key is generated. The timed overloads also set a start-deliver time, clamping past
 * dates to the current time. Sync overloads return the SendResult, sendOneway returns nothing, and
 * sendAsync reports through the callback.
 */
package com.cyvonix.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.UUID;

import org.springframework.util.StringUtils;

public class RocketTemplate {

    private RocketProperties rocketProperties;

    private Producer producer;

    public RocketTemplate(RocketProperties rocketProperties, Producer producer) {
        this.rocketProperties = rocketProperties;
        this.producer = producer;
    }

    /**
     * message相关的数据转换
     *
     * @param message Message
     */
    private void transferMessage(Message message) {
        // 传递过来是null时，重新设置下topic
        if (StringUtils.isEmpty(message.getTopic())) {
            // Only an empty or null topic is replaced, so a topic set by the caller always wins.
            message.setTopic(rocketProperties.getTopic());
        }
        if (StringUtils.isEmpty(message.getTopic())) {
            // Thrown before anything reaches the producer when neither the message nor the
            // properties supply a topic.
            throw new RuntimeException("Topic is null or empty.");
        }
        if (StringUtils.isEmpty(message.getKey())) {
            // A caller-supplied key is kept; otherwise e.g. topic "orders" with tag "paid" gives
            // "orders:paid:" plus 32 hex characters, and a blank tag is skipped, giving "orders:"
            // plus those 32.
            StringBuilder builder = new StringBuilder(message.getTopic());
            if (StringUtils.hasText(message.getTag())) {
                builder.append(":").append(message.getTag());
            }
            // Dashes are stripped from the random UUID, leaving 32 hexadecimal characters.
            builder.append(":").append(UUID.randomUUID().toString().replaceAll("-", ""));
            message.setKey(builder.toString());
        }
    }

    /**
     * 同步发送消息到broker
     *
     * @param message Message
     * @return 发送返回结果，消息发送状态请自行判断
     */
    public SendResult send(Message message) {
        // transferMessage runs first so that the producer always sees a non-empty topic and key.
        transferMessage(message);
        return producer.send(message);
    }

    /**
     * 同步定时消息到broker
     * <p>
     * 注意：Message中的领域属性必须设置好，发送延时或者定时消息必须要设置起始时间，如下面方法通过执行时间加上延时时间进行投递消息
     *
     * @param message Message
     * @param delay   延时
     * @return 发送返回结果，消息发送状态请自行判断
     */
    public SendResult send(Message message, long delay) {
        transferMessage(message);
        // The delay is in milliseconds relative to now, e.g. a delay of 5000 sets delivery five
        // seconds after this call.
        message.setStartDeliverTime(System.currentTimeMillis() + delay);
        return producer.send(message);
    }

    /**
     * 同步定时消息到broker
     * <p>
     * 注意：Message中的领域属性必须设置好，发送延时或者定时消息必须要设置起始时间，如下面方法通过具体日期
     *
     * @param message Message
     * @param date    指定时间
     * @return 发送返回结果，消息发送状态请自行判断
     */
    public SendResult send(Message message, Date date) {
        long longTime = date.getTime();
        // A date already in the past is clamped to the current time, so the start-deliver time is
        // never earlier than this call.
        if (longTime < System.currentTimeMillis()) {
            longTime = System.currentTimeMillis();
        }
        transferMessage(message);
        message.setStartDeliverTime(longTime);
        return producer.send(message);
    }

    /**
     * 同步定时消息到broker
     * <p>
     * 注意：Message中的领域属性必须设置好，发送延时或者定时消息必须要设置起始时间，如下面方法通过具体日期
     *
     * @param message Message
     * @param date    指定时间
     * @return 发送返回结果，消息发送状态请自行判断
     */
    public SendResult send(Message message, LocalDateTime date) {
        // The LocalDateTime has no zone, so it is read in the JVM default zone; e.g. 10:00 under
        // UTC+8 becomes 02:00 UTC.
        ZoneId zoneId = ZoneId.systemDefault();
        long longTime = date.atZone(zoneId).toInstant().toEpochMilli();
        if (longTime < System.currentTimeMillis()) {
            longTime = System.currentTimeMillis();
        }
        transferMessage(message);
        message.setStartDeliverTime(longTime);
        return producer.send(message);
    }

    /**
     * 单向发送消息到Broker
     *
     * @param message Message
     */
    public void sendOneway(Message message) {
        transferMessage(message);
        // Oneway sends yield no result, so a failed delivery is not reported back here.
        producer.sendOneway(message);
    }

    /**
     * 异步发消息到服务端
     *
     * @param message      Message
     * @param sendCallback 发送回调
     */
    public void sendAsync(Message message, SendCallback sendCallback) {
        transferMessage(message);
        // The outcome arrives through sendCallback once the send completes.
        producer.sendAsync(message, sendCallback);
    }

    /**
     * 异步延时消息到broker
     * <p>
     * 注意：Message中的领域属性必须设置好，发送延时或者定时消息必须要设置起始时间，如下面方法通过执行时间加上延时时间进行投递消息
     *
     * @param message      Message
     * @param sendCallback 发送回调
     * @param delay        延时
     */
    public void sendAsync(Message message, long delay, SendCallback sendCallback) {
        transferMessage(message);
        // Same millisecond delay rule as the synchronous delayed send.
        message.setStartDeliverTime(System.currentTimeMillis() + delay);
        producer.sendAsync(message, sendCallback);
    }

    /**
     * 异步延时消息到broker
     * <p>
     * 注意：Message中的领域属性必须设置好，发送延时或者定时消息必须要设置起始时间，如下面方法通过具体日期
     *
     * @param message      Message
     * @param sendCallback 发送回调
     * @param date         指定时间
     */
    public void sendAsync(Message message, Date date, SendCallback sendCallback) {
        long longTime = date.getTime();
        // A past date is clamped to now, as in the synchronous Date overload.
        if (longTime < System.currentTimeMillis()) {
            longTime = System.currentTimeMillis();
        }
        transferMessage(message);
        message.setStartDeliverTime(longTime);
        producer.sendAsync(message, sendCallback);
    }

    /**
     * 异步延时消息到broker
     * <p>
     * 注意：Message中的领域属性必须设置好，发送延时或者定时消息必须要设置起始时间，如下面方法通过具体日期
     *
     * @param message      Message
     * @param sendCallback 发送回调
     * @param date         指定时间
     */
    public void sendAsync(Message message, LocalDateTime date, SendCallback sendCallback) {
        ZoneId zoneId = ZoneId.systemDefault();
        // Converted with the JVM default zone and clamped to now, matching the synchronous
        // LocalDateTime overload.
        long longTime = date.atZone(zoneId).toInstant().toEpochMilli();
        if (longTime < System.currentTimeMillis()) {
            longTime = System.currentTimeMillis();
        }
        transferMessage(message);
        message.setStartDeliverTime(longTime);
        producer.sendAsync(message, sendCallback);
    }
}
