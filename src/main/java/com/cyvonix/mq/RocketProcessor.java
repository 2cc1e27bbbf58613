/*
 * Spring bean post-processor that subscribes listener beans to the shared Consumer. After each
 * bean finishes initialization, any MessageListener is registered with a topic and a tag
 * expression. The topic comes from @RocketListener when set there, otherwise from
 * RocketProperties. Tags come only from the annotation, with "*" when none apply.
 */
package com.cyvonix.mq;

import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.MessageListener;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StringUtils;

public class RocketProcessor implements BeanPostProcessor {

    private RocketProperties rocketProperties;

    private Consumer consumer;

    public RocketProcessor(RocketProperties rocketProperties, Consumer consumer) {
        this.rocketProperties = rocketProperties;
        this.consumer = consumer;
    }

    /**
     * Pass-through; all subscription work waits until the bean is fully initialized.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // The target class is used so that a @RocketListener on a proxied bean's real class is
        // still found.
        Class<?> clazz = AopUtils.getTargetClass(bean);
        if (bean instanceof MessageListener) {
            MessageListener listener = (MessageListener) bean;
            // RocketListener注解在消费类
            RocketListener annotation = AnnotationUtils.getAnnotation(clazz, RocketListener.class);
            // topic 注解 > yml
            String topic = rocketProperties.getTopic();
            String subExpression = "";
            // An annotation topic overrides the configured one; an empty annotation topic keeps
            // the configured value.
            if (null != annotation && !StringUtils.isEmpty(annotation.topic())) {
                topic = annotation.topic();
            }
            if (StringUtils.isEmpty(topic)) {
                // Failing here aborts creation of that bean, so a listener with no topic from
                // either source stops the context from starting.
                throw new RuntimeException("Topic is null or empty.");
            }
            if (null != annotation) {
                // Tags are joined with "||", e.g. {"created","paid"} gives "created||paid"; the
                // default tag array gives "*".
                subExpression = StringUtils.arrayToDelimitedString(annotation.tag(), "||");
            }
            // Covers a listener without the annotation and an empty tag array, which joins to "".
            if (StringUtils.isEmpty(subExpression)) {
                subExpression = "*";
            }
            consumer.subscribe(topic, subExpression, listener);
        }
        return bean;
    }
}
