/*
 * Checks RocketProcessor's subscription rule against a mocked Consumer. Each MessageListener bean
 * takes its topic from the annotation, or from rocket.topic when the annotation names none. Its
 * tags are joined by "||", or become "*" when the listener has no annotation. Having no topic
 * anywhere throws before any subscribe, and beans that are not listeners are returned unchanged.
 */
package com.cyvonix.mq;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;

import org.junit.jupiter.api.Test;

class RocketProcessorTest {

    static class PlainListener implements MessageListener {

        public Action consume(Message message, ConsumeContext context) {
            return Action.CommitMessage;
        }
    }

    @RocketListener(tag = {"a", "b"})
    static class TaggedListener extends PlainListener {
    }

    @RocketListener(topic = "OWN", tag = {"a", "b"})
    static class OwnTopicListener extends PlainListener {
    }

    private final Consumer consumer = mock(Consumer.class);

    /**
     * Only the topic is set, since the mocked consumer needs nothing else.
     */
    private RocketProcessor processor(String topic) {
        RocketProperties properties = new RocketProperties();
        properties.setTopic(topic);
        return new RocketProcessor(properties, consumer);
    }

    @Test
    void topicAndTagsComeFromTheAnnotationOrTheDefaults() {
        RocketProcessor processor = processor("DEFAULT");
        OwnTopicListener own = new OwnTopicListener();
        TaggedListener tagged = new TaggedListener();
        PlainListener plain = new PlainListener();

        processor.postProcessAfterInitialization(own, "own");
        processor.postProcessAfterInitialization(tagged, "tagged");
        processor.postProcessAfterInitialization(plain, "plain");

        // OWN beats DEFAULT, and the tags a and b are joined as "a||b".
        verify(consumer).subscribe("OWN", "a||b", own);
        verify(consumer).subscribe("DEFAULT", "a||b", tagged);
        verify(consumer).subscribe("DEFAULT", "*", plain);
    }

    @Test
    void noTopicAnywhereThrows() {
        // An empty default and no annotation topic leave no topic, so it throws and never reaches
        // the consumer.
        assertThatThrownBy(() -> processor("").postProcessAfterInitialization(new TaggedListener(), "tagged"))
                .hasMessage("Topic is null or empty.");
        verifyNoInteractions(consumer);
    }

    @Test
    void otherBeansAreNotSubscribed() {
        Object bean = new Object();

        assertThat(processor("DEFAULT").postProcessAfterInitialization(bean, "bean")).isSameAs(bean);
        verifyNoInteractions(consumer);
    }
}
