/*
 * Checks that RocketTemplate throws "Topic is null or empty." without touching the mocked Producer
 * when neither the message nor rocket.topic has a topic.
 */
package com.cyvonix.mq;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;

import org.junit.jupiter.api.Test;

class RocketTemplateTest {

    @Test
    void noTopicAnywhereThrowsBeforeSending() {
        RocketProperties properties = new RocketProperties();
        properties.setTopic("");
        Producer producer = mock(Producer.class);

        // The message topic is null and the default is empty.
        assertThatThrownBy(() -> new RocketTemplate(properties, producer).send(new Message(null, "a", new byte[0])))
                .hasMessage("Topic is null or empty.");
        verifyNoInteractions(producer);
    }
}
