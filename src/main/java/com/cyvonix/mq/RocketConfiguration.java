/*
 * Builds the ONS client beans from one RocketProperties instance. The Producer and the Consumer
 * get the same name server, credentials and group id, and Spring calls start after creating each
 * and shutdown when the context closes. RocketTemplate wraps the Producer for sending, and
 * RocketProcessor feeds the Consumer its subscriptions.
 */
package com.cyvonix.mq;

import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;

import java.util.Properties;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(RocketProperties.class)
public class RocketConfiguration {

    @Resource
    private RocketProperties rocketProperties;

    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public Producer producer() {
        // The keys are the property names read by ONSFactory; the consumer below builds an
        // identical set, so a change to one should be mirrored in the other.
        Properties properties = new Properties();
        properties.put("NAMESRV_ADDR", rocketProperties.getNameAddr());
        properties.put("AccessKey", rocketProperties.getAccessKey());
        properties.put("SecretKey", rocketProperties.getSecretKey());
        properties.put("GROUP_ID", rocketProperties.getGroupId());
        return ONSFactory.createProducer(properties);
    }

    @Bean
    @ConditionalOnBean(Producer.class)
    public RocketTemplate rocketTemplate(Producer producer) {
        return new RocketTemplate(rocketProperties, producer);
    }

    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public Consumer consumer() {
        Properties properties = new Properties();
        properties.put("NAMESRV_ADDR", rocketProperties.getNameAddr());
        properties.put("AccessKey", rocketProperties.getAccessKey());
        properties.put("SecretKey", rocketProperties.getSecretKey());
        properties.put("GROUP_ID", rocketProperties.getGroupId());
        return ONSFactory.createConsumer(properties);
    }

    @Bean
    @ConditionalOnBean(Consumer.class)
    public RocketProcessor rocketProcessor(Consumer consumer) {
        return new RocketProcessor(rocketProperties, consumer);
    }
}
