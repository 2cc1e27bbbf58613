/*
 * Subscribes each initialized Spring bean that implements MessageListener to the shared consumer,
 * then returns the bean unchanged. The topic comes from the RocketListener annotation on the
 * bean's target class, falling back to the configured topic. Annotation tags form the subscription
 * expression.
 */
package com.cyvonix.mq;

import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.MessageListener;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.StringUtils;

public class RocketPostProcessor implements BeanPostProcessor {

    private RocketProperties rocketProperties;

    private Consumer consumer;

    public RocketPostProcessor(RocketProperties rocketProperties, Consumer consumer) {
        this.rocketProperties = rocketProperties;
        this.consumer = consumer;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Resolves the class behind any AOP proxy, so an annotation on the real class is still
        // found.
        final Class<?> clazz = AopUtils.getTargetClass(bean);
        if (bean instanceof MessageListener) {
            MessageListener listener = (MessageListener) bean;
            RocketListener annotation = clazz.getAnnotation(RocketListener.class);
            String topic = rocketProperties.getTopic();
            String subExpression = "";
            // A blank annotation topic keeps the configured topic rather than overriding it.
            if (null != annotation && !StringUtils.isEmpty(annotation.topic())) {
                topic = annotation.topic();
            }
            if (StringUtils.isEmpty(topic)) {
                throw new RuntimeException("Topic is null or empty.");
            }
            if (null != annotation) {
                // Tags {"a","b"} become "a||b"; an empty tag array gives "", which falls through
                // to "*" below.
                subExpression = StringUtils.arrayToDelimitedString(annotation.tag(), "||");
            }
            if (StringUtils.isEmpty(subExpression)) {
                subExpression = "*";
            }

            consumer.subscribe(topic, subExpression, listener);
        }
        return bean;
    }
}
